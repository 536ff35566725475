package jp.solvitix.disasterintercom.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import jp.solvitix.disasterintercom.Graph
import kotlinx.coroutines.delay

/**
 * 設定画面。自分のID・文字起こしの状態・中継サーバーへの接続状態を表示し、
 * 自分の名前・中継サーバー（ホスト/ポート）・自動着信を編集して保存する。
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val repo = Graph.repo
    // 入力中の値。保存ボタンを押すまでは Repository に書かない
    var name by remember { mutableStateOf(repo.myName) }
    var host by remember { mutableStateOf(repo.relayHost) }
    var port by remember { mutableStateOf(repo.relayPort.toString()) }
    var autoAccept by remember { mutableStateOf(repo.autoAccept) }
    var portError by remember { mutableStateOf<String?>(null) }

    val sttStatus by Graph.transcriber.status.collectAsState()
    // RelayTransport.online は Flow ではないので 1 秒ごとに読み直す
    var online by remember { mutableStateOf(Graph.relay.online) }
    LaunchedEffect(Unit) {
        while (true) {
            online = Graph.relay.online
            delay(1000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("戻る") }
            Text("設定", style = MaterialTheme.typography.titleLarge)
        }

        Text("自分のID: ${repo.myId}", style = MaterialTheme.typography.titleMedium)
        Text("このIDを相手に伝えて、連絡先に登録してもらってください。", style = MaterialTheme.typography.bodySmall)
        Text(sttStatus, style = MaterialTheme.typography.bodyMedium)
        Text(
            if (online) "中継サーバー: 接続中（オンライン）" else "中継サーバー: 未接続（オフライン）",
            style = MaterialTheme.typography.bodyMedium,
        )
        HorizontalDivider()

        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("自分の名前") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = host,
            onValueChange = { host = it },
            label = { Text("中継サーバーのホスト") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = port,
            onValueChange = { port = it; portError = null },
            label = { Text("中継サーバーのポート") },
            singleLine = true,
            isError = portError != null,
            supportingText = portError?.let { e -> { Text(e) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        // 行全体を押して切り替えられるようにする
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = autoAccept, role = Role.Switch, onValueChange = { autoAccept = it }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("登録済みの相手からの着信に自動で応答する", modifier = Modifier.weight(1f))
            Switch(checked = autoAccept, onCheckedChange = null)
        }

        Button(
            onClick = {
                // ポートが数字でなければ何も保存せず、入力欄の下で知らせる
                val p = port.trim().toIntOrNull()
                if (p == null) {
                    portError = "ポートは数字で入力してください（保存していません）"
                    return@Button
                }
                repo.myName = name.trim()
                repo.relayHost = host
                repo.relayPort = p
                repo.autoAccept = autoAccept
                port = p.toString()
                Toast.makeText(ctx, "設定を保存しました", Toast.LENGTH_SHORT).show()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("保存") }
    }
}
