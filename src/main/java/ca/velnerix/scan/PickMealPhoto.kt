package ca.velnerix.scan

// ── AsyncFunction: pickMealPhoto(allowLibrary) ───────────────────────────────

  suspend fun VelneRixScanModule.pickMealPhoto(allowLibrary: Boolean): Any? =
    MealPhotoPicker.pick(context, allowLibrary, camera, library, appContext.permissions)
