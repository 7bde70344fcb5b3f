package ca.velnerix.scan

suspend fun VelneRixScanModule.listenDictation(locale: String): Any? =
  Dictation.listen(context, speech, locale)
