package ca.velnerix.scan

// ── AsyncFunction: scanFood() ────────────────────────────────────────────────

  suspend fun VelneRixScanModule.scanFood(): Any? =
    FoodScanner.scan(appContext.currentActivity ?: context)
