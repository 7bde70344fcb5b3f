/*
 * Lists RecordedSoundLibrary entries for args[0] as a String and maps each one to its dictionary,
 * so an empty listing returns an empty list.
 */
package ca.velnerix.workout

class ListRecordedSoundsArgs : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    return RecordedSoundLibrary.list(args[0] as String).map { it.dictionary }
  }
}
