/*
 * Checks that a base64 data URL from the caller holds a PNG image or an iCalendar file within size
 * limits, writes it to a fresh cache folder and hands it to other apps. Each call first clears
 * earlier exports. Calendar files try a view intent and fall back to the share chooser, while
 * images go straight to the chooser. The promise resolves once an activity starts, or is rejected
 * with a fixed message on any failed check or write.
 */
package ca.velnerix.workout

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.util.Base64
import expo.modules.kotlin.Promise
import java.io.File
import java.util.UUID

object ReportExports {
    // PNG file signature.
    private val png = byteArrayOf(0x89.toByte(), 80, 78, 71, 13, 10, 26, 10)

    private fun directory(context: Context) = File(context.cacheDir, "VelneRixExports")

    fun clear(context: Context) {
        directory(context).deleteRecursively()
    }

    fun open(presenter: Activity?, dataUrl: String, promise: Promise) {
        fun reject() = promise.reject("invalid_export", "This export could not open.", null)

        if (presenter == null) {
            reject()
            return
        }
        // Clearing happens before validation, so even a rejected call removes earlier exports.
        clear(presenter)
        val parts = dataUrl.split(",", limit = 2)
        // The 14 MiB cap bounds decoding, and limit = 2 keeps any later commas inside the payload.
        if (dataUrl.length > 14 * 1_024 * 1_024 || parts.size != 2) {
            reject()
            return
        }
        val bytes = try {
            Base64.decode(parts[1], Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            reject()
            return
        }
        // Lowercasing lets a header such as "Data:Image/PNG;Base64" match.
        val header = parts[0].lowercase()
        // An image must decode to at most 10 MiB and begin with the 8-byte signature.
        val isPNG = header == "data:image/png;base64" &&
            bytes.size <= 10 * 1_024 * 1_024 &&
            bytes.size >= png.size &&
            bytes.copyOfRange(0, png.size).contentEquals(png)
        // A calendar must be at most 256 KiB and start with BEGIN:VCALENDAR.
        val isICS = header in setOf("data:text/calendar;base64", "data:text/calendar;charset=utf-8;base64") &&
            bytes.size <= 256 * 1_024 &&
            String(bytes).startsWith("BEGIN:VCALENDAR")
        if (!isPNG && !isICS) {
            reject()
            return
        }
        try {
            val root = directory(presenter)
            // A random subfolder keeps the fixed file names from colliding.
            val folder = File(root, UUID.randomUUID().toString())
            folder.mkdirs()
            val file = File(folder, if (isPNG) "VelneRix results.png" else "VelneRix appointment.ics")
            file.writeBytes(bytes)
            val uri = ReportFileProvider.uri(presenter, file)
            val type = if (isPNG) "image/png" else "text/calendar"
            // The ClipData together with the read flag passes the URI read grant to the receiving
            // app.
            val clip = ClipData.newRawUri(file.name, uri)
            val share = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            share.clipData = clip
            val chooser = Intent.createChooser(share, null)
            if (isICS) {
                val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                view.clipData = clip
                try {
                    presenter.startActivity(view)
                } catch (_: ActivityNotFoundException) {
                    presenter.startActivity(chooser)
                }
            } else {
                presenter.startActivity(chooser)
            }
            promise.resolve(null)
        } catch (_: Exception) {
            // Any failure after validation removes whatever was written.
            clear(presenter)
            promise.reject("export_failed", "This export could not open.", null)
        }
    }
}
