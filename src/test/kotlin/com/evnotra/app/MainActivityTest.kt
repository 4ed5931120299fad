/*
 * Checks MainActivity's home screen and its remote-control consent flow under Robolectric, without
 * starting the backend replacement. The own Buddy ID is found by its shape, since its digits are
 * generated, and is expected to survive a recreate and to match what getOrCreateAndroidBuddyId
 * returns.
 */
package com.evnotra.app

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches the one node whose only text has the form RB-ddd-ddd-ddd; fetchSemanticsNode fails
     * if none or several match.
     */
    private fun shownBuddyId() = rule.onNode(
        SemanticsMatcher("an own Buddy ID") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.singleOrNull()?.text.orEmpty().matches(Regex("""RB-\d{3}-\d{3}-\d{3}"""))
        }
    ).fetchSemanticsNode().config[SemanticsProperties.Text][0].text

    @Test
    fun startShowsHomeScreenWithKeptBuddyId() {
        for (text in listOf("Android Remote Controller", "PC Remote Buddy ID", "CONNECT", "Ready", "Your Remote Buddy ID", "ALLOW REMOTE CONTROL")) {
            rule.onNodeWithText(text).assertIsDisplayed()
        }
        rule.onNodeWithContentDescription("Remote Buddy Logo").assertIsDisplayed()
        val id = shownBuddyId()

        // Text typed in lower case is shown upper-cased.
        rule.onNodeWithText("PC Remote Buddy ID").performTextInput("rb-12")
        rule.onNodeWithText("RB-12").assertIsDisplayed()

        rule.activityRule.scenario.recreate()
        rule.onNodeWithText(id).assertIsDisplayed()
        assertEquals(id, getOrCreateAndroidBuddyId(rule.activity))
    }

    @Test
    fun allowRemoteControlStartsHostAfterConsent() {
        val id = shownBuddyId()
        val activity = shadowOf(rule.activity)
        // A cancelled consent must not start the host; the loop presses the button again, and only
        // the OK result starts AndroidHostService.
        for (resultCode in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            rule.onNodeWithText("ALLOW REMOTE CONTROL").performClick()
            rule.onNodeWithText("Waiting for screen sharing permission").assertIsDisplayed()
            // Answers the consent request that the activity started, taken from Robolectric's
            // record of for-result starts.
            activity.receiveResult(activity.nextStartedActivityForResult.intent, resultCode, Intent())
        }
        val started = shadowOf(rule.activity.application).nextStartedService
        assertEquals(AndroidHostService::class.java.name, started.component?.className)
        assertEquals(id, started.getStringExtra(AndroidHostService.EXTRA_BUDDY_ID))
        // nextStartedService removes what it returns, so null here means the service was started
        // exactly once.
        assertNull(shadowOf(rule.activity.application).nextStartedService)
    }
}
