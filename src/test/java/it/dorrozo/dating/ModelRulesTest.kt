/*
 * Unit checks of model rules: date formatting and its per-field errors, search-gender codes,
 * chat-message delivery states, and user settings kept in preferences. The tests run under
 * Robolectric so that the settings have preferences to use.
 */
package it.dorrozo.dating

import it.dorrozo.dating.model.ChatMessage
import it.dorrozo.dating.model.UserSettings
import it.dorrozo.dating.model.typedef.SearchGender
import it.dorrozo.dating.view.custom.DateString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {

    @Test
    fun formatDatePadsAndChecksEachField() {
        // Each field is zero-padded, to 4, 2 and 2 digits.
        assertEquals("0005-01-09", DateString.formatDate("5", "1", "9"))
        assertEquals("2020-02-29", DateString.formatDate("2020", "2", "29"))
        // Returns the index of the field named by the exception. fail() throws AssertionError,
        // which the catch does not take, so a date that passes fails the test.
        fun failingField(y: String, m: String, d: String) = try {
            DateString.formatDate(y, m, d); fail(); -1
        } catch (e: DateString.InvalidInputException) {
            e.fieldIndex
        }
        // Index 0 is the year, 1 the month and 2 the day. An empty year, month 13, and day 29 of a
        // non-leap February each fail their own field.
        assertEquals(0, failingField("", "1", "1"))
        assertEquals(1, failingField("2000", "13", "1"))
        assertEquals(2, failingField("2021", "2", "29"))
    }

    @Test
    fun searchGenderMapsMenuOrderToCodesAndBack() {
        // Menu positions 0..2 map to codes 1..3 and back, and an unknown position falls back to
        // code 1.
        assertEquals(listOf(1, 2, 3), (0..2).map { SearchGender.Util.toSearchGender(it) })
        assertEquals(listOf(0, 1, 2), listOf(1, 2, 3).map { SearchGender.Util.fromSearchGender(it) })
        assertEquals(1, SearchGender.Util.toSearchGender(7))
    }

    @Test
    fun chatMessageDeliveryStateFollowsServerId() {
        val message = ChatMessage(id = 4)
        // A new message with no server id is delivering.
        assertTrue(message.delivering)
        message.setNeedsRedelivery()
        assertTrue(message.needsRedelivery)
        assertFalse(message.delivered)
        message.serverId = 90
        // Getting a server id marks the message delivered, even after a redelivery was requested.
        assertTrue(message.delivered)
        message.setPendingDelivery()
        // setPendingDelivery returns it to delivering.
        assertTrue(message.delivering)
    }

    @Test
    fun userSettingsDefaultToEnabledAndReadBackFromPreferences() {
        val context = RuntimeEnvironment.getApplication()
        // With empty preferences, every setting defaults to true.
        assertEquals(UserSettings(true, true, true, true, true, true), UserSettings.loadFromPrefs(context))
        val settings = UserSettings(false, true, false, true, false, true)
        settings.persistToPrefs(context)
        // The alternating values would show if two fields were swapped.
        assertEquals(settings, UserSettings.loadFromPrefs(context))
    }
}
