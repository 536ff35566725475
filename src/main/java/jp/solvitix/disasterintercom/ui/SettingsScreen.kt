package jp.solvitix.disasterintercom.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import jp.solvitix.disasterintercom.call.CallState
import jp.solvitix.disasterintercom.data.Contact

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    Text("SettingsScreen")
}
