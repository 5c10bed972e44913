package expo.modules.meetounatives

import expo.modules.kotlin.Promise

/**
 * 原生 bridging 辅助：无数据返回的操作，成功时传 true。
 */
suspend fun resolveTrue(promise: Promise) {
    // No suspension point; resolves on the caller's current thread.
    promise.resolve(true)
}
