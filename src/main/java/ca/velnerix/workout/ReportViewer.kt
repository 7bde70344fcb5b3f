/*
 * Downloads one PDF report over HTTPS on a worker thread, saves it in a cache folder named for the
 * operation, and hands it to a viewer activity while one pending promise waits. Shared singleton
 * state ties the calls together: open clears earlier state, and the worker posts back to the main
 * thread, which checks the generation before launching ReportViewerActivity. That activity calls
 * attach with the operation extra to get the file, then closed to resolve the promise and delete
 * the cache, while clear cancels everything.
 */
package ca.velnerix.workout

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

internal object ReportViewer {
    /**
     * 50 MiB, or 52,428,800 bytes; checked against the declared length and again while copying.
     */
    private const val MAX_BYTES = 50L * 1024L * 1024L
    private val main = Handler(Looper.getMainLooper())
    /**
     * The id must be a positive integer with no leading zero: .../reports/vo2/12 matches,
     * .../reports/vo2/012 does not.
     */
    private val path = Regex("^/wp-json/velnerix/v1/client/reports/(dexa|vo2)/[1-9][0-9]*$")

    /**
     * Volatile because the worker thread writes it while clear reads it on another thread.
     */
    @Volatile private var connection: HttpURLConnection? = null
    private var viewer: WeakReference<Activity>? = null
    private var promise: Promise? = null
    /**
     * Each clear replaces this token, so a download or activity holding an older value is ignored.
     */
    private var generation = UUID.randomUUID().toString()
    var file: File? = null
        private set

    private fun directory(context: Context) = File(context.cacheDir, "VelneRixPrivateReports")

    fun clear(context: Context) {
        generation = UUID.randomUUID().toString()
        // Disconnect runs on its own thread so the caller does not wait on network teardown.
        connection?.let { Thread { runCatching { it.disconnect() } }.start() }
        connection = null; viewer?.get()?.finish(); viewer = null
        promise?.reject("cancelled", "Report viewing was closed.", null); promise = null
        file = null; directory(context).deleteRecursively()
    }

    fun open(context: Context?, presenter: Activity?, address: String, token: String, promise: Promise) {
        context?.let { clear(it) }
        val uri = Uri.parse(address)
        // Port -1 means none was given in the address.
        if (context == null || presenter == null || uri.scheme != "https" || (uri.host !in setOf("clinic.example", "www.clinic.example")) || uri.userInfo != null || (uri.port != -1 && uri.port != 443) || uri.query != null || uri.fragment != null || !path.matches(uri.path.orEmpty()) || token.isEmpty()) return promise.reject("unavailable", "This report could not be opened.", null)
        this.promise = promise
        val operation = generation
        val app = context.applicationContext
        Thread {
            var answer: File? = null; var status = 0; var message = "The report could not be downloaded. Please try again."
            var opened: HttpURLConnection? = null
            try {
                opened = (URL(address).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false; useCaches = false; connectTimeout = 45_000; readTimeout = 45_000
                    setRequestProperty("Authorization", "Bearer $token"); setRequestProperty("Accept", "application/pdf"); setRequestProperty("Cache-Control", "no-store")
                }
                // Stored so clear can abort it; responseCode sends the request and waits for the
                // headers.
                connection = opened; status = opened.responseCode
                if (status == 401) message = "Your session expired. Please sign in again."
                // For example "Application/PDF; charset=x" becomes "application/pdf".
                val kind = opened.contentType?.substringBefore(';')?.trim()?.lowercase()
                if (status == 200 && kind == "application/pdf") {
                    message = "This PDF could not be opened. Please try again."
                    // A length of -1 means unknown and passes here, so the copy loop below also
                    // enforces the cap.
                    if (opened.contentLengthLong > MAX_BYTES) throw IOException("Report too large")
                    val target = File(directory(app), operation); target.mkdirs()
                    val pdf = File(target, "VelneRix report.pdf")
                    opened.inputStream.use { input -> pdf.outputStream().use { output ->
                        val buffer = ByteArray(65536); var total = 0L; while (true) { val count = input.read(buffer); if (count < 0) break; total += count; if (total > MAX_BYTES) throw IOException("Report too large"); output.write(buffer, 0, count) }
                    }}
                    // Only accept a download that starts with the PDF signature
                    val header = ByteArray(5)
                    if (pdf.length() < 5 || pdf.inputStream().use { it.read(header) } != 5 || header.toString(Charsets.US_ASCII) != "%PDF-") throw IOException("Not a PDF")
                    answer = pdf
                }
            } catch (error: Exception) {
                // Any failure leaves answer null, so the main thread rejects with the message set
                // so far.
                answer = null
            } finally {
                opened?.runCatching { disconnect() }
            }
            main.post {
                // A later open or clear has superseded this download
                if (generation != operation) { File(directory(app), operation).deleteRecursively(); return@post }
                connection = null
                // Removes partial files and rejects, using "unauthorized" only for HTTP 401.
                val pdf = answer ?: return@post run { File(directory(app), operation).deleteRecursively(); this.promise?.reject(if (status == 401) "unauthorized" else "report_failed", message, null); this.promise = null }
                file = pdf
                try { presenter.startActivity(Intent(presenter, ReportViewerActivity::class.java).putExtra("ca.velnerix.workout.report_operation", operation)) } catch (error: Exception) { file = null; File(directory(app), operation).deleteRecursively(); this.promise?.reject("report_failed", "This PDF could not be opened. Please try again.", null); this.promise = null }
            }
        }.start()
    }

    /**
     * Returns the file only for the current generation and an existing file; only then is this
     * activity recorded as the viewer.
     */
    fun attach(activity: Activity, operation: String?): File? { return (file?.takeIf { operation == generation && it.exists() } ?: return null).also { viewer = WeakReference(activity) } }

    fun closed(activity: Activity) {
        // A close from any other activity, such as a stale instance, changes nothing.
        if (viewer?.get() != activity) return
        viewer = null; promise?.resolve(null); promise = null; file = null
        directory(activity.applicationContext).deleteRecursively()
    }
}
