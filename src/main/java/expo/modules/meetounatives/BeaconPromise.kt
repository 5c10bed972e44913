/*
 * Callback contract: resolve with a value, or reject with code, message and cause.
 */
package expo.modules.meetounatives

interface BeaconPromise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}
