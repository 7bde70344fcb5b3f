package ca.velnerix.workout

@Suppress("UNCHECKED_CAST")
class ConnectHeartRateStrapArgs : (Array<Any?>) -> Any? {
  override fun invoke(p1: Array<Any?>): Any? {
    // Connect runs first, so status is read only after connect returns.
    HeartRateStrap.connect(p1[0] as String)
    return HeartRateStrap.status()
  }
}
