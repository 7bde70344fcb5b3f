// Stands in for Expo's module runtime (expo-modules-core): the promise a JavaScript call waits on.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
