/*
 * Holds a heart-rate threshold with its sound, and builds announcement text for a rate.
 */
package ca.velnerix.workout

data class HeartRateAlertRule(
    val bpm: Int,
    val sound: String,
) {
    companion object {
        fun announcement(bpm: Int): String? {
            // Rates outside 40 to 240 inclusive, such as 250, get no announcement.
            if (bpm !in 40..240) return null
            return "$bpm heart rate reached."
        }
    }
}
