/*
 * Looks up UI strings in a shared, volatile catalog keyed by English text. Missing or empty
 * translations return the English.
 */
package ca.velnerix.scan

/**
 * English → UI-language strings for the native views. Untranslated keys fall back to the
 * English key.
 */
object ScanText {
    @Volatile
    var catalog: Map<String, String> = emptyMap()

    /** Translate an English source string, falling back to the English itself. */
    fun t(english: String): String = catalog[english]?.takeIf { it.isNotEmpty() } ?: english
}
