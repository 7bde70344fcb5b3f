/*
 * Starts the hike altimeter with a String argument and a second argument that may be any Number,
 * converted to Double, then returns Unit.
 */
package ca.velnerix.workout

internal class HikeAltimeterStartFunction : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    HikeAltimeter.start(
        args[0] as String,
        (args[1] as Number).toDouble(),
    )
    return Unit
  }
}
