package ca.velnerix.scan

suspend fun VelneRixScanModule.scanLabel(): Any? =
  LabelScanner.scan(context, camera, appContext.permissions)
