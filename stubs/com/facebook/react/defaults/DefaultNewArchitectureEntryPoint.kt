// Stands in for React Native's DefaultNewArchitectureEntryPoint: whether Fabric, the new renderer, is on.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled = true
}
