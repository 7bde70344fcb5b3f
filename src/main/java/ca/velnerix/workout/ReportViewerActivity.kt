package ca.velnerix.workout

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * Shows the PDF that ReportViewer downloaded for the operation in its extra, page under page.
 * Finishing it tells ReportViewer, which settles the call and deletes the file.
 */
class ReportViewerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = ReportViewer.attach(this, intent.getStringExtra("ca.velnerix.workout.report_operation")) ?: return finish()
        val pages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        try {
            PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { pdf ->
                // Each page is drawn at the screen's width, keeping its proportions.
                val width = resources.displayMetrics.widthPixels
                for (index in 0 until pdf.pageCount) pdf.openPage(index).use { page ->
                    val bitmap = Bitmap.createBitmap(width, maxOf(1, width * page.height / page.width), Bitmap.Config.ARGB_8888)
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    pages.addView(ImageView(this).apply { setImageBitmap(bitmap); adjustViewBounds = true })
                }
            }
        } catch (_: Throwable) { return finish() }
        setContentView(ScrollView(this).apply { addView(pages) })
    }

    override fun onDestroy() {
        // A rotation recreates the activity; only a real close ends the viewing.
        if (isFinishing) ReportViewer.closed(this)
        super.onDestroy()
    }
}
