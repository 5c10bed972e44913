// Stand-in for Expo's module runtime (expo-modules-core): the promise a JS async call gets.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun resolve() = resolve(null)

  fun reject(code: String, message: String?, cause: Throwable?)
}
