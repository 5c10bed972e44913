// Stands in for the ticket-guard SDK's key-pair store and its attempt reports (not served by any
// registry), written from the calls of the init task d.kt only.
package com.bytedance.android.sdk.bdticketguard

import android.content.SharedPreferences
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

class b {
  object a_2 {
    /** Loads the pair stored under [alias] (the size only matters when generating). */
    fun a(alias: String, sp: SharedPreferences, algorithm: String, keySize: Int): KeyPair {
      val (public, private) = sp.getString(alias, null)!!.split(',').map { Base64.decode(it, Base64.NO_WRAP) }
      val factory = KeyFactory.getInstance(algorithm)
      return KeyPair(factory.generatePublic(X509EncodedKeySpec(public)), factory.generatePrivate(PKCS8EncodedKeySpec(private)))
    }

    /** Generates a pair and stores it under [alias]. */
    fun a(alias: String, editor: SharedPreferences.Editor, algorithm: String, keySize: Int): KeyPair {
      val pair = KeyPairGenerator.getInstance(algorithm).apply { initialize(keySize) }.generateKeyPair()
      val text = listOf(pair.public, pair.private).joinToString(",") { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }
      editor.putString(alias, text).apply()
      return pair
    }
  }
}

/** Reports each attempt to load or generate the key pair (to the core's log). */
object a_2 {
  fun a(keyBits: Int, code: Int, error: Throwable?, durationMs: Long, generate: Boolean, attempt: Int) {
    c.n.a("report ${if (generate) "generate" else "load"} attempt=$attempt code=$code keyBits=$keyBits duration=${durationMs}ms error=$error")
  }
}
