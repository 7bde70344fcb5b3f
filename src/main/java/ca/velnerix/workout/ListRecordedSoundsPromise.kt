package ca.velnerix.workout

import expo.modules.kotlin.Promise

class ListRecordedSoundsPromise : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // The argument comes from args; the promise is settled with the result.
    promise.resolve(RecordedSoundLibrary.list(args[0] as String).map { it.dictionary })
  }
}
