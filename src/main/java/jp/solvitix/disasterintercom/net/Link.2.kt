package jp.solvitix.disasterintercom.net

import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.timerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [block] を IO スレッドで実行し、[timeoutMs] 経過しても終わっていなければ [onTimeout] を呼ぶ。
 * [block] 自体は中断しない。[block] の例外は null として返す。
 */
suspend fun <T> blockingWithTimeout(timeoutMs: Long, onTimeout: () -> Unit, block: () -> T?): T? =
    withContext(Dispatchers.IO) {
        val done = AtomicBoolean(false)
        val timer = Timer(true).apply {
            // The timer is a daemon, so it never keeps the process alive. The done check skips
            // onTimeout when the block finished just before the timer fired.
            schedule(timerTask { if (!done.get()) runCatching { onTimeout() } }, timeoutMs)
        }
        try {
            block()
        } catch (e: Exception) {
            null
        } finally {
            done.set(true)
            timer.cancel()
        }
    }
