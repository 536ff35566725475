package jp.solvitix.disasterintercom.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jp.solvitix.disasterintercom.Graph
import jp.solvitix.disasterintercom.data.Contact
import kotlinx.coroutines.launch

/**
 * 連絡先の追加・編集画面（[contact] が null なら新規）。
 * Bluetooth アドレスはペアリング済み端末から、Wi-Fi Direct 名は近くの端末の探索結果から選べる。
 * ID か名前が空なら保存せず、理由を表示する。
 */
@SuppressLint("MissingPermission") // 端末名は bondedDevices が Bluetooth の権限を確かめた後にだけ読む
@Composable
fun ContactEditScreen(contact: Contact?, onDone: () -> Unit) {
    var id by remember(contact) { mutableStateOf(contact?.id ?: "") }
    var name by remember(contact) { mutableStateOf(contact?.name ?: "") }
    var btAddress by remember(contact) { mutableStateOf(contact?.btAddress ?: "") }
    var btName by remember(contact) { mutableStateOf(contact?.btName) }
    var wifiDirectName by remember(contact) { mutableStateOf(contact?.wifiDirectName ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    var btPicker by remember { mutableStateOf(false) }
    var wfdPicker by remember { mutableStateOf(false) }
    // Wi-Fi Direct の探索を始められたか（null = 探索中）
    var discovering by remember { mutableStateOf<Boolean?>(null) }
    val scope = rememberCoroutineScope()

    fun save() {
        val i = id.trim()
        val n = name.trim()
        error = when {
            i.isEmpty() -> "ID を入力してください"
            n.isEmpty() -> "名前を入力してください"
            else -> null
        }
        if (error != null) return
        Graph.repo.upsert(
            Contact(
                id = i,
                name = n,
                btAddress = btAddress.trim().ifEmpty { null },
                btName = btName,
                wifiDirectName = wifiDirectName.trim().ifEmpty { null },
            )
        )
        onDone()
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Text(if (contact == null) "連絡先の追加" else "連絡先の編集", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = id, onValueChange = { id = it }, singleLine = true,
            label = { Text("ID") },
            supportingText = { Text("相手の設定画面に出ている8文字") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = name, onValueChange = { name = it }, singleLine = true,
            label = { Text("名前") },
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            // 手で書き換えたアドレスは選んだ端末のものではなくなるので、端末名は外す
            value = btAddress, onValueChange = { btAddress = it; btName = null }, singleLine = true,
            label = { Text("Bluetooth アドレス") },
            supportingText = btName?.let { { Text("端末: $it") } },
            modifier = Modifier.fillMaxWidth(),
        )
        TextButton(onClick = { btPicker = true }) { Text("ペアリング済みの端末から選ぶ") }
        OutlinedTextField(
            value = wifiDirectName, onValueChange = { wifiDirectName = it }, singleLine = true,
            label = { Text("Wi-Fi Direct 名") },
            modifier = Modifier.fillMaxWidth(),
        )
        TextButton(onClick = {
            discovering = null
            wfdPicker = true
            scope.launch { discovering = Graph.wifiDirect.discover() }
        }) { Text("近くの Wi-Fi Direct 端末を探す") }

        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(8.dp))
        Row {
            Button(onClick = { save() }) { Text("保存") }
            TextButton(onClick = onDone) { Text("戻る") }
            if (contact != null) {
                TextButton(onClick = {
                    Graph.repo.delete(contact.id)
                    onDone()
                }) { Text("削除", color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    if (btPicker) {
        val devices = remember { Graph.bluetooth.bondedDevices() }
        AlertDialog(
            onDismissRequest = { btPicker = false },
            title = { Text("ペアリング済みの端末") },
            text = {
                Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                    if (devices.isEmpty()) {
                        Text("ありません。Bluetooth をオンにし、端末の設定で相手とペアリングしてください。")
                    }
                    devices.forEach { d ->
                        TextButton(onClick = {
                            btAddress = d.address
                            btName = d.name
                            btPicker = false
                        }) { Text("${d.name ?: "（名前なし）"}\n${d.address}") }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { btPicker = false }) { Text("閉じる") } },
        )
    }

    if (wfdPicker) {
        val found by Graph.wifiDirect.peers.collectAsState()
        AlertDialog(
            onDismissRequest = { wfdPicker = false },
            title = { Text("近くの Wi-Fi Direct 端末") },
            text = {
                Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                    if (found.isEmpty()) {
                        Text(
                            if (discovering == false) "探索を始められません。Wi-Fi をオンにし、権限を許可してください。"
                            else "探しています…"
                        )
                    }
                    found.forEach { d ->
                        TextButton(onClick = {
                            wifiDirectName = d.deviceName
                            wfdPicker = false
                        }) { Text(d.deviceName) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { wfdPicker = false }) { Text("閉じる") } },
        )
    }
}
