/*
 * Decides which heart rate alert fires for a new sample. configure sets up to five rules, ordered
 * by bpm, all armed. A rule fires when the heart rate reaches its bpm while armed, then disarms.
 * It re-arms once the rate falls more than 5 below that bpm. Each bpm also has a 30-unit cooldown.
 */
package ca.velnerix.workout

internal class HeartRateAlertEngine {
    var rules: List<HeartRateAlertRule> = emptyList()
        private set
    private val armed = mutableSetOf<Int>()
    private val lastTriggered = mutableMapOf<Int, Double>()
    private var lastSample: Double = 0.0

    fun configure(rules: List<HeartRateAlertRule>) {
        this.rules = rules.take(5).sortedBy(HeartRateAlertRule::bpm)
        armed.clear()
        armed += this.rules.map(HeartRateAlertRule::bpm)
        lastTriggered.clear()
        lastSample = 0.0
    }

    fun evaluate(
        bpm: Double,
        sampledAt: Double,
        now: Double,
        recording: Boolean,
    ): HeartRateAlertRule? {
        // Samples are rejected when not recording, when the rate is not a positive number, when
        // they are not newer than the last sample, when they lie in the future, or when they are
        // more than 15 behind now.
        if (!recording || !bpm.isFinite() || bpm <= 0 || sampledAt <= lastSample || sampledAt > now || now - sampledAt > 15) return null
        lastSample = sampledAt
        var triggered: HeartRateAlertRule? = null
        for (rule in rules) {
            if (bpm < rule.bpm - 5) armed += rule.bpm
            if (bpm < rule.bpm || rule.bpm !in armed) continue
            armed -= rule.bpm
            // Rules run in ascending order, so when several fire the highest one wins. With rules
            // 120 and 150, a rate of 155 disarms both and returns 150.
            if (now - (lastTriggered[rule.bpm] ?: Double.NEGATIVE_INFINITY) >= 30) {
                lastTriggered[rule.bpm] = now
                triggered = rule
            }
        }
        return triggered
    }
}
