// Stands in for Expo's module runtime (expo-modules-core): UseCSSProps, which adds CSS style props handled by
// React Native's renderer; no renderer runs here, so it adds nothing.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinition

fun ViewDefinition<*>.UseCSSProps() {}
