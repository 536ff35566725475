package jp.solvitix.disasterintercom.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import jp.solvitix.disasterintercom.Graph
import jp.solvitix.disasterintercom.call.CallState
import jp.solvitix.disasterintercom.call.CallStatus
import jp.solvitix.disasterintercom.net.TransportSelector

/**
 * 通話画面。表示は [CallState] だけから作り、操作は Graph.call へ渡す。
 * 接続中: 相手・経路の選び方・距離・試行の経過・中止ボタン。
 * 通話中: 相手・経路・発着信・距離・相手の送話中表示・文字起こし・押して話すボタン・スピーカー・切断。
 */
@Composable
fun CallScreen(state: CallState) {
    val call = Graph.call
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(state.contact?.name ?: "不明な相手", style = MaterialTheme.typography.headlineSmall)
        state.contact?.let { Text("ID: ${it.id}", style = MaterialTheme.typography.bodySmall) }
        Text("距離: " + (state.distanceM?.let { TransportSelector.fmt(it) } ?: "不明"))

        when (state.status) {
            CallStatus.CONNECTING -> {
                Text("接続中…", style = MaterialTheme.typography.titleMedium)
                if (state.planReason.isNotEmpty()) Text(state.planReason)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                ) {
                    state.attempts.forEach { Text("・$it", style = MaterialTheme.typography.bodySmall) }
                }
                Button(onClick = { call.cancelConnecting() }, modifier = Modifier.fillMaxWidth()) {
                    Text("発信を中止")
                }
            }
            CallStatus.CONNECTED -> {
                Text(
                    (if (state.incoming) "着信" else "発信") + "・" + (state.transport?.label ?: "不明な経路"),
                    style = MaterialTheme.typography.titleMedium,
                )
                if (state.remoteTalking) {
                    Text("相手が話しています", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.titleMedium)
                }

                // 文字起こし（確定した行と途中の行）
                OutlinedCard(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    Column(
                        modifier = Modifier
                            .padding(8.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        if (!state.sttReady) {
                            Text("文字起こしはオフです（音声認識モデルがありません）", style = MaterialTheme.typography.bodySmall)
                        }
                        state.transcript.forEach { Text("${it.speaker}: ${it.text}") }
                        if (state.partial.isNotEmpty()) Text(state.partial, fontStyle = FontStyle.Italic)
                    }
                }

                // 押している間だけ送話する
                Surface(
                    color = if (state.pttOn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = if (state.pttOn) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSecondaryContainer,
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .pointerInput(Unit) {
                            detectTapGestures(onPress = {
                                call.pttDown()
                                tryAwaitRelease()
                                call.pttUp()
                            })
                        },
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("押している間 話す", style = MaterialTheme.typography.titleLarge)
                            if (state.pttOn) Text("送話中…")
                        }
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { call.toggleSpeaker() }, modifier = Modifier.weight(1f)) {
                        Text(if (state.speaker) "スピーカー: オン" else "スピーカー: オフ")
                    }
                    Button(
                        onClick = { call.hangup() },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        modifier = Modifier.weight(1f),
                    ) { Text("切断") }
                }
            }
            CallStatus.IDLE -> {}
        }
    }
}
