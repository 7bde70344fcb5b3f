package ca.velnerix.scan

suspend fun VelneRixScanModule.pickMealPhoto(camera: Boolean): Any? =
  MealPhotoPicker.pick(context, camera, this.camera, library, appContext.permissions)
