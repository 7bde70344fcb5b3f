/*
 * Validates zipped scan archives and stores them per user, with one folder per scan ID holding
 * only the glTF model and its JSON info. Every entry point resolves the user's folder first, so a
 * blank owner fails before any file work. Import and importClaimed share the same validation; the
 * claimed path first downloads to a temp file. Listing, removing and loading then address scans by
 * the same uppercased ID, and failures surface as ScanFileException codes, mostly ERR_NOT_A_SCAN.
 */
package ca.velnerix.scan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import java.util.Locale
import java.util.zip.ZipInputStream
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * The native file/zip layer for scans: it turns a chosen `.velnerix` into the on-disk
 * layout `files/scans/<owner>/<UUID>/{model.glb,scan.json}`, and back.
 */
object ScanFiles {
    /**
     * 256 MiB, or 268,435,456 bytes, caps both any single read and the sum of all zip entries.
     */
    private const val MAX_BYTES = 256 * 1024 * 1024
    private const val MAX_INFO_BYTES = 1024 * 1024
    private val allowed = setOf("scan.json", "model.usdz", "model.glb")
    /**
     * Accepts only the 8-4-4-4-12 hex UUID shape, so an ID can never carry slashes or dots into a
     * file name.
     */
    private val scanId =
        Regex("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$")

    private fun notAScan() = ScanFileException(
        "ERR_NOT_A_SCAN", "This file isn't a VelneRix scan, or it's damaged."
    )

    /** Keep each user's scans apart; no signed-in user means nowhere to keep them. */
    private fun folder(context: Context, owner: String): File {
        // For example, " Owner 7 " becomes "owner_7". Any character outside a-z, 0-9, @, dot,
        // underscore and hyphen turns into an underscore, and the result is cut to 120 characters.
        val name = owner.trim().lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9@._-]"), "_").take(120)
        if (name.isEmpty()) throw ScanFileException("ERR_SIGNED_OUT", "Sign in to keep scans.")
        return File(File(context.filesDir, "scans"), name)
    }

    /** Keep read access to a picked file (a persistable grant where offered); its URI string. */
    fun keep(context: Context, uri: Uri): String {
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return uri.toString()
    }

    /** Validate and store one `.velnerix`. */
    fun import(context: Context, source: Uri, owner: String): Map<String, Any> {
        val raw = context.contentResolver.openInputStream(source)?.use { it.capped() }
            ?: throw notAScan()
        val entries = unzip(raw)
        val infoBytes = entries["scan.json"] ?: throw notAScan()
        if (infoBytes.size > MAX_INFO_BYTES) throw notAScan()
        val info = try {
            JSONObject(String(infoBytes, Charsets.UTF_8))
        } catch (e: Exception) {
            throw notAScan()
        }
        // A usdz model must be present even though only the glb is stored.
        if (info.optString("format") != "velnerix-scan" || entries["model.usdz"] == null) {
            throw notAScan()
        }
        // A missing version counts as 1, so only versions 2 and above are refused.
        if (info.optInt("version", 1) > 1) {
            throw ScanFileException(
                "ERR_NEWER_APP", "This scan needs a newer version of VelneRix."
            )
        }
        val glb = entries["model.glb"] ?: throw ScanFileException(
            "ERR_NO_ANDROID_MODEL",
            "This scan was sent from an older version of the VelneRix iPhone app."
        )
        // The model must start with the glTF magic.
        if (glb.size < 12 || String(glb, 0, 4, Charsets.US_ASCII) != "glTF") throw notAScan()

        val id = info.optString("scanID").also { if (!scanId.matches(it)) throw notAScan() }
        val directory = File(folder(context, owner), id.uppercase(Locale.ROOT))
        // This is checked before writing, so re-importing an ID reports existing as true and
        // overwrites the stored files.
        val existing = File(directory, "scan.json").exists()
        directory.mkdirs()
        // The model is written first. If scan.json never lands, list skips the folder and a later
        // import still reports existing as false.
        write(File(directory, "model.glb"), glb)
        write(File(directory, "scan.json"), infoBytes)
        return describe(directory) + ("existing" to existing)
    }

    /**
     * Download one claimed scan over HTTPS from the fixed host, then validate and store it
     * like any other file.
     */
    fun importClaimed(
        context: Context, url: String, token: String, owner: String
    ): Map<String, Any> {
        val parsed = URL(url)
        // Any URL outside the expected scheme, host and path prefix is rejected before a
        // connection opens or the token is attached.
        if (parsed.protocol != "https" || parsed.host != "www.scans.example" ||
            !parsed.path.startsWith("/wp-json/scan-store/v1/client/claims/")
        ) throw notAScan()
        val connection = parsed.openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so the token only goes to the checked URL.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.connectTimeout = 20_000
            connection.readTimeout = 120_000
            // Reading the code sends the request. Any status but 200, including an unfollowed
            // redirect, gives ERR_CLAIM_DOWNLOAD.
            if (connection.responseCode != 200) {
                throw ScanFileException(
                    "ERR_CLAIM_DOWNLOAD", "The scan couldn't be downloaded. Please try again."
                )
            }
            val temp = File(context.cacheDir, "claimed-${System.nanoTime()}.velnerix")
            try {
                connection.inputStream.use { input ->
                    temp.outputStream().use { output -> output.write(input.capped()) }
                }
                // Importing from the temp file reruns the size cap and every archive check. The
                // finally deletes the temp file whether the import succeeds or throws.
                return import(context, Uri.fromFile(temp), owner)
            } finally {
                temp.delete()
            }
        } finally {
            connection.disconnect()
        }
    }

    fun list(context: Context, owner: String): List<Map<String, Any>> {
        // A user folder that doesn't exist yet lists as null, which gives an empty result.
        return (folder(context, owner).listFiles() ?: emptyArray())
            .filter {
                it.isDirectory &&
                    File(it, "scan.json").isFile &&
                    File(it, "model.glb").isFile
            }
            .map { describe(it) }
            .sortedByDescending { JSONObject(it["info"] as String).optString("createdAt") }
    }

    fun remove(context: Context, owner: String, id: String) {
        // An ID that isn't a UUID is ignored silently rather than reported.
        if (!scanId.matches(id)) return
        File(folder(context, owner), id.uppercase(Locale.ROOT)).deleteRecursively()
    }

    /** The stored model bytes, base64-encoded. */
    fun model(context: Context, owner: String, id: String): String {
        if (!scanId.matches(id)) throw notAScan()
        val glb = File(File(folder(context, owner), id.uppercase(Locale.ROOT)), "model.glb")
        if (!glb.isFile) throw notAScan()
        return Base64.encodeToString(glb.readBytes(), Base64.NO_WRAP)
    }

    private fun describe(directory: File) = mapOf<String, Any>(
        "id" to directory.name,
        "info" to File(directory, "scan.json").readText(),
        "bytes" to File(directory, "model.glb").length().toDouble()
    )

    /** Write via a sibling then rename, so a crash can't leave a half-written model. */
    private fun write(target: File, bytes: ByteArray) {
        val temp = File(target.parentFile, "${target.name}.pending")
        temp.writeBytes(bytes)
        // If the rename fails, the old target is deleted and the rename is tried once more. A
        // second failure surfaces as ERR_NOT_A_SCAN.
        if (!temp.renameTo(target)) {
            target.delete()
            if (!temp.renameTo(target)) throw notAScan()
        }
    }

    private fun InputStream.capped(): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            // The check runs after each chunk, so a read can pass MAX_BYTES by at most one 64 KiB
            // buffer before it throws.
            if (output.size() > MAX_BYTES) throw notAScan()
        }
        return output.toByteArray()
    }

    private fun unzip(bytes: ByteArray): Map<String, ByteArray> {
        val result = linkedMapOf<String, ByteArray>()
        // The total is a Long, so summing many capped entries can't overflow an Int.
        var total = 0L
        try {
            ZipInputStream(bytes.inputStream()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // A directory, an unknown name or a repeated name rejects the whole archive.
                    if (entry.isDirectory || entry.name !in allowed ||
                        result.containsKey(entry.name)
                    ) throw notAScan()
                    val data = zip.capped()
                    total += data.size
                    if (total > MAX_BYTES) throw notAScan()
                    result[entry.name] = data
                }
            }
        } catch (e: ScanFileException) {
            // Size and entry errors pass through unchanged. Any other failure, such as a corrupt
            // zip, becomes ERR_NOT_A_SCAN.
            throw e
        } catch (e: Exception) {
            throw notAScan()
        }
        // An archive with no entries is rejected.
        if (result.isEmpty()) throw notAScan()
        return result
    }
}
