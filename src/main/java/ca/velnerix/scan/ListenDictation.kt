package ca.velnerix.scan

// ── AsyncFunction: listenDictation(langs) ────────────────────────────────────

  suspend fun VelneRixScanModule.listenDictation(langs: String): Any? =
    Dictation.listen(context, speech, langs)
