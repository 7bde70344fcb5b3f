/*
 * Tests RecordedSoundLibrary, a shared object initialised with the app. Its private root holds one
 * folder per owner, named by the SHA-256 hex of the owner id, each with a library.json index and
 * one .m4a per sound. save trims the name, caps the duration and stores audio under the id without
 * its custom: prefix. list skips damaged index entries, and a failed index write leaves remove
 * with nothing dropped.
 */
package ca.velnerix.workout

import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecordedSoundLibraryTest {
  private val lib = RecordedSoundLibrary.apply { init(RuntimeEnvironment.getApplication()) }
  private val root = lib.javaClass.getDeclaredField("root").apply { isAccessible = true }.get(lib) as File
  private val draft = File.createTempFile("drf", ".m4a").apply { writeBytes(ByteArray(9)) }
  private fun fails(msg: String, f: () -> Any) = assertEquals(msg, assertThrows(CodedException::class.java) { f() }.message)
  private fun dir(owner: String) =
    File(root, MessageDigest.getInstance("SHA-256").digest(owner.toByteArray()).joinToString("") { "%02x".format(it) })

  @Test fun foldersIdsNamesAndDurations() {
    val s = lib.save("lib-a", " Bell ", 10_100, draft)
    // 10 100 ms is kept as 10 000. Below, 10 101 is refused, as is 299, while 300 passes.
    assertEquals(RecordedSound(s.id, "Bell", 10_000), s)
    assertTrue(File(dir("lib-a"), s.id.drop(7) + ".m4a").exists())
    assertEquals(listOf(true, false, false), listOf(s.id, s.id.uppercase(), s.id.drop(7)).map(lib::validID))
    // An owner id of 321 characters is refused.
    fails("Wait for your account to load.") { lib.list("x".repeat(321)) }
    // Forty emoji fit the 40-character name limit, though each is two UTF-16 units.
    lib.save("lib-a", "😀".repeat(40), 300, draft)
    listOf("a".repeat(41), " ").forEach { fails("Give your sound a name of up to 40 characters.") { lib.save("lib-a", it, 300, draft) } }
    listOf(299, 10_101).forEach { fails("Record between a moment and 10 seconds.") { lib.save("lib-a", "a", it, draft) } }
  }

  @Test fun damagedEntriesAreSkipped() {
    val index = File(dir("lib-b").apply { mkdirs() }, "library.json")
    val id = "custom:${UUID.randomUUID()}"
    // Only the first object is kept. Skipped are a non-object, an entry with a malformed id and no
    // duration, and a repeat of the id with an empty name.
    index.writeText("""[1,{"id":"$id","name":"Ok","durationMs":900},{"id":"custom:x","name":"Bad"},{"id":"$id","name":""}]""")
    assertEquals(listOf(RecordedSound(id, "Ok", 900)), lib.list("lib-b"))
    index.writeText("{")
    fails("Your saved sounds could not be read.") { lib.list("lib-b") }
  }

  @Test fun indexIsWrittenBeforeTheFileIsDropped() {
    val s = lib.save("lib-c", "Gone", 500, draft)
    val file = lib.audioFile("lib-c", s.id)
    // A folder where the temporary index goes makes the index write fail, so remove throws and
    // keeps both the entry and the audio file.
    File(dir("lib-c"), "library.json.tmp").mkdir()
    assertThrows(Exception::class.java) { lib.remove("lib-c", s.id) }
    assertEquals(listOf(s), lib.list("lib-c"))
    assertTrue(file.exists())
  }
}
