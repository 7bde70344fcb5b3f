package ca.velnerix.scan

import java.io.Serializable

/**
 * Serializable holder of the URI string the camera app writes its photo to.
 */
data class LabelPhoto(
  val uri: String
) : Serializable
