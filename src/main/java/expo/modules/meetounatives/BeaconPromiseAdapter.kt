package expo.modules.meetounatives

import expo.modules.kotlin.Promise

// Wraps an Expo promise so beacon code can settle it without depending on Expo types
fun Promise.asBeaconPromise(): BeaconPromise = object : BeaconPromise {
    // Settles the wrapped Expo promise directly, so it is not moved to another thread.
    override fun resolve(value: Any?) {
        this@asBeaconPromise.resolve(value)
    }
    override fun reject(code: String, message: String?, throwable: Throwable?) {
        // A null message becomes "unknown error", so the Expo reject always gets text.
        this@asBeaconPromise.reject(code, message ?: "unknown error", throwable)
    }
}
