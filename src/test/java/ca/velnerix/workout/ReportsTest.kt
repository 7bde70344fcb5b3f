/*
 * Robolectric tests for the VelneRixReports bridge methods against an HttpsFileServer that serves
 * the cache's stand folder with token good; report paths match the PDF and HTML files written
 * there. Preview downloads a PDF into ReportViewer.file and opens ReportViewerActivity, settling
 * when the viewer closes or a newer preview replaces it. exportFile turns data URLs into share or
 * view Intents through a FileProvider. printPage loads a page in ReportPrinter's offscreen WebView
 * and tries to print after it finishes.
 */
package ca.velnerix.workout

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebView
import ca.velnerix.host.Bridge
import ca.velnerix.stand.HttpsFileServer
import expo.modules.kotlin.Rejection
import io.mockk.every
import io.mockk.mockk
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
  /**
   * A getter, so each use reaches the current test's application.
   */
  private val app get() = RuntimeEnvironment.getApplication()
  private val png = byteArrayOf(0x89.toByte(), 80, 78, 71, 13, 10, 26, 10, 7)
  private val report = "https://clinic.example/wp-json/velnerix/v1/client/reports/dexa/12"
  private val results = "https://reports.example/results/3"
  private val served get() = File(app.cacheDir, "stand/wp-json/velnerix/v1/client/reports/dexa")
  private val mib = 1024 * 1024
  private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
  /**
   * ReportPrinter's private WebView, read by reflection; it is null until a print has started.
   */
  private fun offscreen() = ReportPrinter::class.java.getDeclaredField("offscreen").apply { isAccessible = true }.get(ReportPrinter) as WebView?
  private fun Bridge.started() = until(60_000) { shadowOf(activity).nextStartedActivity }
  private fun Bridge.preview(address: String = report, token: String = "good") = start("VelneRixReports.preview", address, token)
  /**
   * Advances the main looper clock, running delayed tasks that fall due in that time.
   */
  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  // A two-page PDF
  private fun pdf(): ByteArray {
    val page = "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>"
    val s = StringBuilder("%PDF-1.4\n")
    // Each object's byte offset is taken before the object is appended, which is what its xref
    // entry must hold.
    val at = listOf("<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>", page, page)
      .mapIndexed { i, o -> s.length.also { s.append("${i + 1} 0 obj $o endobj\n") } }
    // Offset of the xref table, written after startxref.
    val x = s.length
    // Five entries: the free object 0, then the four objects as 10-digit offsets.
    s.append("xref\n0 5\n0000000000 65535 f \n"); at.forEach { s.append("%010d 00000 n \n".format(it)) }
    return s.append("trailer <</Size 5/Root 1 0 R>>\nstartxref\n$x\n%%EOF\n").toString().toByteArray()
  }

  @Before fun serve() {
    // Report 12 is the PDF, and report 5 is HTML for the not-a-PDF case.
    served.mkdirs(); File(served, "12").writeBytes(pdf()); File(served, "5").writeText("<html></html>")
    HttpsFileServer.start(File(app.cacheDir, "stand"), "good")
  }

  @After fun stop() { HttpsFileServer.stop(); ReportViewer.clear(app); ReportPrinter.clear() }

  @Test fun preview() {
    val b = Bridge()
    val call = b.preview()
    val started = b.started()
    val file = ReportViewer.file!!
    assertArrayEquals(pdf(), file.readBytes())
    // PdfRenderer cannot open the file under Robolectric (ParcelFileDescriptor.detachFd), so the viewer finishes itself
    val viewer = Robolectric.buildActivity(ReportViewerActivity::class.java, started).setup()
    // Closing the viewer settles the preview with null and deletes the downloaded copy.
    viewer.get().finish(); viewer.destroy()
    assertNull(b.await(call))
    assertFalse(file.exists())
    assertEquals(Rejection("unauthorized", "Your session expired. Please sign in again."), b.await(b.preview(token = "bad")))
    // A body that is not a PDF rejects with report_failed.
    assertEquals("report_failed", (b.await(b.preview(report.replace("12", "5"))) as Rejection).code)
    // A second preview cancels the first one while it is still open.
    val first = b.preview(); b.started(); b.preview(); b.started()
    assertEquals(Rejection("cancelled", "Report viewing was closed."), b.await(first))
  }

  @Test fun previewAddressChecksAndCap() {
    val b = Bridge()
    val base = "https://clinic.example/wp-json/velnerix/v1/client/reports/"
    // Refused: http, another host, user info, a port, a query, a fragment, a trailing slash, a
    // leading zero in the id and another report kind.
    for (a in listOf(report.replace("https", "http"), report.replace("clinic", "other"), report.replace("//", "//u@"),
      report.replace(".example", ".example:8443"), "$report?a=1", "$report#a", "$report/", base + "dexa/012", base + "xray/12"))
      assertEquals(a, Rejection("unavailable", "This report could not be opened."), b.call("VelneRixReports.preview", a, "good"))
    // An empty token is refused too.
    assertEquals(Rejection("unavailable", "This report could not be opened."), b.call("VelneRixReports.preview", report, ""))
    b.preview(report.replace("clinic.example", "www.clinic.example:443")); b.started()
    // One byte over 50 MiB is refused even though it starts like a PDF. Exactly 50 MiB, below,
    // opens.
    File(served, "13").writeBytes(ByteArray(50 * mib + 1).also { "%PDF-".toByteArray().copyInto(it) })
    assertEquals(Rejection("report_failed", "This PDF could not be opened. Please try again."), b.await(b.preview(report.replace("12", "13")), 60_000))
    File(served, "13").writeBytes(File(served, "13").readBytes().copyOf(50 * mib))
    b.preview(report.replace("12", "13")); b.started()
  }

  @Test fun exportFile() {
    val b = Bridge()
    assertNull(b.call("VelneRixReports.exportFile", "data:image/png;base64," + b64(png)))
    // A PNG goes out through a chooser wrapping a share Intent whose stream is a FileProvider URI
    // named for the export.
    val share = shadowOf(b.activity).nextStartedActivity.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
      .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertEquals("ca.velnerix.app.velnerix.reports.fileprovider", uri.authority)
    assertEquals("VelneRix results.png", uri.lastPathSegment)
    assertArrayEquals(png, app.contentResolver.openInputStream(uri)!!.readBytes())
    val ics = "data:text/calendar;base64," + b64("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n".toByteArray())
    // A calendar file is opened directly with ACTION_VIEW.
    assertNull(b.call("VelneRixReports.exportFile", ics))
    val view = shadowOf(b.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals("VelneRix appointment.ics", view.data!!.lastPathSegment)
    // No app views calendars: only a chooser resolves
    shadowOf(app).checkActivities(true)
    // Registers an activity that handles only ACTION_CHOOSER, so the calendar view falls back to a
    // chooser.
    val chooser = ComponentName("android", "Chooser")
    shadowOf(app.packageManager).addActivityIfNotPresent(chooser)
    shadowOf(app.packageManager).addIntentFilterForActivity(chooser, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    assertNull(b.call("VelneRixReports.exportFile", ics))
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(b.activity).nextStartedActivity.action)
  }

  @Test fun exportChecks() {
    val b = Bridge()
    val cal = "BEGIN:VCALENDAR\n".toByteArray()
    val pngUrl = "data:image/png;base64,"
    // Accepted at the limits: 10 MiB of PNG and 256 KiB of calendar, with an upper-case scheme and
    // a UTF-8 charset.
    for (a in listOf(pngUrl + b64(png.copyOf(10 * mib)), "DATA:TEXT/CALENDAR;CHARSET=UTF-8;BASE64," + b64(cal.copyOf(256 * 1024))))
      assertNull(b.call("VelneRixReports.exportFile", a))
    // Refused: one byte over either limit, 14 MiB of trailing spaces, no comma, a lone "=", extra
    // parameters and a truncated PNG. Also refused are content that does not match the stated type
    // and a charset other than UTF-8.
    for (a in listOf(pngUrl + b64(png.copyOf(10 * mib + 1)), pngUrl + b64(png) + " ".repeat(14 * mib), pngUrl.dropLast(1) + b64(png), "$pngUrl=",
      "data:image/png;name=a;base64," + b64(png), pngUrl + b64(png.copyOf(7)), pngUrl + b64(cal), "data:text/calendar;base64," + b64(png),
      "data:text/calendar;charset=latin1;base64," + b64(cal), "data:text/calendar;base64," + b64(cal.copyOf(256 * 1024 + 1))))
      // The first 40 characters name the failing case.
      assertEquals(a.take(40), Rejection("invalid_export", "This export could not open."), b.call("VelneRixReports.exportFile", a))
  }

  @Test fun printPage() {
    val b = Bridge()
    val call = b.start("VelneRixReports.printPage", results)
    val web = b.until { offscreen() }
    assertEquals(results, shadowOf(web).lastLoadedUrl)
    // Firing onPageFinished by hand starts the delay before printing.
    shadowOf(web).webViewClient.onPageFinished(web, results)
    // The call is not settled 1.4 s after the page finished; the next 100 ms runs the print
    // attempt.
    idle(1400); assertFalse(call.done)
    // Robolectric's WebView has no print adapter (null), so printing stops before PrintManager
    idle(100); assertEquals(Rejection("print_failed", "This page could not be printed."), b.await(call))
  }

  @Test fun printGuards() {
    val b = Bridge()
    for (a in listOf(results.replace("https", "http"), results.replace("reports.", "other."), results.replace("//", "//u@"),
      results.replace(".example", ".example:8443"), "https://reports.example/resultsx"))
      assertEquals(a, Rejection("print_unavailable", "This page could not be printed."), b.call("VelneRixReports.printPage", a))
    val call = b.start("VelneRixReports.printPage", "https://www.reports.example/results")
    val web = b.until { offscreen() }
    val client = shadowOf(web).webViewClient
    // goes is true when the client lets the WebView follow the link.
    fun goes(u: String) = !client.shouldOverrideUrlLoading(web, mockk<WebResourceRequest> { every { url } returns Uri.parse(u) })
    assertEquals(listOf(true, true, false, false), listOf("https://www.reports.example/a", "https://reports.example/b?c",
      "http://reports.example/results", "https://other.example/results").map(::goes))
    // A page that finishes on another path, here login, is not printed, and the call fails between
    // 5 and 30 s later.
    client.onPageFinished(web, "https://reports.example/login")
    idle(5_000); assertFalse(call.done)
    idle(25_000); assertEquals(Rejection("print_failed", "This page could not be printed."), b.await(call))
  }

  @Test fun clear() {
    val b = Bridge()
    // started() takes the chooser, so the next one returns the viewer.
    assertNull(b.call("VelneRixReports.exportFile", "data:image/png;base64," + b64(png))); b.started() // the chooser
    val preview = b.preview(); b.started()
    val print = b.start("VelneRixReports.printPage", results); b.until { offscreen() }
    val dirs = listOf("VelneRixExports", "VelneRixPrivateReports").map { File(app.cacheDir, it) }
    // Exports and downloaded reports both leave files in their cache folders.
    assertTrue(dirs.all { d -> d.walk().any { it.isFile } })
    // clear cancels the open preview and print, each with its own message, and deletes both
    // folders.
    assertNull(b.call("VelneRixReports.clear"))
    assertEquals(Rejection("cancelled", "Report viewing was closed."), b.await(preview))
    assertEquals(Rejection("cancelled", "Printing was closed."), b.await(print))
    assertFalse(dirs.any { it.exists() })
  }
}
