package com.evnotra.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Replaces the field's text instead of appending to it, so one test can connect again with
     * another ID.
     */
    private fun connect(targetBuddyId: String) {
        rule.onNodeWithText("PC Remote Buddy ID").performTextReplacement(targetBuddyId)
        rule.onNodeWithText("CONNECT").performClick()
    }

    private fun awaitStatus(message: String) =
        rule.waitUntil(15000) { rule.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun acceptedRequestOpensViewerWithItsFourExtras() {
        useBackend()
        val ownId = getOrCreateAndroidBuddyId(rule.activity)
        Peer(7000).use { pc ->
            pc.send("REGISTER|RB-900-000-001|Test PC|Windows")
            assertEquals("REGISTERED", pc.line())
            // Spaces and lower case are accepted: the ID in the viewer's extra is trimmed and
            // upper-cased, and the PC receives INCOMING with the phone's own ID.
            connect(" rb-900-000-001 ")
            assertEquals("INCOMING|$ownId", pc.line())
            awaitStatus("Waiting for remote PC to ACCEPT...")
            pc.send("ACCEPT|$ownId")
            // The viewer is started only after the PC's ACCEPT; peek leaves the recorded Intent in
            // place for the checks below.
            rule.waitUntil(15000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        }
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(RemoteViewerActivity::class.java.name, intent.component?.className)
        assertEquals("RB-900-000-001", intent.getStringExtra("TARGET_BUDDY_ID"))
        assertEquals(ownId, intent.getStringExtra("REQUESTER_BUDDY_ID"))
        assertTrue(intent.getStringExtra("RELAY_TOKEN")!!.isNotBlank())
        assertTrue(intent.getStringExtra("SESSION_TICKET")!!.isNotBlank())
        assertTrue(getInstallationId(rule.activity).isNotBlank())
        awaitStatus("Ready")
    }

    @Test
    fun pinRefusesCertificateWithAnotherFingerprint() {
        useBackend()
        System.setProperty("evnotra.server.fingerprint", "00".repeat(32))
        // Overwrites the fingerprint that useBackend pinned, so the replacement's certificate no
        // longer matches; the expected message may sit on any cause in the chain, hence the walk
        // through the causes.
        val error = assertThrows(Exception::class.java) { createPinnedTlsSocket(7002) }
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { it.message.orEmpty().contains("Remote Buddy server certificate mismatch") })
    }

    @Test
    fun controlRefusalsShowTheirMessages() {
        useBackend()
        connect("RB-12-345")
        awaitStatus("Please enter a valid Buddy ID")
        var reply = ""
        // The reply is read when each connection arrives, so changing it before each CONNECT gives
        // every pass of the loop its own answer.
        ScriptedServer(7002) { reply }.use {
            System.setProperty("evnotra.server.ip", "127.0.0.2")
            for ((answer, message) in listOf(
                """{"ok":false,"installation_id":"kept-1"}""" to "Control server rejected Android client",
                """{"ok":true,"device_mismatch":true}""" to "Unauthorized Android device",
                """{"ok":true,"allowed":false}""" to "Remote Buddy account is not authorized",
                """{"ok":true,"update_required":true}""" to "Remote Buddy Android update required",
                """{"ok":true}""" to "Control server did not issue a session ticket"
            )) {
                reply = answer + "\n"
                connect("RB-900-000-001")
                awaitStatus(message)
            }
        }
        // Only the first answer carries an installation ID; the later ones lack it and leave the
        // stored one unchanged.
        assertEquals("kept-1", getInstallationId(rule.activity))
    }

    @Test
    fun signalOutcomesShowTheirMessages() {
        useBackend()
        val ownId = getOrCreateAndroidBuddyId(rule.activity)
        // No PC has registered this ID with the replacement, so the signal answer is offline.
        connect("RB-900-000-404")
        awaitStatus("Buddy ID is offline or incorrect")
        Peer(7000).use { pc ->
            pc.send("REGISTER|RB-900-000-002|Test PC|Windows")
            assertEquals("REGISTERED", pc.line())
            connect("RB-900-000-002")
            assertEquals("INCOMING|$ownId", pc.line())
            pc.send("REJECT|$ownId")
            awaitStatus("Connection rejected by remote PC")
        }
        // Control always issues a ticket here so that the flow reaches the scripted signal server,
        // whose reply goes from an ERROR line, shown after the prefix, to null, which closes the
        // connection unanswered.
        var signalReply: String? = "ERROR|busy\n"
        ScriptedServer(7002) { """{"ok":true,"session_ticket":"ticket"}""" + "\n" }.use {
            ScriptedServer(7000) { signalReply }.use {
                System.setProperty("evnotra.server.ip", "127.0.0.2")
                connect("RB-900-000-003")
                awaitStatus("Remote Buddy signaling error: ERROR|busy")
                signalReply = null
                connect("RB-900-000-003")
                awaitStatus("Signal server closed connection")
            }
        }
    }
}
