/*
 * Runs the init task as different processes and checks what each run leaves behind. The first
 * main-process run creates a key pair. Later runs load that pair and keep a stored certificate
 * only when it holds the pair's public key. A stored pair that will not load ends init with false.
 * A secondary process answers false on its own, or keeps asking the main process's provider until
 * init has finished. start() gives each run a new core and returns only the attempt reports logged
 * during that run.
 */
package com.bytedance.android.sdk.bdticketguard

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.util.Base64
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Date
import javax.security.auth.x500.X500Principal
import org.bouncycastle.x509.X509V1CertificateGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InitTaskTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Every result the init callback delivers, in order, across all runs in one test.
   */
  private val heard = mutableListOf<Boolean>()

  /** Starts the process (a new core) and runs the init task; gives the attempt reports it logged. */
  private fun start(process: String = app.packageName): List<String> {
    c.n = c(app, process)
    c.k.clear()
    c.k += { heard += it }
    // Log lines from earlier runs stay in ShadowLog, so only those added after this count are
    // returned.
    val before = ShadowLog.getLogsForTag("TicketGuard").size
    d.a.run()
    return ShadowLog.getLogsForTag("TicketGuard").drop(before).map { it.msg }.filter { it.startsWith("report") }
  }

  /**
   * A self-signed certificate for the pair's public key, valid for one day (86,400,000 ms),
   * Base64-encoded without line breaks.
   */
  private fun certFor(pair: KeyPair): String = X509V1CertificateGenerator().run {
    setSerialNumber(BigInteger.ONE)
    setIssuerDN(X500Principal("CN=t"))
    setSubjectDN(X500Principal("CN=t"))
    setNotBefore(Date())
    setNotAfter(Date(System.currentTimeMillis() + 86_400_000))
    setPublicKey(pair.public)
    setSignatureAlgorithm("SHA256withECDSA")
    Base64.encodeToString(generate(pair.private).encoded, Base64.NO_WRAP)
  }

  /**
   * commit writes synchronously, so the next start already sees the certificate.
   */
  private fun storeCert(cert: String) = c.n.d().edit().putString("sp_key_cert", cert).commit()

  @Test
  fun firstRunInMainProcessGeneratesThePair() {
    val reports = start()
    val pair = c.n.a().d!!
    assertEquals(Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP), c.c_3)
    assertEquals(listOf(true, true), listOf(c.i, c.j))
    assertEquals(listOf(true), heard)
    assertEquals(1, reports.size)
    assert(reports[0].startsWith("report generate attempt=1 code=0")) { reports }
  }

  @Test
  fun laterRunsLoadThePairAndKeepOnlyAMatchingCert() {
    start()
    val key = c.c_3
    val cert = certFor(c.n.a().d!!)
    storeCert(cert)
    val reports = start()
    // Each report reads "report <action> …", so the second word is the action. A stored pair is
    // loaded, not generated again.
    assertEquals(listOf("load"), reports.map { it.split(' ')[1] })
    assertEquals(key, c.c_3)
    assertEquals(cert, c.d_3)

    // A certificate for a newly generated pair does not match the stored key, so the next run
    // drops it both from memory and from preferences.
    storeCert(certFor(KeyPairGenerator.getInstance("EC").generateKeyPair()))
    start()
    assertNull(c.d_3)
    assertNull(c.n.d().getString("sp_key_cert", null))
    assertEquals(listOf(true, true, true), heard)
  }

  @Test
  fun aStoredPairThatWontLoadFailsInitAfterThreeAttempts() {
    start()
    c.n.a().a.edit().putString(c.n.a().b_3, "broken").commit()
    val reports = start()
    // The overwritten value never loads: all three attempts report code -1, and the callback gets
    // false.
    assertEquals(3, reports.count { it.contains("load") && it.contains("code=-1") })
    assertEquals(listOf(true, false), heard)
    assertEquals(false, c.j)
  }

  @Test
  fun anotherProcessWithoutProviderGivesFalse() {
    // A process name with a suffix is not the main process, and with no provider to ask, init
    // gives false.
    start("${app.packageName}:push")
    assertEquals(listOf(true, false), listOf(c.i, c.j))
    assertEquals(listOf(false), heard)
  }

  @Test
  fun anotherProcessPollsUntilTheMainProcessFinished() {
    Robolectric.setupContentProvider(StatusProvider::class.java, "${app.packageName}.bdticketguard")
    start("${app.packageName}:push")
    // The first query reports init unfinished and the second reports it finished, so the task asks
    // twice before it succeeds.
    assertEquals(2, StatusProvider.queries)
    assertEquals(listOf(true), heard)
  }

  /** The main process's side: init finishes (with success) on the second query. */
  class StatusProvider : ContentProvider() {
    /**
     * The counter rises before the row is built, so the first query returns init_finish 0 and
     * later ones return 1. init_result is always 1.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
      MatrixCursor(arrayOf("init_finish", "init_result")).apply { queries++; addRow(arrayOf(if (queries > 1) 1 else 0, 1)) }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

    companion object {
      var queries = 0
    }
  }
}
