/*
 * Runs AndroidHostService under Robolectric against the backend replacement, with the test acting
 * as the viewers: port 7000 for REGISTER, CONNECT and RELAY lines, 7001 for relay sessions and
 * 7002 for control STATUS. A request is answered by pressing an action of the incoming
 * notification. Every Peer goes into peers and the controller into host, so the @After hook closes
 * them even after a failed assertion; a test that destroys the host itself clears host.
 */
package com.evnotra.app

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.app.NotificationManager
import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class HostTest {

    private val peers = mutableListOf<Peer>()
    private var host: ServiceController<AndroidHostService>? = null
    private val notifications get() = shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(NotificationManager::class.java))

    @After
    fun close() {
        host?.destroy()
        peers.forEach { it.close() }
    }

    private fun peer(port: Int) = Peer(port).also { peers += it }

    private fun startHost(buddyId: String): AndroidHostService {
        useBackend()
        host = Robolectric.buildService(AndroidHostService::class.java, Intent().putExtra(AndroidHostService.EXTRA_BUDDY_ID, buddyId)).create().startCommand(0, 1)
        return host!!.get()
    }

    /** CONNECT from a viewer, repeated until the replacement has the host registered. */
    private fun request(hostId: String, viewerId: String): Peer {
        // Each try opens a fresh connection, kept in peers for closing, and waits 200 ms, so the
        // host has about 10 s to register.
        repeat(50) {
            val viewer = peer(7000)
            viewer.send("CONNECT|$hostId|$viewerId")
            if (viewer.line() == "REQUEST_SENT|$hostId") return viewer
            Thread.sleep(200)
        }
        throw AssertionError("$hostId is not registered")
    }

    private fun incoming(): Notification {
        repeat(50) {
            // Polls for about 5 s; 1002 is the notification that carries the ACCEPT and REJECT
            // actions.
            notifications.getNotification(1002)?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("no incoming notification")
    }

    private fun press(service: AndroidHostService, action: String) {
        val button = incoming().actions.single { it.title == action }
        // A press is reproduced by passing the action's saved Intent to the running service's
        // onStartCommand, with start ID 2 after startHost's 1.
        service.onStartCommand(shadowOf(button.actionIntent).savedIntent, 0, 2)
    }

    /** An accepted viewer whose relay session the host joins; returns its relay after READY. */
    private fun relayedViewer(service: AndroidHostService, hostId: String, viewerId: String): Peer {
        val viewer = request(hostId, viewerId)
        press(service, "ACCEPT")
        // The viewer's answer is ACCEPTED|host|token, so the token is its last field.
        val token = viewer.line().substringAfterLast('|')
        val control = peer(7002)
        control.send("""{"command":"STATUS"}""")
        val ticket = Regex(""""session_ticket":"([^"]+)"""").find(control.line())!!.groupValues[1]
        val relay = peer(7001)
        // The test opens the relay session as the viewer would; SESSION carries the ID that the
        // host must join.
        relay.send("CREATE|$token|$ticket")
        val session = relay.line().substringAfter("SESSION|")
        val route = peer(7000)
        // Ignored: a field missing, another token, a requester with no token; then the right one.
        for (line in listOf("$viewerId||$token", "$viewerId|$session|other", "RB-600-000-999|$session|$token", "$viewerId|$session|$token")) {
            route.send("RELAY|$hostId|$line")
            assertEquals("RELAY_SENT|$hostId", route.line())
        }
        // The host joins only on the last RELAY line; the relay then reports ready, the host sends
        // the five bytes RBOK!, and READY answers it.
        assertEquals("RELAY_READY", relay.line())
        assertEquals("RBOK!", relay.bytes(5))
        relay.write("READY".toByteArray())
        return relay
    }

    @Test
    fun hostRegistersAndStops() {
        // Without a buddy ID extra the service stops itself right after its start command.
        Robolectric.buildService(AndroidHostService::class.java, Intent()).create().startCommand(0, 1).get().let {
            assertTrue(shadowOf(it).isStoppedBySelf)
        }
        startHost("RB-700-000-001")
        // Blocks until the host is registered, so the OFFLINE awaited below comes from the
        // destroy.
        request("RB-700-000-001", "RB-600-000-001")
        host!!.destroy()
        host = null
        val viewer = peer(7000)
        fun answer(): String {
            viewer.send("CONNECT|RB-700-000-001|RB-600-000-001")
            return viewer.line()
        }
        var tries = 0
        // Polls for about 5 s until the replacement reports the host offline.
        while (answer() != "OFFLINE|RB-700-000-001" && tries++ < 50) Thread.sleep(100)
        // An ended loop does not register again.
        Thread.sleep(1000)
        assertEquals("OFFLINE|RB-700-000-001", answer())
    }

    @Test
    fun incomingRequestIsAcceptedOrRejectedFromItsNotification() {
        val service = startHost("RB-700-000-002")
        val first = request("RB-700-000-002", "RB-600-000-002")
        assertEquals("RB-600-000-002 wants to connect", incoming().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("ACCEPT", "REJECT"), incoming().actions.map { it.title })
        press(service, "ACCEPT")
        assertTrue(first.line().startsWith("ACCEPTED|RB-700-000-002|"))
        assertNull(notifications.getNotification(1002))
        val second = request("RB-700-000-002", "RB-600-000-003")
        press(service, "REJECT")
        assertEquals("REJECTED|RB-700-000-002", second.line())
        assertNull(notifications.getNotification(1002))
    }

    @Test
    fun relayedCommandsBecomeGestures() {
        val service = startHost("RB-700-000-003")
        // Clears the static consent data by reflection, so the first session runs without
        // screen-capture consent and the host closes its relay, read here as end of stream.
        AndroidHostService::class.java.getDeclaredField("mediaProjectionResultData").apply { isAccessible = true }.set(null, null)
        assertEquals(-1, relayedViewer(service, "RB-700-000-003", "RB-600-000-004").socket.inputStream.read())

        val a11y = Robolectric.setupService(EvnoTraAccessibilityService::class.java)
        // Before the service is connected no instance is held, so a tap is refused.
        assertFalse(EvnoTraAccessibilityService.performTap(1f, 1f))
        // Reflection calls the override through virtual dispatch, which stores the service for
        // performTap and performSwipe.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)
        // Consent as MediaProjectionManager reads it: the projection's binder in the result Intent.
        val binder = Binder()
        val calls = CopyOnWriteArrayList<String>()
        // Records each call's method name, which captureStopped later scans for stop, and answers
        // binder, boolean and int returns with fixed values and anything else with null.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            calls += method.name
            when (method.returnType) {
                android.os.IBinder::class.java -> binder
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                else -> null
            }
        } as IInterface
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR)
        AndroidHostService.setMediaProjectionPermission(Activity.RESULT_OK, Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) }))

        val relay = relayedViewer(service, "RB-700-000-003", "RB-600-000-005")
        // Only the left UP and the SWIPE become gestures: the right-button UP and the UP with a
        // non-numeric x give none, which the count of two below confirms.
        for (line in listOf("UP|left|100|200", "UP|right|1|1", "UP|left|x|2", "SWIPE|10|20|30|40|300")) relay.send(line)
        val gestures = shadowOf(a11y).gesturesDispatched
        repeat(50) { if (gestures.size < 2) Thread.sleep(100) }
        assertEquals(2, gestures.size)
        val bounds = RectF()
        gestures[0].description().getStroke(0).path.computeBounds(bounds, true)
        assertEquals(RectF(100f, 200f, 100f, 200f), bounds)
        gestures[1].description().getStroke(0).let {
            it.path.computeBounds(bounds, true)
            assertEquals(RectF(10f, 20f, 30f, 40f), bounds)
            assertEquals(300, it.duration)
        }

        // The end of a session stops its capture, and so does the host's end, which ends its sessions.
        fun captureStopped(): Boolean {
            repeat(50) { if ("stop" !in calls) Thread.sleep(100) }
            // Removing the recorded stop makes the later check require a new one.
            return calls.remove("stop")
        }
        relay.close()
        assertTrue(captureStopped())
        val last = relayedViewer(service, "RB-700-000-003", "RB-600-000-006")
        // A tap done shows that the host waits for the next command line.
        last.send("UP|left|5|5")
        repeat(50) { if (gestures.size < 3) Thread.sleep(100) }
        host!!.destroy()
        host = null
        // Destroying the host closes its remaining relay session, seen here as end of stream.
        assertEquals(-1, last.socket.inputStream.read())
        assertTrue(captureStopped())
    }
}
