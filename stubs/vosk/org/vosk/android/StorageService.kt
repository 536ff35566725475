// Stand-in for org.vosk.android.StorageService (vosk-android is served by no registry reachable here):
// a small working replacement written from its one caller, Transcriber.load(), and compiled with the app.
package org.vosk.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import org.vosk.Model

object StorageService {
    /**
     * Copies the asset folder [sourcePath] into the app's storage under [targetPath], builds a [Model]
     * from the copy off the main thread, and hands the model (or the IOException) to a callback on the
     * main thread.
     */
    fun unpack(
        ctx: Context,
        sourcePath: String,
        targetPath: String,
        onComplete: (Model) -> Unit,
        onError: (IOException) -> Unit,
    ) {
        val main = Handler(Looper.getMainLooper())
        thread(name = "vosk-unpack", isDaemon = true) {
            try {
                val dst = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, targetPath)
                if (!copyAssets(ctx, sourcePath, dst)) throw IOException("asset '$sourcePath' not found")
                val model = Model(File(dst, sourcePath).absolutePath)
                main.post { onComplete(model) }
            } catch (e: IOException) {
                main.post { onError(e) }
            }
        }
    }

    /** Copies an asset file or folder into [dir]; false when the asset does not exist. */
    private fun copyAssets(ctx: Context, path: String, dir: File): Boolean {
        val children = ctx.assets.list(path).orEmpty()
        val out = File(dir, path)
        if (children.isNotEmpty()) {
            out.mkdirs()
            children.forEach { copyAssets(ctx, "$path/$it", dir) }
            return true
        }
        val input = runCatching { ctx.assets.open(path) }.getOrNull() ?: return false
        out.parentFile?.mkdirs()
        input.use { i -> out.outputStream().use { i.copyTo(it) } }
        return true
    }
}
