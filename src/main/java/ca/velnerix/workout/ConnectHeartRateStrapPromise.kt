package ca.velnerix.workout

import expo.modules.kotlin.Promise

class ConnectHeartRateStrapPromise : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // The argument comes from args; the promise is settled with the result.
    HeartRateStrap.connect(args[0] as String)
    promise.resolve(HeartRateStrap.status())
  }
}
