package expo.modules.jjnative

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * One EC P-256 signing key pair kept in the Android Keystore under a fixed alias, created on demand.
 * Keys, signatures and certificates go back to JS as Base64 strings (NO_WRAP).
 */
object SecureKeyManager {
  private const val KEYSTORE = "AndroidKeyStore"
  private const val ALIAS = "jj_secure_key"

  /** Returns the public key, creating the key pair first when there is none. */
  fun createSecureKey(): String {
    if (!keyStore().containsAlias(ALIAS)) generate(null)
    return publicKey()!!
  }

  /** Replaces the key with a new one whose key attestation carries [challenge] (its UTF-8 bytes). */
  fun createAttestedKey(challenge: String): Map<String, Any> {
    generate(challenge.toByteArray())
    val chain = keyStore().getCertificateChain(ALIAS).map { encode(it.encoded) }
    return mapOf("publicKey" to publicKey()!!, "certificateChain" to chain)
  }

  fun getKeyInfo(): Map<String, Any?> {
    val publicKey = publicKey()
    return mapOf("exists" to (publicKey != null), "publicKey" to publicKey)
  }

  /** SHA256withECDSA over the UTF-8 bytes of [data]. */
  fun signChallenge(data: String): String {
    val key = keyStore().getKey(ALIAS, null) as? PrivateKey
      ?: throw Exception("Secure key not found. Create it first.")
    val signature = Signature.getInstance("SHA256withECDSA").apply {
      initSign(key)
      update(data.toByteArray())
    }
    return encode(signature.sign())
  }

  fun deleteKey(): Boolean {
    keyStore().deleteEntry(ALIAS)
    return true
  }

  private fun keyStore(): KeyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }

  private fun publicKey(): String? = keyStore().getCertificate(ALIAS)?.publicKey?.encoded?.let(::encode)

  private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

  private fun generate(challenge: ByteArray?) {
    val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
      .apply { if (challenge != null) setAttestationChallenge(challenge) }
      .build()
    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).apply {
      initialize(spec)
      generateKeyPair()
    }
  }
}
