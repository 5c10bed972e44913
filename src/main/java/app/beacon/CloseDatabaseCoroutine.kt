/*
 * Gives the close action a suspend entry point; it runs in the caller's coroutine context without
 * switching threads.
 */
package app.beacon

/**
 * 关闭数据库操作类（协程版本）
 */
class CloseDatabaseCoroutine(
    private val action: CloseDatabaseAction
) {
    suspend operator fun invoke() = action()
}
