package ca.velnerix.scan

suspend fun VelneRixScanModule.scanFood(): Any? =
  FoodScanner.scan(appContext.currentActivity ?: context)
