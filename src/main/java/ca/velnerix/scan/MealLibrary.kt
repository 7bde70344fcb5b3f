/*
 * A serializable holder for a single limit that defaults to 4.
 */
package ca.velnerix.scan

import java.io.Serializable

data class MealLibrary(
  val limit: Int = 4
) : Serializable
