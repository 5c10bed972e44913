/*
 * Runs one initialization pass and hands its outcome to registered callbacks. It first
 * reflectively calls TicketGuardInjectManager.tryInit and logs any failure. When core.f() is true,
 * it loads an existing key pair or generates a new one, with up to three tries each, checks the
 * stored "sp_key_cert" certificate against that pair and sets c.j. Otherwise it polls a content
 * provider until its init_status row reports finished. Either way c.i and c.j are set before each
 * function in c.k is called with c.j.
 */
package com.bytedance.android.sdk.bdticketguard

import android.database.Cursor
import android.text.TextUtils
import android.util.Base64
import android.util.Log

import java.security.KeyPair

class d : Runnable {
    override fun run() {
        val core = c.n
        try {
            // This static method is invoked with a null receiver; any failure, a missing class
            // included, is only logged and init goes on.
            Class.forName("com.bytedance.android.sdk.bdticketguard.TicketGuardInjectManager").getMethod("tryInit").invoke(null)
        } catch (e: Exception) {
            core.a(e.message ?: "")
        }
        if (core.f()) {
            val containsAlias = core.a().a()
            core.a("containsAlias=$containsAlias")
            if (containsAlias) {
                val loader = core.a()
                // Load the stored key pair, up to three attempts
                for (attempt in 1..3) {
                    // A pair that is already present skips the load, and the loop stops at the
                    // first non-null pair, so at most three loads run.
                    if (loader.d == null) {
                        val startMs = System.currentTimeMillis()
                        try {
                            loader.d = b.a_2.a(loader.b_3, loader.a, loader.d(), loader.c())
                            c.n.a("\u52a0\u8f7d Key pair \u6210\u529f")
                            a_2.a(loader.e(), 0, null, System.currentTimeMillis() - startMs, false, attempt)
                        } catch (e: Exception) {
                            c.n.a("\u52a0\u8f7d Key pair \u5931\u8d25, exception=" + Log.getStackTraceString(e))
                            a_2.a(0, -1, e, System.currentTimeMillis() - startMs, false, attempt)
                        }
                    }
                    if (loader.d != null) {
                        break
                    }
                }
                c.c_3 = core.a().b()
                c.d_3 = core.d().getString("sp_key_cert", null)
                // A stored certificate that core.a().a rejects for the current pair is dropped
                // from memory and preferences; an empty or absent one is left as is.
                if (!TextUtils.isEmpty(c.d_3) && !core.a()
                        .a(Base64.decode(c.d_3, Base64.DEFAULT))
                ) {
                    core.a("init, cert not match keypair, clear cert")
                    // Locking on core clears the field and the preference together; apply writes
                    // the change asynchronously.
                    synchronized(core) {
                        c.d_3 = null
                        core.d().edit().putString("sp_key_cert", null).apply()
                    }
                }
            } else {
                val generator = core.a()
                // Generate a new key pair, up to three attempts
                for (attempt in 1..3) {
                    val startMs = System.currentTimeMillis()
                    var generated: KeyPair?
                    try {
                        generator.d = b.a_2.a(generator.b_3, generator.a.edit(), generator.d(), generator.c())
                        c.n.a("\u751f\u6210 Key pair \u6210\u529f")
                        a_2.a(generator.e(), 0, null, System.currentTimeMillis() - startMs, true, attempt)
                        generated = generator.d
                    } catch (e: Throwable) {
                        c.n.a("\u751f\u6210 Key pair \u5931\u8d25, exception=" + Log.getStackTraceString(e))
                        a_2.a(0, -1, e, System.currentTimeMillis() - startMs, true, attempt)
                        generated = null
                    }
                    if (generated != null) {
                        generator.d = generated
                        break
                    }
                }
                c.c_3 = c.n.a().b()
            }
            val keyManager = c.n.a()
            // Ready needs both halves of the pair and at least one non-empty value among c.c_3 and
            // c.d_3; for example, a full pair with both values empty gives false.
            var ready = keyManager.d?.public != null && keyManager.d?.private != null
            if (ready && TextUtils.isEmpty(c.c_3) && TextUtils.isEmpty(
                    c.d_3
                )
            ) {
                ready = false
            }
            c.j = ready
            c.i = true
        } else {
            val provider = core.b()
            var finished = false
            var result = false
            // Poll the provider until it reports that init has finished
            while (!finished) {
                val uri = provider.a("init_status", null)
                var cursor: Cursor? = null
                try {
                    cursor = provider.a(uri)
                    // A null cursor or an exception ends polling with result left at its last read
                    // value, which is false if no row was read.
                    if (cursor == null) {
                        c.n.a("get initStatus from provider failed, cursor==null")
                        finished = true
                    } else if (cursor.moveToFirst()) {
                        finished = cursor.getInt(cursor.getColumnIndexOrThrow("init_finish")) == 1
                        result = cursor.getInt(cursor.getColumnIndexOrThrow("init_result")) == 1
                    }
                } catch (e: Exception) {
                    c.n.a("get initStatus from provider failed, e=" + Log.getStackTraceString(e))
                    finished = true
                } finally {
                    cursor?.close()
                }
                if (!finished) {
                    Thread.sleep(500L)
                }
            }
            // This is always true here, because the loop only exits once finished is set.
            c.i = finished
            c.j = result
        }
        core.a("init callback, initResult=" + c.j)
        // The callbacks run on whatever thread executes this runnable.
        for (function in c.k) {
            function(c.j)
        }
    }

    companion object {
        @JvmField
        val a = d()
    }
}
