/*
 * Wraps a promise so that each outcome also sets the module's advertising flag before the result
 * is forwarded.
 */
package expo.modules.meetounatives

import expo.modules.kotlin.Promise

/** 记录广播状态并把结果转交给 promise */
class AdvertisingBeaconPromise(
  private val module: ExpoMeetouNativesModule,
  private val promise: Promise
) : BeaconPromise {
  override fun resolve(result: Any?) {
    module.isAdvertisingBeaconActive = true
    promise.resolve(result)
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    module.isAdvertisingBeaconActive = false
    // A null message is replaced with a fixed default.
    promise.reject(code, message ?: "unknown error", cause)
  }

}
