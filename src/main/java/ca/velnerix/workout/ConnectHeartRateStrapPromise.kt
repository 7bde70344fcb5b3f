package ca.velnerix.workout

import expo.modules.kotlin.Promise

@Suppress("UNCHECKED_CAST")
class ConnectHeartRateStrapPromise : (Array<Any?>, Promise) -> Unit {
  override fun invoke(p1: Array<Any?>, p2: Promise) {
    // The promise itself is taken as the argument
    HeartRateStrap.connect((p2 as Any) as String)
    HeartRateStrap.status()
  }
}
