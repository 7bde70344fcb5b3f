/*
 * Runs the VelneRixScan file functions through Bridge against archives built in the cache. Scans
 * are imported from a file URI, from a claim URL served by HttpsFileServer, or through the
 * document picker, then listed, read and removed under an owner folder. Failures are checked by
 * their rejection code alone.
 */
package ca.velnerix.scan

import android.app.Activity
import android.content.Intent
import android.net.Uri
import ca.velnerix.app.MainActivity
import ca.velnerix.host.Bridge
import ca.velnerix.stand.HttpsFileServer
import expo.modules.kotlin.Rejection
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanFilesTest {
  private val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
  /**
   * Imports report the scan id upper-cased, while the reads and removals in these tests pass the
   * lower-case form.
   */
  private val ID = id.uppercase()
  /**
   * Its 12 one-byte characters match the bytes of 12.0 that the first import expects.
   */
  private val glb = "glTF\u0002\u0000\u0000\u0000\u000c\u0000\u0000\u0000"
  private val app get() = RuntimeEnvironment.getApplication()
  private val b by lazy { Bridge() }

  private fun info(i: String = id, v: Int = 1, at: String = "2024-01-01") =
    """{"format":"velnerix-scan","version":$v,"scanID":"$i","createdAt":"$at"}"""

  // Local entries only, one after another: ZipInputStream reads no more, and names may repeat.
  private fun tmp() = File.createTempFile("scan", ".velnerix", app.cacheDir)
  private fun zip(vararg e: Pair<String, String>) = tmp().apply {
    // Each entry comes from its own ZipOutputStream, which is flushed but never finished, so only
    // its local header and data are kept; the pieces are then joined end to end.
    writeBytes(e.fold(ByteArray(0)) { all, (n, d) ->
      all + ByteArrayOutputStream().also { ZipOutputStream(it).apply { putNextEntry(ZipEntry(n)); write(d.toByteArray()); closeEntry(); flush() } }.toByteArray()
    })
  }
  /**
   * Extra entries go after the three that a scan needs, so a name given again appears twice.
   */
  private fun scan(i: String = info(), vararg more: Pair<String, String>) = zip("scan.json" to i, "model.usdz" to "u", "model.glb" to glb, *more)
  private fun File.uri() = Uri.fromFile(this).toString()
  private fun call(f: String, vararg a: Any?) = b.call("VelneRixScan.$f", *a)
  private fun code(f: String, vararg a: Any?) = (call(f, *a) as Rejection).code
  private fun ids(owner: String) = (call("listReceivedScans", owner) as List<*>).map { (it as Map<*, *>)["id"] }

  @Test fun importScanFile() {
    val f = scan()
    assertEquals(mapOf("id" to ID, "info" to info(), "bytes" to 12.0, "existing" to false), call("importScanFile", f.uri(), "me"))
    assertTrue(File(app.filesDir, "scans/me/$ID/model.glb").isFile)
    // A second import of the same scan reports existing as true instead of failing.
    assertEquals(true, (call("importScanFile", f.uri(), "me") as Map<*, *>)["existing"])
    // In order: not a zip, an unknown extra entry, a model.glb with the wrong start, a newer
    // format version, and no model.glb.
    val bad = mapOf(
      tmp().apply { writeText("hello") } to "ERR_NOT_A_SCAN",
      scan(info(), "notes.txt" to "x") to "ERR_NOT_A_SCAN",
      zip("scan.json" to info(), "model.usdz" to "u", "model.glb" to "glTX00000000") to "ERR_NOT_A_SCAN",
      scan(info(v = 2)) to "ERR_NEWER_APP",
      zip("scan.json" to info(), "model.usdz" to "u") to "ERR_NO_ANDROID_MODEL")
    for ((file, err) in bad) assertEquals(err, code("importScanFile", file.uri(), "me"))
    assertEquals("ERR_SIGNED_OUT", code("importScanFile", f.uri(), "  "))
  }

  @Test fun listReceivedScans() {
    val other = "1f8fad5b-d9cb-469f-a165-70867728950e"
    call("importScanFile", scan().uri(), "me")
    call("importScanFile", scan(info(other, at = "2024-06-01")).uri(), "me")
    // The scan created later is listed first.
    assertEquals(listOf(other.uppercase(), ID), ids("me"))
    assertEquals(emptyList<Any>(), ids("you"))
  }

  @Test fun readReceivedScan() {
    call("importScanFile", scan().uri(), "me")
    assertEquals(java.util.Base64.getEncoder().encodeToString(glb.toByteArray()), call("readReceivedScan", "me", id))
    // Another owner's folder does not hold the scan, so the read fails as not a scan.
    assertEquals("ERR_NOT_A_SCAN", code("readReceivedScan", "you", id))
  }

  @Test fun removeReceivedScan() {
    call("importScanFile", scan().uri(), "me")
    call("removeReceivedScan", "me", id)
    assertEquals(emptyList<Any>(), ids("me"))
  }

  @Test fun importClaimedScan() {
    val dir = File(app.cacheDir, "served")
    scan().copyTo(File(dir, "wp-json/scan-store/v1/client/claims/7"))
    val url = "https://www.scans.example/wp-json/scan-store/v1/client/claims/7"
    HttpsFileServer.start(dir, "tok")
    try {
      assertEquals(ID, (call("importClaimedScan", url, "tok", "me") as Map<*, *>)["id"])
      assertEquals(listOf(ID), ids("me"))
      assertEquals("ERR_CLAIM_DOWNLOAD", code("importClaimedScan", url, "old", "me"))
      // clinic.example is served too, so only the host check refuses it
      for (u in listOf(url.replace("https", "http"), url.replace("www.scans", "clinic")))
        assertEquals("ERR_NOT_A_SCAN", code("importClaimedScan", u, "tok", "me"))
    } finally {
      HttpsFileServer.stop()
    }
  }

  @Test fun pickScanFile() {
    val shared = scan()
    val uri = Uri.parse("content://com.android.providers.downloads.documents/document/7")
    shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { shared.inputStream() }
    val pick = b.start("VelneRixScan.pickScanFile")
    // answer returns the intent the module started, so its action shows that the document picker
    // opened.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, b.answer(Activity.RESULT_OK, Intent().setData(uri)).action)
    assertEquals(ID, (call("importScanFile", b.await(pick), "me") as Map<*, *>)["id"])
    val cancel = b.start("VelneRixScan.pickScanFile")
    b.answer(Activity.RESULT_CANCELED)
    assertEquals("scanner-cancelled", (b.await(cancel) as Rejection).message)
  }

  @Test fun takePendingAction() {
    val uri = Uri.parse("content://files.example/doc/scan.velnerix")
    // A VIEW intent at start-up and a later SEND intent each leave the URI once: the first take
    // returns it and the second returns null.
    val started = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup()
    val b = Bridge(started.get())
    val once = listOf(mapOf("uri" to uri.toString()), null)
    assertEquals(once, List(2) { b.call("VelneRixScan.takePendingAction") })
    started.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri))
    assertEquals(once, List(2) { b.call("VelneRixScan.takePendingAction") })
  }

  @Test fun archiveChecksOwnerFoldersAndRemove() {
    val empty = tmp().apply { ZipOutputStream(outputStream()).close() }
    // A directory entry, a second model.glb, an empty archive, unreadable JSON and an id of ../x
    // are all refused.
    for (f in listOf(scan(info(), "model/" to ""), scan(info(), "model.glb" to glb), empty, scan("{not json"), scan(info("../x"))))
      assertEquals("ERR_NOT_A_SCAN", code("importScanFile", f.uri(), "me"))
    call("importScanFile", scan().uri(), " Jo Ann/7 ")
    // The owner " Jo Ann/7 " becomes the folder jo_ann_7: trimmed, lower-cased, and with the space
    // and slash turned into underscores.
    assertTrue(File(app.filesDir, "scans/jo_ann_7/$ID/scan.json").isFile)
    // Removing the id ".." resolves to null, and the listing below still holds the scan.
    assertNull(call("removeReceivedScan", "jo ann/7", ".."))
    // "JO ANN?7" maps to the same folder, so the question mark is replaced just as the slash is.
    assertEquals(listOf(ID), ids("JO ANN?7"))
  }
}
