package expo.modules.meetounatives

/**
 * Completion callback for an async result; resolve or reject.
 */
interface BeaconPromise {
    fun resolve(value: Any?)
    /**
     * A rejection always carries a non-null throwable.
     */
    fun reject(code: String, message: String, throwable: Throwable)
}
