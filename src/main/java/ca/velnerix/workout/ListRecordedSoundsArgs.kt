package ca.velnerix.workout

@Suppress("UNCHECKED_CAST")
class ListRecordedSoundsArgs : (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? {
    // Each listed item becomes its dictionary, and an empty list maps to an empty list.
    return RecordedSoundLibrary.list(p1[0] as String).map { it.dictionary }
  }
}
