package ca.velnerix.scan

import android.content.Context
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Barcode scanning via Google's bundled code scanner (`GmsBarcodeScanning`).
 * Restricted to retail formats: EAN-13/EAN-8, UPC-A/UPC-E and ITF.
 *
 * Returns `{barcode}` with the scanned digits, or `{cancelled: true}`.
 * Throws [LabelScanException] if the scanner fails to open.
 */
object FoodScanner {
    /**
     * Switches to the main thread before starting the scanner. Task listeners added without an
     * executor also run there.
     */
    suspend fun scan(context: Context): Map<String, Any?> = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            val options = GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_EAN_13,
                    Barcode.FORMAT_EAN_8,
                    Barcode.FORMAT_UPC_A,
                    Barcode.FORMAT_UPC_E,
                    Barcode.FORMAT_ITF,
                )
                .enableAutoZoom()
                .build()

            val client = GmsBarcodeScanning.getClient(context, options)
            client.startScan()
                .addOnSuccessListener { barcode ->
                    // Keep only the digits. UPC-A scans as a 12-digit string;
                    // its EAN-13 form is the one with a leading 0.
                    var code = (barcode.rawValue ?: "").filter { it.isDigit() }
                    // Example: UPC-A "036000291452" becomes "0036000291452", the same 13-digit
                    // form an EAN-13 scan gives.
                    if (barcode.format == Barcode.FORMAT_UPC_A && code.length == 12) {
                        code = "0$code"
                    }
                    // Only the first outcome resumes the coroutine. Once the caller has cancelled,
                    // later callbacks are dropped.
                    if (cont.isActive) {
                        // 8..14 spans EAN-8 up to ITF-14. An empty or out-of-range result is
                        // reported as cancelled rather than as an error.
                        cont.resume(if (code.length in 8..14) mapOf("barcode" to code) else mapOf("cancelled" to true))
                    }
                }
                .addOnCanceledListener {
                    if (cont.isActive) cont.resume(mapOf("cancelled" to true))
                }
                .addOnFailureListener { e ->
                    if (cont.isActive) cont.resumeWithException(
                        LabelScanException(
                            "E_CAMERA",
                            ScanText.t("The barcode scanner couldn\u2019t open. Please try again."),
                        ),
                    )
                }
        }
    }
}
