/*
 * A saved recording's id, name and length, also offered as a string-keyed map.
 */
package ca.velnerix.workout

data class RecordedSound(
    val id: String,
    val name: String,
    val durationMs: Int
) {
    val dictionary: Map<String, Any>
        get() = mapOf("id" to id, "name" to name, "durationMs" to durationMs)
}
