package ca.velnerix.workout

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Shares the report exports in the cache; all path handling comes from FileProvider.
 */
class ReportFileProvider : FileProvider() {
    companion object {
        fun uri(context: Context, file: File): Uri =
            getUriForFile(context, "${context.packageName}.velnerix.reports.fileprovider", file)
    }
}
