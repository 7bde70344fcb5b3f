package ca.velnerix.scan

// ── AsyncFunction: scanLabel() ───────────────────────────────────────────────

  suspend fun VelneRixScanModule.scanLabel(): Any? =
    LabelScanner.scan(context, camera, appContext.permissions)
