// Stand-in for the device's Android Keystore (the "AndroidKeyStore" JCA provider), which Robolectric lacks.
// EC key pairs made through KeyPairGenerator.getInstance("EC", "AndroidKeyStore") with a KeyGenParameterSpec
// are generated in software and kept in memory under the spec's alias, each with an X.509 chain: one
// self-signed certificate, or, when the spec has an attestation challenge, a certificate that carries the
// challenge in a key description extension (OID 1.3.6.1.4.1.11129.2.1.17), signed by a stand-in attestation
// root, followed by that root. Installed by the example host and by tests (install()), never by the app.
package device

import android.security.keystore.KeyGenParameterSpec
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.security.auth.x500.X500Principal

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the device's Android Keystore") {
  private class Entry(val key: PrivateKey, val chain: Array<Certificate>)

  private val stored = ConcurrentHashMap<String, Entry>()
  private val root: KeyPair by lazy { KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair() }

  /**
   * Only a KeyStore and an EC KeyPairGenerator are registered, so asking this provider for RSA key
   * pairs or AES keys fails with NoSuchAlgorithmException, while the device's Android Keystore
   * provides them.
   */
  init {
    putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?): Any = Store()
    })
    putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?): Any = Generator()
    })
  }

  inner class Generator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    /**
     * Android's generator throws IllegalArgumentException when initialized with a key size alone,
     * not InvalidAlgorithmParameterException as here.
     */
    override fun initialize(keysize: Int, random: SecureRandom?) =
      throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")

    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec")
    }

    override fun generateKeyPair(): KeyPair {
      val spec = spec ?: throw IllegalStateException("Not initialized")
      // The spec's purposes, digests and user authentication settings are ignored, and the private
      // key is an ordinary software key whose encoding is available. The device keystore enforces
      // those settings and gives no encoding for its private keys.
      val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()
      val challenge = spec.attestationChallenge
      val (from, to) = spec.certificateNotBefore to spec.certificateNotAfter
      val chain = if (challenge == null) {
        listOf(certificate(spec.certificateSubject, spec.certificateSubject, spec.certificateSerialNumber, from, to, pair.public, pair.private, null))
      } else {
        val rootName = X500Principal("CN=Stand-in Attestation Root")
        listOf(
          certificate(spec.certificateSubject, rootName, spec.certificateSerialNumber, from, to, pair.public, root.private, challenge),
          certificate(rootName, rootName, BigInteger.ONE, from, to, root.public, root.private, null)
        )
      }
      stored[spec.keystoreAlias] = Entry(pair.private, chain.toTypedArray())
      return pair
    }
  }

  inner class Store : KeyStoreSpi() {
    /**
     * The stream and password are ignored, whereas Android's keystore accepts only a null stream
     * here.
     */
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.key
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = stored[alias]?.chain?.clone()
    override fun engineGetCertificate(alias: String): Certificate? = stored[alias]?.chain?.first()
    override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
      stored.remove(alias)
    }

    // Not used by the app.
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    /**
     * These throw here, while Android's keystore answers queries for creation date, aliases, size
     * and entry kind.
     */
    override fun engineGetCreationDate(alias: String): Date = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineAliases() = throw UnsupportedOperationException()
    override fun engineSize() = throw UnsupportedOperationException()
    override fun engineIsKeyEntry(alias: String) = throw UnsupportedOperationException()
    override fun engineIsCertificateEntry(alias: String) = throw UnsupportedOperationException()
    override fun engineGetCertificateAlias(cert: Certificate) = throw UnsupportedOperationException()
  }

  /** A DER X.509 v3 certificate signed with SHA256withECDSA; with [challenge], it has the key description extension. */
  private fun certificate(
    subject: X500Principal, issuer: X500Principal, serial: BigInteger, from: Date, to: Date,
    key: PublicKey, signer: PrivateKey, challenge: ByteArray?
  ): Certificate {
    val ecdsaWithSha256 = der(0x30, oid("1.2.840.10045.4.3.2"))
    val extensions = if (challenge == null) ByteArray(0) else {
      // KeyDescription: attestation version, software security level, keymaster version and level, the
      // challenge, an empty unique id and empty authorization lists.
      val description = der(0x30, int(3), der(0x0a, byteArrayOf(0)), int(4), der(0x0a, byteArrayOf(0)), der(0x04, challenge), der(0x04), der(0x30), der(0x30))
      der(0xa3, der(0x30, der(0x30, oid("1.3.6.1.4.1.11129.2.1.17"), der(0x04, description))))
    }
    val tbs = der(
      0x30, der(0xa0, int(2)), der(0x02, serial.toByteArray()), ecdsaWithSha256, issuer.encoded,
      der(0x30, time(from), time(to)), subject.encoded, key.encoded, extensions
    )
    val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(signer); update(tbs) }.sign()
    val encoded = der(0x30, tbs, ecdsaWithSha256, der(0x03, byteArrayOf(0) + signature))
    return CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream())
  }

  private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
    val body = parts.fold(ByteArray(0)) { a, b -> a + b }
    val size = BigInteger.valueOf(body.size.toLong()).toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
    val length = if (body.size < 0x80) byteArrayOf(body.size.toByte()) else byteArrayOf((0x80 or size.size).toByte()) + size
    return byteArrayOf(tag.toByte()) + length + body
  }

  private fun int(value: Long) = der(0x02, BigInteger.valueOf(value).toByteArray())

  private fun oid(dotted: String): ByteArray {
    val n = dotted.split('.').map { it.toLong() }
    val body = ByteArrayOutputStream()
    (listOf(n[0] * 40 + n[1]) + n.drop(2)).forEach { v ->
      var shift = (63 - java.lang.Long.numberOfLeadingZeros(v or 1)) / 7 * 7
      while (shift > 0) {
        body.write(((v shr shift) and 0x7f or 0x80).toInt())
        shift -= 7
      }
      body.write((v and 0x7f).toInt())
    }
    return der(0x06, body.toByteArray())
  }

  /** UTCTime up to 2049, GeneralizedTime from 2050 on. */
  private fun time(date: Date): ByteArray {
    val utc = date.time < 2524608000000L
    val format = SimpleDateFormat(if (utc) "yyMMddHHmmss'Z'" else "yyyyMMddHHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    return der(if (utc) 0x17 else 0x18, format.format(date).toByteArray())
  }

  companion object {
    /** Puts a new, empty keystore in place of any earlier one. */
    fun install() {
      Security.removeProvider("AndroidKeyStore")
      Security.addProvider(AndroidKeyStoreProvider())
    }
  }
}
