/*
 * Launches RemoteViewerActivity directly with its four extras and plays the PC host against it,
 * over the backend replacement or with scripted signal and relay servers. connectedViewer does the
 * pairing by hand: register, ticket, CONNECT, ACCEPT, joining the relay session the viewer
 * created, the RBOK!/READY exchange and one frame. The other tests then read the lines that the
 * viewer sends on the relay for touches and keys.
 */
package com.evnotra.app

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val peers = mutableListOf<Peer>()
    private val viewers = mutableListOf<ActivityScenario<RemoteViewerActivity>>()

    @After
    fun close() {
        viewers.forEach { it.close() }
        peers.forEach { it.close() }
    }

    private fun peer(port: Int) = Peer(port).also { peers += it }

    private fun await(text: String) =
        rule.waitUntil(15000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun viewer(vararg extras: String): ActivityScenario<RemoteViewerActivity> {
        val intent = Intent(ApplicationProvider.getApplicationContext(), RemoteViewerActivity::class.java)
        // Values pair with the keys in order, and zip stops at the shorter list, so fewer values
        // leave the later extras unset.
        listOf("TARGET_BUDDY_ID", "REQUESTER_BUDDY_ID", "RELAY_TOKEN", "SESSION_TICKET").zip(extras).forEach { (key, value) -> intent.putExtra(key, value) }
        return ActivityScenario.launch<RemoteViewerActivity>(intent).also { viewers += it; rule.waitForIdle() }
    }

    private fun frame(width: Int, height: Int): ByteArray {
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        // A frame is the byte F, a 20-byte header of five big-endian ints (JPEG length, width,
        // height and two zeros), then the JPEG; the image is 40 x 30 whatever width and height the
        // header claims.
        return byteArrayOf('F'.code.toByte()) + ByteBuffer.allocate(20).putInt(jpeg.size).putInt(width).putInt(height).putInt(0).putInt(0).array() + jpeg
    }

    /**
     * A viewer paired through the replacement with the test as its PC host, one 1920 x 1080 frame
     * shown; returns the PC's relay connection.
     */
    private fun connectedViewer(pcId: String): Pair<ActivityScenario<RemoteViewerActivity>, Peer> {
        useBackend()
        val viewerId = "RB-800-" + pcId.takeLast(7)
        val signal = peer(7000)
        signal.send("REGISTER|$pcId|Test PC|Windows")
        assertEquals("REGISTERED", signal.line())
        val control = peer(7002)
        control.send("""{"command":"STATUS","installation_id":""}""")
        val ticket = Regex(""""session_ticket":"([^"]+)"""").find(control.line())!!.groupValues[1]
        val requester = peer(7000)
        requester.send("CONNECT|$pcId|$viewerId")
        assertEquals("REQUEST_SENT|$pcId", requester.line())
        assertEquals("INCOMING|$viewerId", signal.line())
        signal.send("ACCEPT|$viewerId")
        val token = signal.line().substringAfterLast('|')
        assertEquals("ACCEPTED|$pcId|$token", requester.line())
        // The viewer is launched only after ACCEPT and creates the relay session itself; the PC
        // learns of it from the RELAY line on its signal connection.
        val scenario = viewer(pcId, viewerId, token, ticket)
        val route = signal.line().split("|")
        // The RELAY line is RELAY|requester|session|token; the session ID in the third field is
        // what the PC joins with.
        assertEquals(listOf("RELAY", viewerId, token), listOf(route[0], route[1], route[3]))
        val pc = peer(7001)
        pc.send("JOIN|${route[2]}|$token")
        assertEquals("RELAY_READY", pc.line())
        pc.write("RBOK!".toByteArray())
        assertEquals("READY", pc.bytes(5))
        await("CONNECTED")
        pc.write(frame(1920, 1080))
        // The status shows the header's size, not the decoded image's 40 x 30.
        await("1920 x 1080")
        return scenario to pc
    }

    @Test
    fun sessionShowsFramesAndXClosesIt() {
        val (scenario, pc) = connectedViewer("RB-900-000-030")
        rule.onNodeWithContentDescription("Remote Desktop").assertExists()
        lateinit var activity: RemoteViewerActivity
        scenario.onActivity { activity = it }
        rule.onNodeWithText("X").performClick()
        // Closing the viewer ends the relay connection, which the PC reads as end of stream.
        assertEquals(-1, pc.socket.inputStream.read())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sessionFailuresShowTheirStatus() {
        viewer("RB-900-000-031", "", "token", "ticket").use { await("Missing Remote Buddy session information") }
        useBackend()
        val handshake = "SESSION|s1\nRELAY_READY\nRBOK!"
        val zeros = "\u0000".repeat(16)
        var route = "RELAY_SENT|RB-900-000-031\n"
        var relay = ""
        // Both replies are read per connection, so each pass of the loop sets them before
        // launching a new viewer.
        ScriptedServer(7000) { route }.use {
            ScriptedServer(7001) { relay }.use {
                System.setProperty("evnotra.server.ip", "127.0.0.2")
                // Each case gets one step further: a refused CREATE, a blank session ID, a
                // RELAY_SENT naming another ID, a line other than RELAY_READY, a wrong handshake,
                // then after the handshake an unknown packet type, a frame of length 0, three
                // bytes that are no JPEG, and finally the handshake alone, after which the PC
                // closes.
                for ((reply, status) in listOf(
                    "ERROR|unknown token\n" to "Relay create failed",
                    "SESSION| \n" to "Relay session ID missing",
                    "SESSION|s1\n" to "Relay routing failed",
                    "SESSION|s1\nWAIT\n" to "Remote relay failed",
                    "SESSION|s1\nRELAY_READY\nRBNO!" to "Remote handshake failed",
                    "${handshake}X" to "Session ended: Invalid packet type",
                    "${handshake}F\u0000\u0000\u0000\u0000$zeros" to "Session ended: Invalid frame size",
                    "${handshake}F\u0000\u0000\u0000\u0003${zeros}abc" to "Session ended: JPEG decode failed",
                    handshake to "Remote PC disconnected"
                )) {
                    relay = reply
                    route = if (status == "Relay routing failed") "RELAY_SENT|RB-900-000-999\n" else "RELAY_SENT|RB-900-000-031\n"
                    viewer("RB-900-000-031", "RB-800-000-031", "token", "ticket").use { await(status) }
                }
            }
        }
    }

    @Test
    fun touchesSendMouseLinesAtTheMappedPoint() {
        val (_, pc) = connectedViewer("RB-900-000-032")
        // The centre of the view maps to the centre of the 1920 x 1080 frame, 960, 540; a tap
        // sends MOVE twice, then DOWN and UP with the left button.
        rule.onRoot().performTouchInput { click(center) }
        assertEquals(listOf("MOVE|960|540", "MOVE|960|540", "DOWN|left|960|540", "UP|left|960|540"), List(4) { pc.line() })

        rule.onRoot().performTouchInput { down(center) }
        // A press held for 700 ms becomes a right-button click at the same point.
        Thread.sleep(700)
        rule.onRoot().performTouchInput { up() }
        assertEquals(listOf("MOVE|960|540", "MOVE|960|540", "DOWN|right|960|540", "UP|right|960|540"), List(4) { pc.line() })

        // This click sends no line: the next line read is already the MOVE of the following press.
        rule.onRoot().performTouchInput { click(bottomLeft) }
        rule.onRoot().performTouchInput { down(center) }
        // Held for 2.1 s and then dragged: the lines are a MOVE at the start, two MOVEs along row
        // 540 and a SWIPE from 960 with a duration of 2000.
        Thread.sleep(2100)
        rule.onRoot().performTouchInput { moveBy(Offset(100f, 0f)); moveBy(Offset(100f, 0f)); up() }
        val lines = mutableListOf(pc.line())
        while (!lines.last().startsWith("SWIPE")) lines += pc.line()
        assertEquals(lines.toString(), 4, lines.size)
        assertEquals("MOVE|960|540", lines[0])
        assertTrue(lines.toString(), Regex("""MOVE\|\d+\|540 MOVE\|\d+\|540 SWIPE\|960\|540\|(\d+)\|540\|2000""").matches(lines.drop(1).joinToString(" ")))
    }

    @Test
    fun keyboardSendsKeyLines() {
        val (_, pc) = connectedViewer("RB-900-000-033")
        rule.onNodeWithText("KEYBOARD").performClick()
        await("HIDE KEYBOARD")
        await("Remote keyboard active")
        rule.onRoot().performTouchInput { click(center) }
        // The bell character sends nothing; a, space and newline each give a down and an up, and |
        // is sent as shift around backslash; only the last field of each line is compared.
        rule.onNode(hasSetTextAction()).performTextInput("\u0007a |\n")
        assertEquals(
            listOf("a", "a", "space", "space", "shift", "\\", "\\", "shift", "enter", "enter"),
            List(10) { pc.line().substringAfterLast('|') }
        )
        // Clearing the field sends a single backspace press, since the next lines already belong
        // to the key buttons.
        rule.onNode(hasSetTextAction()).performTextClearance()
        assertEquals("KEY|DOWN|backspace", pc.line())
        assertEquals("KEY|UP|backspace", pc.line())
        val keys = mapOf("Esc" to "esc", "Tab" to "tab", "Enter" to "enter", "⌫" to "backspace", "←" to "left", "↑" to "up", "↓" to "down", "→" to "right", "Home" to "home", "End" to "end", "Del" to "delete")
        for ((label, key) in keys) {
            rule.onNodeWithText(label).performScrollTo().performClick()
            assertEquals(listOf("KEY|DOWN|$key", "KEY|UP|$key"), List(2) { pc.line() })
        }
    }
}
