/*
 * Provides one single-thread dispatcher, with its thread named BeaconDbWorker, so that blocks
 * passed through withDbContext run one at a time on the same thread.
 */
package app.beacon

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher

/**
 * 单数据库工作线程调度器
 * 所有原生层数据库访问都应通过该调度器串行执行
 */
internal object DbWorker {
    val dispatcher: ExecutorCoroutineDispatcher = Executors
        .newSingleThreadExecutor { runnable ->
            Thread(runnable, "BeaconDbWorker")
        }
        .asCoroutineDispatcher()

    /**
     * Suspends the caller until block finishes on the worker thread, then returns its result; an
     * exception thrown by block reaches the caller.
     */
    suspend fun <T> withDbContext(block: () -> T): T {
        return withContext(dispatcher) { block() }
    }
}
