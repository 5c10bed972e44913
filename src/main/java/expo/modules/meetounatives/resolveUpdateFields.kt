/*
 * Resolves the promise with the given success flag, unchanged.
 */
package expo.modules.meetounatives

import expo.modules.kotlin.Promise

suspend fun resolveUpdateFields(promise: Promise, success: Boolean) {
    promise.resolve(success)
}
