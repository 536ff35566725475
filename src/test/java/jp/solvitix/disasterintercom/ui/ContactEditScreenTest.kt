package jp.solvitix.disasterintercom.ui

import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import jp.solvitix.disasterintercom.AppHost
import jp.solvitix.disasterintercom.data.Contact
import jp.solvitix.disasterintercom.data.Repository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // the whole screen fits, so taps land
class ContactEditScreenTest {
    private val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain = ui.afterHost {
        val d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        shadowOf(d).setName("Aki phone")
        shadowBt.setBondedDevices(setOf(d))
    }

    /** The contacts as a restarted app reads them back. */
    private fun stored() = Repository(AppHost.app).contacts.value

    private fun save() = ui.onNodeWithText("保存").performClick()

    @Test fun addEditDelete() {
        ui.onNodeWithText("連絡先を追加").performClick()
        ui.onNodeWithText("ID").performTextInput("AAAA2222")
        save()
        ui.onNodeWithText("名前を入力してください").assertExists()
        ui.onNodeWithText("名前").performTextInput("Aki")
        ui.onNodeWithText("ペアリング済みの端末から選ぶ").performClick()
        ui.onNodeWithText("Aki phone", substring = true).performClick()
        ui.onNodeWithText("00:11:22:33:44:55").assertExists()
        save()
        val aki = Contact("AAAA2222", "Aki", "00:11:22:33:44:55", "Aki phone")
        assertEquals(listOf(aki), stored())
        ui.onNodeWithText("Aki").performClick()
        ui.onNodeWithText("名前").performTextReplacement("Aki B")
        save()
        assertEquals(listOf(aki.copy(name = "Aki B")), stored())
        ui.onNodeWithText("Aki B").performClick()
        ui.onNodeWithText("削除").performClick()
        ui.onNodeWithText("Aki B").assertDoesNotExist()
        assertEquals(emptyList<Contact>(), stored())
    }
}
