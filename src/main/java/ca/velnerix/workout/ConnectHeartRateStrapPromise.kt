package ca.velnerix.workout

import expo.modules.kotlin.Promise

@Suppress("UNCHECKED_CAST")
class ConnectHeartRateStrapPromise : (Array<Any?>, Promise) -> Unit {
  override fun invoke(p1: Array<Any?>, p2: Promise) {
    // The argument comes from p1; the promise is settled with the result.
    HeartRateStrap.connect(p1[0] as String)
    p2.resolve(HeartRateStrap.status())
  }
}
