/*
 * Hosts the Compose UI: the activity wraps Root in a theme that follows the system dark mode, and
 * Root starts the intercom service once permissions are settled. An active call always takes over
 * the display; otherwise a local Screen value chooses home, settings or contact editing, and the
 * back key returns to home. Ended-call results queued in Graph.call are shown through SaveDialogs
 * one at a time, always the first in the list, and each leaves only through finish, which hands it
 * to finishResult. Call messages are shown as toasts and then cleared.
 */
package jp.solvitix.disasterintercom.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import jp.solvitix.disasterintercom.Graph
import jp.solvitix.disasterintercom.Perms
import jp.solvitix.disasterintercom.call.CallResult
import jp.solvitix.disasterintercom.call.CallStatus
import jp.solvitix.disasterintercom.service.IntercomService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                // Surface sits inside AppTheme so colorScheme.background comes from
                // that theme, filling the whole window behind the app.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    Root()
                }
            }
        }
    }
}

/**
 * アプリのテーマ。端末のダークモード設定に合わせて配色を切り替える。
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Only primary and secondary are overridden; every other colour role keeps the Material 3
    // default for the chosen mode.
    val dark = isSystemInDarkTheme()
    val scheme = if (dark) darkColorScheme(
        primary = Color(0xFFFFB74D),
        secondary = Color(0xFF80CBC4),
    ) else lightColorScheme(
        primary = Color(0xFFE65100),
        secondary = Color(0xFF00796B),
    )
    MaterialTheme(colorScheme = scheme, content = content)
}

@Composable
fun Root() {
    val ctx = LocalContext.current
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // 許可の結果に関わらずサービスを起動する
        IntercomService.start(ctx)
    }
    // 権限がそろっていればサービスを起動し、不足分があれば要求する
    LaunchedEffect(Unit) {
        // Keyed on Unit, this check runs once when Root enters composition, not on each
        // recomposition; if nothing is missing, no permission prompt is shown.
        val missing = Perms.required().filter { !Perms.has(ctx, it) }
        if (missing.isEmpty()) IntercomService.start(ctx)
        else permLauncher.launch(missing.toTypedArray())
    }

    // The screen choice lives only in remember, so it resets to Home if the activity is recreated.
    var screen by remember { mutableStateOf<Screen>(Screen.Home) }

    // 通話ステート: Idle 以外なら通話画面を出す（画面遷移より上位）
    val call by Graph.call.state.collectAsState()
    // 通話終了後に保存確認待ちの結果（先頭から1つずつダイアログ表示）
    val pending by Graph.call.pendingResults.collectAsState()

    // The screen value is kept while the call screen shows, so the user comes back to the same
    // screen once status returns to IDLE.
    if (call.status != CallStatus.IDLE) {
        // 通話中は他の画面より優先して通話画面を表示
        CallScreen(call)
    } else when (val s = screen) {
        Screen.Home -> HomeScreen(
            onContactClick = { screen = Screen.Edit(it) },
            onSettingsClick = { screen = Screen.Settings },
        )
        Screen.Settings -> SettingsScreen(onBack = { screen = Screen.Home })
        is Screen.Edit -> ContactEditScreen(s.contact) { screen = Screen.Home }
    }
    // BackHandler is registered only outside a call, so the back key is not intercepted here
    // during a call; on Home it is disabled and back falls through to the activity's default
    // handling.
    if (call.status == CallStatus.IDLE) {
        // ホーム以外の画面では端末の戻るでホームへ戻す
        BackHandler(enabled = screen != Screen.Home) { screen = Screen.Home }
    }

    // 先頭の結果について保存ダイアログを出す
    pending.firstOrNull()?.let { SaveDialogs(it) }

    // 通話ステートのメッセージをトーストで表示して消す
    val msg = call.message
    // Keyed on the message, the effect reruns whenever it changes; clearing it to null restarts
    // the effect, which then does nothing, so a later identical message still counts as a change
    // and is shown again.
    LaunchedEffect(msg) {
        call.message?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
            Graph.call.clearMessage()
        }
    }
}

/**
 * 通話終了直後のダイアログ2段。
 * 段0: 文字起こしを表示し、任意で保存する。
 * 段1: 録音がある場合、音声を保存するか確認し、任意で保存する。
 * どちらも保存しなくても進める。最後に保存先をまとめて知らせ、結果を閉じる。
 */
@Composable
private fun SaveDialogs(r: CallResult) {
    val ctx = LocalContext.current
    // Both step and saved are keyed on r, so when a different result reaches this dialog they
    // restart at step 0 with an empty list.
    var step by remember(r) { mutableIntStateOf(0) }
    // 保存したファイルパスを積み、終了時にまとめて知らせる
    val saved = remember(r) { mutableListOf<String>() }

    // 録音があれば音声の段へ進み、無ければそのまま閉じる
    fun nextFromText() {
        if (r.recorder != null) step = 1 else finish(saved, ctx, r)
    }

    when (step) {
        0 -> {
            // 本文は相手名・終了理由と文字起こし（スクロール可）
            AlertDialog(
                onDismissRequest = { /* 勝手に閉じない。明示的にどちらか押させる */ },
                title = { Text("文字起こし") },
                text = {
                    Column(
                        modifier = Modifier
                            .heightIn(max = 280.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        Text("相手: ${r.contactName}\u3000（${r.endReason}）")
                        // An empty transcript shows a placeholder; otherwise each entry becomes
                        // its own bullet line, after a leading blank line.
                        val body = if (r.transcript.isEmpty()) {
                            "\n文字起こし結果はありません。"
                        } else {
                            "\n" + r.transcript.joinToString("\n") { "・${it.text}" }
                        }
                        Text(body, style = MaterialTheme.typography.bodySmall)
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        val path = Graph.saver.saveTranscript(r)
                        if (path != null) saved += path
                        else Toast.makeText(ctx, "文字起こしの保存に失敗しました", Toast.LENGTH_SHORT).show()
                        nextFromText()
                    }) { Text("テキスト保存") }
                },
                dismissButton = {
                    TextButton(onClick = { nextFromText() }) { Text("保存しない") }
                },
            )
        }
        1 -> {
            // A missing recorder reads as 0 seconds; for example, 125 seconds shows as 2分5秒
            // through integer division and remainder.
            val sec = r.recorder?.durationSec ?: 0
            AlertDialog(
                onDismissRequest = { /* 勝手に閉じない */ },
                title = { Text("通話の音声を保存しますか？") },
                text = { Text("録音時間 ${sec / 60}分${sec % 60}秒（相手の発声＋自分の送話、WAV形式）") },
                confirmButton = {
                    TextButton(onClick = {
                        val path = Graph.saver.saveAudio(r)
                        if (path != null) saved += path
                        else Toast.makeText(ctx, "音声の保存に失敗しました", Toast.LENGTH_SHORT).show()
                        finish(saved, ctx, r)
                    }) { Text("WAV保存") }
                },
                dismissButton = {
                    TextButton(onClick = { finish(saved, ctx, r) }) { Text("保存しない") }
                },
            )
        }
    }
}

/** 保存したパスをまとめて知らせ、結果を閉じる（段1の最後、または録音が無い場合に通る） */
private fun finish(saved: List<String>, ctx: Context, r: CallResult) {
    // The summary toast is skipped when nothing was saved; failed saves were already reported by
    // their own toasts.
    if (saved.isNotEmpty()) {
        Toast.makeText(
            ctx,
            "保存しました:\n${saved.joinToString("\n")}",
            Toast.LENGTH_LONG,
        ).show()
    }
    // Both dialog steps end here, and SaveDialogs keeps showing whatever result is first in
    // pending, so this handoff is the only way out of the dialogs.
    Graph.call.finishResult(r)
}
