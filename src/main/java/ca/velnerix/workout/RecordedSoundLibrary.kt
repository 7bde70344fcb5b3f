/*
 * Keeps user-recorded sounds on disk in one hashed folder per owner, each folder holding a
 * library.json index of id, name and duration plus one .m4a file per sound. init must run with a
 * Context first, or list, audioFile, save and remove all throw. save copies a draft file in and
 * then rewrites the index, remove rewrites the index and then deletes the audio, and audioFile
 * returns a file only if it is both indexed and present. Index writes go to a temporary file that
 * is then renamed over library.json.
 */
package ca.velnerix.workout

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object RecordedSoundLibrary {
    /**
     * Stays null until init, and init never replaces it once set.
     */
    private var root: File? = null
    /**
     * Ids are "custom:" plus a lowercase hyphenated UUID, the form save builds, so uppercase hex
     * is rejected.
     */
    private val pattern = Regex(
        "^custom:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\$"
    )

    fun init(context: Context) {
        if (root == null) {
            root = File(context.noBackupFilesDir, "WorkoutSounds")
        }
    }

    fun validID(id: String) = pattern.matches(id)

    // Each owner gets a folder named by the hex SHA-256 of the owner string.
    private fun directory(owner: String): File {
        if (owner.isEmpty() || owner.length > 320) throw soundError("Wait for your account to load.")
        val base = root ?: throw soundError("Sounds are unavailable. Reopen VelneRix and try again.")
        // The digest is 32 bytes, giving a 64-character folder name for any owner string.
        val digest = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray())
        val name = digest.joinToString("") { "%02x".format(it) }
        return File(base, name).also {
            if (!it.isDirectory && !it.mkdirs()) throw soundError("Your sounds could not be opened. Please try again.")
        }
    }

    fun list(owner: String): List<RecordedSound> {
        val index = File(directory(owner), "library.json")
        // A missing index means no sounds yet, not an error.
        if (!index.exists()) return emptyList()
        val array = try {
            JSONArray(index.readText())
        } catch (_: Exception) {
            throw soundError("Your saved sounds could not be read.")
        }
        // Bad entries are skipped rather than failing the whole list, and a missing durationMs
        // reads as 0.
        return (0 until array.length()).mapNotNull { position ->
            val entry = array.optJSONObject(position) ?: return@mapNotNull null
            val id = entry.optString("id")
            val name = entry.optString("name")
            if (!validID(id) || name.isEmpty()) return@mapNotNull null
            RecordedSound(id, name, entry.optInt("durationMs"))
        }
    }

    private fun write(sounds: List<RecordedSound>, owner: String) {
        val directory = directory(owner)
        val array = JSONArray()
        sounds.forEach {
            array.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name)
                    .put("durationMs", it.durationMs)
            )
        }
        // A failed writeText touches only the temporary file, leaving the current index as it was.
        val temporary = File(directory, "library.json.tmp")
        temporary.writeText(array.toString())
        if (!temporary.renameTo(File(directory, "library.json"))) {
            temporary.delete()
            throw soundError("Your sounds could not be saved. Please try again.")
        }
    }

    private fun path(owner: String, id: String): File {
        if (!validID(id)) throw soundError("Choose a saved recording.")
        // drop(7) strips the "custom:" prefix, so the file is named by the bare UUID.
        return File(directory(owner), "${id.drop(7)}.m4a")
    }

    fun audioFile(owner: String, id: String): File {
        // Checking the index first keeps unlisted leftover audio files from being returned.
        if (list(owner).none { it.id == id }) {
            throw soundError("This recording is no longer available. Choose another sound.")
        }
        return path(owner, id).takeIf { it.exists() }
            ?: throw soundError("This recording is missing. Record it again or choose another sound.")
    }

    fun save(owner: String, name: String, durationMs: Int, draft: File): RecordedSound {
        val trimmed = name.trim()
        // Counting code points lets a character outside the basic plane count once toward the 40
        // limit.
        if (trimmed.isEmpty() || trimmed.codePointCount(0, trimmed.length) > 40) {
            throw soundError("Give your sound a name of up to 40 characters.")
        }
        // Up to 10,100 ms is accepted, but the stored duration is clamped below, so 10,050 is
        // saved as 10,000.
        if (durationMs !in 300..10_100) throw soundError("Record between a moment and 10 seconds.")
        // Reading the index before copying means an unreadable index fails before any audio is
        // written.
        val sounds = list(owner).toMutableList()
        val sound = RecordedSound("custom:${UUID.randomUUID().toString().lowercase()}", trimmed, minOf(10_000, durationMs))
        val destination = path(owner, sound.id)
        try {
            draft.copyTo(destination, overwrite = false)
        } catch (_: Exception) {
            throw soundError("Your recording could not be saved. Please try again.")
        }
        try {
            sounds.add(sound)
            write(sounds, owner)
            return sound
        } catch (error: Exception) {
            destination.delete()
            throw error
        }
    }

    fun remove(owner: String, id: String) {
        // The id is validated before anything changes, and the index is rewritten before deletion,
        // so a failed write leaves the sound listed with its audio intact.
        val file = path(owner, id)
        write(list(owner).filterNot { it.id == id }, owner)
        file.delete()
    }
}
