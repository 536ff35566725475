/*
 * Lists the screens Root switches between; Edit carries a possibly null contact.
 */
package jp.solvitix.disasterintercom.ui

import jp.solvitix.disasterintercom.data.Contact

sealed interface Screen {
    data object Home : Screen
    data class Edit(val contact: Contact?) : Screen
    data object Settings : Screen
}
