// Stands in for the ticket-guard SDK's core and its key and provider helpers (not served by any
// registry), written from the calls of the init task d.kt only.
package com.bytedance.android.sdk.bdticketguard

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.security.KeyPair
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.interfaces.ECKey
import java.util.concurrent.CopyOnWriteArrayList

/** The shared core (`c.n`, also the lock) for this process; the key pair lives in its preferences. */
class c(private val context: Context, private val processName: String? = Application.getProcessName()) {
  private val keyHelper = KeyHelper(context.getSharedPreferences("bd_ticket_guard_key", Context.MODE_PRIVATE), "ticket_guard_key_pair")
  private val providerHelper = ProviderHelper(context)

  fun a(message: String) {
    Log.d("TicketGuard", message)
  }

  /** Whether this is the app's main process (named after the package). */
  fun f(): Boolean = processName == context.packageName

  fun a(): KeyHelper = keyHelper

  fun b(): ProviderHelper = providerHelper

  fun d(): SharedPreferences = context.getSharedPreferences("bd_ticket_guard", Context.MODE_PRIVATE)

  companion object {
    lateinit var n: c
    /** The public key text. */
    var c_3: String? = null
    /** The certificate (Base64) stored under "sp_key_cert". */
    var d_3: String? = null
    /** Init done. */
    var i = false
    /** Init result. */
    var j = false
    /** Listeners taking the init result. */
    val k = CopyOnWriteArrayList<(Boolean) -> Unit>()
  }
}

/** The key pair under alias [b_3], kept (encoded, Base64) in the preferences [a]. */
class KeyHelper(@JvmField val a: SharedPreferences, @JvmField val b_3: String) {
  /** The loaded or generated pair. */
  @JvmField var d: KeyPair? = null

  /** Whether a pair is stored under the alias. */
  fun a(): Boolean = a.contains(b_3)

  fun b(): String? = d?.public?.encoded?.let { Base64.encodeToString(it, Base64.NO_WRAP) }

  /** Whether the certificate (X.509) is for this pair's public key. */
  fun a(cert: ByteArray): Boolean = try {
    CertificateFactory.getInstance("X.509").generateCertificate(cert.inputStream()).publicKey.encoded.contentEquals(d?.public?.encoded)
  } catch (e: CertificateException) {
    false
  }

  /** Key size in bits. */
  fun c(): Int = 256

  /** Key algorithm. */
  fun d(): String = "EC"

  /** Size in bits of the pair held (0 without one). */
  fun e(): Int = (d?.public as? ECKey)?.params?.order?.bitLength() ?: 0
}

/** Reads the ticket guard's state that the main process publishes through its content provider. */
class ProviderHelper(private val context: Context) {
  fun a(path: String, query: String?): Uri =
    Uri.parse("content://${context.packageName}.bdticketguard/$path").buildUpon().encodedQuery(query).build()

  fun a(uri: Uri): Cursor? = context.contentResolver.query(uri, null, null, null, null)
}
