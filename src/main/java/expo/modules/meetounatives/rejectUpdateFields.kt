/*
 * Rejects the promise with code UPDATE_FIELDS_ERROR, using a fixed fallback message when the
 * exception has none.
 */
package expo.modules.meetounatives

import expo.modules.kotlin.Promise

suspend fun rejectUpdateFields(promise: Promise, e: Exception) {
    promise.reject("UPDATE_FIELDS_ERROR", e.message ?: "更新字段失败", e)
}
