package jp.solvitix.disasterintercom.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.solvitix.disasterintercom.Graph
import jp.solvitix.disasterintercom.data.Contact
import jp.solvitix.disasterintercom.net.TransportSelector
import jp.solvitix.disasterintercom.net.TransportType

/**
 * ホーム画面。自分の名前と ID、保存済みの連絡先と、それぞれの距離・今使える経路・接続の予定順を出す。
 * 連絡先を押すと編集画面、発信ボタンで自動選択の発信、経路を選ぶと指定経路で発信する。
 */
@Composable
fun HomeScreen(onContactClick: (Contact?) -> Unit, onSettingsClick: () -> Unit) {
    val contacts by Graph.repo.contacts.collectAsState()

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(Graph.repo.myName, style = MaterialTheme.typography.titleLarge)
                Text("ID: ${Graph.repo.myId}", style = MaterialTheme.typography.bodyMedium)
            }
            TextButton(onClick = onSettingsClick) { Text("設定") }
        }
        Spacer(Modifier.height(8.dp))
        Button(onClick = { onContactClick(null) }) { Text("連絡先を追加") }
        Spacer(Modifier.height(8.dp))
        if (contacts.isEmpty()) {
            Text("連絡先がありません。「連絡先を追加」から相手の ID と名前を登録してください。")
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            items(contacts, key = { it.id }) { c ->
                ContactRow(c, onClick = { onContactClick(c) })
                HorizontalDivider()
            }
        }
    }
}

/** 連絡先1件: 名前・距離・今使える経路・接続の予定順と、発信ボタン。 */
@Composable
private fun ContactRow(c: Contact, onClick: () -> Unit) {
    // 相手の位置や LAN 検出（peers）、自分の位置が変わるたびに距離と経路を計算し直す
    val peers by Graph.peers.peers.collectAsState()
    val me by Graph.location.location.collectAsState()
    val distance = remember(c, peers, me) { Graph.call.distanceTo(c.id) }
    // 表示の並びは TransportType の定義順にそろえる
    val avail = remember(c, peers, me) {
        Graph.call.availableTypes(c).let { s -> TransportType.entries.filter { it in s } }
    }
    val plan = remember(c, peers, me) { Graph.call.previewPlan(c) }
    var menu by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
            Text(c.name, style = MaterialTheme.typography.titleMedium)
            Text("距離: ${distance?.let { TransportSelector.fmt(it) } ?: "不明"}")
            Text("使える経路: ${avail.joinToString("、") { it.label }.ifEmpty { "なし" }}")
            Text(
                "接続の予定: ${plan.order.joinToString(" → ") { it.label }.ifEmpty { "なし" }}（${plan.reason}）",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 使える経路が無くても自動発信は始め、CallManager が「使用できる通信方式がありません」で終える
            Button(onClick = { Graph.call.startCall(c, null) }) { Text("発信") }
            Spacer(Modifier.width(8.dp))
            Box {
                TextButton(onClick = { menu = true }, enabled = avail.isNotEmpty()) { Text("経路を選ぶ") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    avail.forEach { t ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text(t.label)
                                    Text(t.rangeNote, style = MaterialTheme.typography.bodySmall)
                                }
                            },
                            onClick = {
                                menu = false
                                Graph.call.startCall(c, t)
                            },
                        )
                    }
                }
            }
        }
    }
}
