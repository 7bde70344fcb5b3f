/*
 * Calls HeartRateStrap.connect with args[0] as a String, then returns HeartRateStrap.status(),
 * which is read only after connect has run.
 */
package ca.velnerix.workout

class ConnectHeartRateStrapArgs : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    HeartRateStrap.connect(args[0] as String)
    return HeartRateStrap.status()
  }
}
