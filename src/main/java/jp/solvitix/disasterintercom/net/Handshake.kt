/*
 * Exchanges Hello frames over a Link: ours is sent first, then exactly one frame is read. A daemon
 * Timer closes the link after timeoutMs unless done is set, so a stuck read throws and ends in the
 * catch.
 */
package jp.solvitix.disasterintercom.net

import java.util.Timer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.timerTask

/**
 * Handshake: Hello を送り合ってセッションを確立する。相手の Hello を読めなければ
 * リンクを閉じて null を返す。
 *
 * タイムアウト: timeoutMs 以内に終わらなければ link.close() で読み込みを打ち切る。
 */
object Handshake {

    // 成功時はセッション、失敗時は null
    fun perform(link: Link, me: Hello, timeoutMs: Long = 10_000): Session? {
        val done = AtomicBoolean(false)
        val t = Timer(true).apply { schedule(timerTask { if (!done.get()) link.close() }, timeoutMs) }
        try {
            link.send(Protocol.HELLO, me.toBytes())
            val f = link.read()
            // Any frame type other than HELLO, or a payload that fails to parse, yields null and
            // closes the link.
            val peer = if (f.type == Protocol.HELLO) Hello.parse(f.payload) else null
            if (peer == null) {
                link.close()
                return null
            }
            return Session(link, peer)
        } catch (_: Exception) {
            link.close()
            return null
        } finally {
            // Setting done before cancel keeps a timer firing at this moment from closing a link
            // just returned in a Session.
            done.set(true)
            t.cancel()
        }
    }
}
