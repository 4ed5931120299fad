/*
 * Shows a remote desktop that arrives as JPEG frames over a TLS relay, and sends touches and keys
 * back as newline-terminated text commands. onCreate reads the session extras and composes
 * RemoteViewerScreen, which keeps all view state in remembered state holders and hands those
 * holders to runRemoteViewerSession and detectViewerTouches. runViewerRelay runs the handshake
 * over the data and listener ports, then loops reading frames and delivers each one on the main
 * thread. Once it publishes relayOutput, the send methods write commands under relayWriteLock from
 * any thread. disconnectViewer and the end of runViewerRelay both clear relayOutput and
 * relaySocket, after which every send does nothing.
 */
package com.evnotra.app

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RemoteViewerActivity : ComponentActivity() {

    /**
     * listenerPort takes only the one short RELAY routing request, while dataPort carries the
     * session itself: the handshake, the frames and all input commands.
     */
    private val listenerPort = 7000
    private val dataPort = 7001

    /**
     * Set on the IO thread once the handshake finishes, read by sendViewerCommands from other
     * threads, and cleared by disconnectViewer on the main thread. Volatile makes each of these
     * threads see the latest value; null means commands are dropped.
     */
    @Volatile
    private var relayOutput: OutputStream? = null

    /**
     * Assigned as soon as the data socket opens, before the handshake, so disconnectViewer can
     * close it and end a session that is still connecting.
     */
    @Volatile
    private var relaySocket: SSLSocket? = null

    /**
     * Held for a whole sendViewerCommands call, so the lines of one command group, such as MOVE,
     * DOWN and UP, are never interleaved with another thread's lines on the shared stream.
     */
    private val relayWriteLock = Any()

    /**
     * Runs the hidden field's sends one at a time, so keys reach the relay in the order typed.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val keyboardDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Missing intent extras become empty strings, so the screen always receives non-null ids and
     * tokens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Asks the window to resize when the soft keyboard opens, rather than letting the keyboard
        // cover the content.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        enterImmersiveMode()

        val targetBuddyId = intent.getStringExtra("TARGET_BUDDY_ID").orEmpty()
        val requesterBuddyId = intent.getStringExtra("REQUESTER_BUDDY_ID").orEmpty()
        val relayToken = intent.getStringExtra("RELAY_TOKEN").orEmpty()
        val sessionTicket = intent.getStringExtra("SESSION_TICKET").orEmpty()

        setContent {
            MaterialTheme {
                RemoteViewerScreen(
                    targetBuddyId = targetBuddyId,
                    requesterBuddyId = requesterBuddyId,
                    relayToken = relayToken,
                    sessionTicket = sessionTicket
                )
            }
        }
    }

    /**
     * Hides the status and navigation bars and lays the content out behind them, so the remote
     * image can use the whole display.
     */
    private fun enterImmersiveMode() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }

    /**
     * The flags are applied again each time the window regains focus, so the immersive layout
     * returns after the window has lost focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            enterImmersiveMode()
        }
    }

    /**
     * Closing the relay socket here means a session still running after the screen goes away does
     * not keep the connection open.
     */
    override fun onDestroy() {
        disconnectViewer()
        super.onDestroy()
    }

    /**
     * All state lives in separately remembered holders, because the holder objects themselves are
     * passed to the session and touch code, which can read and write current values without
     * recomposition capturing stale ones.
     */
    @Composable
    private fun RemoteViewerScreen(
        targetBuddyId: String,
        requesterBuddyId: String,
        relayToken: String,
        sessionTicket: String
    ) {
        val bitmapState = remember { mutableStateOf<Bitmap?>(null) }
        var bitmap by bitmapState
        val statusState = remember { mutableStateOf("Connecting...") }
        var status by statusState
        val connectedState = remember { mutableStateOf(false) }
        var connected by connectedState
        val remoteWidthState = remember { mutableIntStateOf(0) }
        var remoteWidth by remoteWidthState
        val remoteHeightState = remember { mutableIntStateOf(0) }
        var remoteHeight by remoteHeightState
        val remoteLeftState = remember { mutableIntStateOf(0) }
        val remoteTopState = remember { mutableIntStateOf(0) }
        val bitmapWidthState = remember { mutableIntStateOf(0) }
        var bitmapWidth by bitmapWidthState
        val bitmapHeightState = remember { mutableIntStateOf(0) }
        var bitmapHeight by bitmapHeightState
        val viewerSizeState = remember { mutableStateOf(IntSize.Zero) }
        var viewerSize by viewerSizeState
        val keyboardOpenState = remember { mutableStateOf(false) }
        var keyboardOpen by keyboardOpenState

        // The hidden field always keeps this character so that a backspace
        // from the IME is still visible as a change of the text.
        val keyboardSentinelText = "•"

        // The cursor sits after the sentinel, so text the IME inserts appears after it and a
        // deletion removes the sentinel itself.
        var keyboardInput by remember {
            mutableStateOf(
                TextFieldValue(
                    text = keyboardSentinelText,
                    selection = TextRange(keyboardSentinelText.length)
                )
            )
        }

        val keyboardFocusRequester = remember { FocusRequester() }
        val keyboardController = LocalSoftwareKeyboardController.current
        val focusManager = LocalFocusManager.current
        val scope = rememberCoroutineScope()

        // This effect restarts whenever keyboardOpen flips, which cancels any pending delays from
        // the previous run. The hidden field is composed only while keyboardOpen and connected are
        // both true. The 250 ms and 150 ms pauses let it come into the layout before focus is
        // requested and the IME is shown.
        LaunchedEffect(keyboardOpen) {
            if (keyboardOpen) {
                // The sentinel is reset on each opening, so leftover text from an earlier session
                // is never sent as new input.
                keyboardInput = TextFieldValue(
                    text = keyboardSentinelText,
                    selection = TextRange(keyboardSentinelText.length)
                )
                delay(250)
                keyboardFocusRequester.requestFocus()
                delay(150)
                keyboardController?.show()
            } else {
                keyboardController?.hide()
                focusManager.clearFocus()
            }
        }

        // The session sets the status, connected, the frame and its sizes; the status is visible only
        // while no frame has arrived, because the image replaces the status text.
        LaunchedEffect(targetBuddyId, relayToken) {
            // The keys are targetBuddyId and relayToken, so the session is launched once per
            // target and token. It is cancelled when the screen leaves the composition.
            runRemoteViewerSession(
                targetBuddyId = targetBuddyId,
                requesterBuddyId = requesterBuddyId,
                relayToken = relayToken,
                sessionTicket = sessionTicket,
                status = statusState,
                connected = connectedState,
                bitmap = bitmapState,
                bitmapWidth = bitmapWidthState,
                bitmapHeight = bitmapHeightState,
                remoteWidth = remoteWidthState,
                remoteHeight = remoteHeightState,
                remoteLeft = remoteLeftState,
                remoteTop = remoteTopState,
                keyboardOpen = keyboardOpenState
            )
        }

        // onSizeChanged records the same box size that the Fit image fills, so touch mapping uses
        // the real on-screen geometry.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .onSizeChanged { size ->
                    viewerSize = IntSize(size.width, size.height)
                }
                .pointerInput(
                    connected,
                    remoteWidth,
                    remoteHeight,
                    bitmapWidth,
                    bitmapHeight,
                    viewerSize,
                    keyboardOpen
                ) {
                    detectViewerTouches(
                        connected = connectedState,
                        keyboardOpen = keyboardOpenState,
                        activity = this@RemoteViewerActivity,
                        scope = scope,
                        viewerSize = viewerSizeState,
                        bitmapWidth = bitmapWidthState,
                        bitmapHeight = bitmapHeightState,
                        remoteWidth = remoteWidthState,
                        remoteHeight = remoteHeightState,
                        remoteLeft = remoteLeftState,
                        remoteTop = remoteTopState
                    )
                },
            contentAlignment = Alignment.TopStart
        ) {
            if (bitmap != null) {
                // ContentScale.Fit scales by the smaller axis ratio and centres the result, which
                // is the same letterbox maths mapViewerTouch inverts.
                Image(
                    bitmap = bitmap!!.asImageBitmap(),
                    contentDescription = "Remote Desktop",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    status,
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White
                )
            }

            // Shows the remote screen size as received with the latest frame. It stays at 0 x 0
            // until a frame arrives.
            if (connected) {
                Text(
                    text = "${remoteWidth} x ${remoteHeight}",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(10.dp)
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color.White
                )
            }

            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The keyboard toggle appears only while connected, which is also a condition for
                // the key panel and the hidden field to be composed.
                if (connected) {
                    Button(
                        onClick = {
                            keyboardOpen = !keyboardOpen
                        }
                    ) {
                        Text(if (keyboardOpen) "HIDE KEYBOARD" else "KEYBOARD")
                    }
                }

                // Closing hides the keyboard first, then closes the relay socket and finishes.
                // onDestroy's second disconnectViewer call then finds both fields null.
                Button(
                    onClick = {
                        keyboardOpen = false
                        disconnectViewer()
                        finish()
                    }
                ) {
                    Text("X")
                }
            }

            if (keyboardOpen && connected) {
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.80f))
                        .padding(6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Remote keyboard active",
                        modifier = Modifier.padding(start = 8.dp, bottom = 4.dp),
                        color = Color.White
                    )

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each button launches its own IO coroutine, so presses made in quick
                        // succession are not ordered among themselves. relayWriteLock still keeps
                        // each press's DOWN and UP lines together.
                        ViewerKeyButton(label = "Esc", onClick = { scope.launch(Dispatchers.IO) { sendViewerKeyPress("esc") } })
                        ViewerKeyButton(label = "Tab", onClick = { scope.launch(Dispatchers.IO) { sendViewerKeyPress("tab") } })
                        ViewerKeyButton(label = "Enter", onClick = { scope.launch(Dispatchers.IO) { sendViewerKeyPress("enter") } })
                        ViewerKeyButton(label = "⌫", onClick = { scope.launch(Dispatchers.IO) { sendViewerKeyPress("backspace") } })
                        ViewerKeyButton(label = "←", onClick = { scope.launch(Dispatchers.IO) { sendViewerKeyPress("left") } })
                        ViewerKeyButton(label = "↑", onClick = { scope.launch(Dispatchers.IO) { sendViewerKeyPress("up") } })
                        ViewerKeyButton(label = "↓", onClick = { scope.launch(Dispatchers.IO) { sendViewerKeyPress("down") } })
                        ViewerKeyButton(label = "→", onClick = { scope.launch(Dispatchers.IO) { sendViewerKeyPress("right") } })
                        ViewerKeyButton(label = "Home", onClick = { scope.launch(Dispatchers.IO) { sendViewerKeyPress("home") } })
                        ViewerKeyButton(label = "End", onClick = { scope.launch(Dispatchers.IO) { sendViewerKeyPress("end") } })
                        ViewerKeyButton(label = "Del", onClick = { scope.launch(Dispatchers.IO) { sendViewerKeyPress("delete") } })
                    }

                    // A 2 dp field with transparent text stays invisible but can hold focus and
                    // receive IME input. Every change is turned into key commands, and the field
                    // is then reset to the sentinel.
                    BasicTextField(
                        value = keyboardInput,
                        onValueChange = { valueFromIme ->
                            val newText = valueFromIme.text

                            // The sentinel was deleted: the user pressed backspace.
                            if (newText.isEmpty()) {
                                // Backspace goes through keyboardDispatcher as well, so it stays
                                // in order with characters typed before it.
                                scope.launch(keyboardDispatcher) {
                                    sendViewerKeyPress("backspace")
                                }

                                keyboardInput = TextFieldValue(
                                    text = keyboardSentinelText,
                                    selection = TextRange(keyboardSentinelText.length)
                                )
                                return@BasicTextField
                            }

                            val textToSend = if (newText.startsWith(keyboardSentinelText)) {
                                newText.drop(keyboardSentinelText.length)
                            } else {
                                newText
                            }

                            if (textToSend.isNotEmpty()) {
                                // The whole string is sent in one single-threaded job, so its
                                // characters reach the relay in order and before any later input.
                                scope.launch(keyboardDispatcher) {
                                    textToSend.forEach { sendViewerTypedCharacter(it) }
                                }
                            }

                            keyboardInput = TextFieldValue(
                                text = keyboardSentinelText,
                                selection = TextRange(keyboardSentinelText.length)
                            )
                        },
                        modifier = Modifier
                            .size(2.dp)
                            .focusRequester(keyboardFocusRequester),
                        textStyle = TextStyle(color = Color.Transparent),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Ascii,
                            imeAction = ImeAction.None
                        )
                    )
                }
            }
        }
    }

    /**
     * A Button with tighter padding, so the row of special keys fits more keys before it has to
     * scroll.
     */
    @Composable
    private fun ViewerKeyButton(
        label: String,
        onClick: () -> Unit
    ) {
        Button(
            onClick = onClick,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
        ) {
            Text(label)
        }
    }

    /**
     * Returns a human-readable exit reason rather than throwing. Every early return and every
     * exception still passes through finally, which clears the shared fields and closes both
     * sockets. onConnected and each onFrame call run on the main thread.
     */
    internal suspend fun runViewerRelay(
        targetBuddyId: String,
        requesterBuddyId: String,
        relayToken: String,
        sessionTicket: String,
        onConnected: () -> Unit,
        onFrame: (Bitmap, Int, Int, Int, Int) -> Unit
    ): String = withContext(Dispatchers.IO) {
        var routeSocket: SSLSocket? = null
        var dataSocket: SSLSocket? = null
        var exitReason = "Disconnected"

        try {
            dataSocket = createPinnedTlsSocket(dataPort)
            relaySocket = dataSocket
            // Handshake reads give up after 20 seconds. The resulting timeout exception is not a
            // SocketException, so it lands in the generic handler.
            dataSocket.soTimeout = 20000

            val dataInput = dataSocket.getInputStream()
            val dataOutput = dataSocket.getOutputStream()

            // The data connection first asks the relay for a session and expects a line of the
            // form SESSION|<id>.
            writeViewerLine(dataOutput, "CREATE|${relayToken}|${sessionTicket}")

            val createResponse = readViewerLine(dataInput)

            if (!createResponse.startsWith("SESSION|")) {
                return@withContext "Relay create failed"
            }

            val sessionId = createResponse
                .substringAfter("SESSION|")
                .trim()

            if (sessionId.isBlank()) {
                return@withContext "Relay session ID missing"
            }

            // A second, short-lived connection asks the listener to route the target to this session.
            routeSocket = createPinnedTlsSocket(listenerPort)
            // The routing connection gets a 15 second read timeout for its single reply.
            routeSocket.soTimeout = 15000

            val routeOutput = routeSocket.getOutputStream()

            writeViewerLine(
                routeOutput,
                "RELAY|${targetBuddyId}|${requesterBuddyId}|${sessionId}|${relayToken}"
            )

            val routeResponse = readViewerLine(routeSocket.getInputStream())

            try {
                routeSocket.close()
            } catch (_: Exception) {
            }

            // It is set to null after closing, so finally does not try to close it again.
            routeSocket = null

            // The reply must echo the exact target id, as in RELAY_SENT|<targetBuddyId>. Any other
            // text, including a different id, counts as a routing failure.
            if (routeResponse != "RELAY_SENT|${targetBuddyId}") {
                return@withContext "Relay routing failed"
            }

            // The data connection then blocks until the relay reports that the far side has
            // joined.
            val relayReady = readViewerLine(dataInput)

            if (relayReady != "RELAY_READY") {
                return@withContext "Remote relay failed"
            }

            // After the text lines, the stream switches to raw bytes: exactly five bytes must
            // equal RBOK!, and READY goes back as five bytes with no newline.
            val relayProof = String(readViewerExact(dataInput, 5))

            if (relayProof != "RBOK!") {
                return@withContext "Remote handshake failed"
            }

            dataOutput.write("READY".toByteArray())
            dataOutput.flush()

            // relayOutput is published only after READY is written, so commands sent earlier are
            // dropped instead of mixing into the handshake bytes.
            relayOutput = dataOutput
            // A timeout of zero lets the frame loop wait without limit between frames.
            dataSocket.soTimeout = 0

            withContext(Dispatchers.Main) {
                onConnected()
            }

            // Each frame: type byte 'F', 20-byte header (size, width, height, left, top), then JPEG data.
            while (true) {
                // The loop ends only through an exception: an end of stream, a closed socket or a
                // bad packet.
                val type = readViewerExact(dataInput, 1)[0].toInt()

                // There is no other packet type than 'F' and no recovery, so any other byte ends
                // the session.
                if (type != 'F'.code) {
                    throw Exception("Invalid packet type")
                }

                val headerBytes = readViewerExact(dataInput, 20)

                // The header is five big-endian 32-bit ints read in order. For example, bytes 00
                // 00 10 00 give a jpegSize of 4096.
                val header = ByteBuffer
                    .wrap(headerBytes)
                    .order(ByteOrder.BIG_ENDIAN)

                val jpegSize = header.int
                val screenWidth = header.int
                val screenHeight = header.int
                val offsetX = header.int
                val offsetY = header.int

                // Sizes of zero or less, and sizes above 20,000,000 bytes, are refused before any
                // buffer is allocated.
                if (jpegSize <= 0 || jpegSize > 20_000_000) {
                    throw Exception("Invalid frame size")
                }

                val jpegBytes = readViewerExact(dataInput, jpegSize)
                // decodeByteArray returns null for data it cannot decode, and that is turned into
                // an exception that ends the session.
                val frameBitmap = BitmapFactory.decodeByteArray(
                    jpegBytes,
                    0,
                    jpegBytes.size
                ) ?: throw Exception("JPEG decode failed")

                withContext(Dispatchers.Main) {
                    onFrame(
                        frameBitmap,
                        screenWidth,
                        screenHeight,
                        offsetX,
                        offsetY
                    )
                }
            }

        } catch (_: SocketException) {
            exitReason = "Disconnected"
        } catch (_: EOFException) {
            // An EOFException means readViewerLine or readViewerExact reached end of stream.
            exitReason = "Remote PC disconnected"
        } catch (error: Exception) {
            error.printStackTrace()
            exitReason = "Session ended: ${error.message}"
        } finally {
            relayOutput = null
            relaySocket = null

            try {
                routeSocket?.close()
            } catch (_: Exception) {
            }

            try {
                dataSocket?.close()
            } catch (_: Exception) {
            }
        }

        exitReason
    }

    // Maps a touch on the letterboxed image to remote screen coordinates.
    internal fun mapViewerTouch(
        position: Offset,
        viewSize: IntSize,
        imageWidth: Int,
        imageHeight: Int,
        remoteWidth: Int,
        remoteHeight: Int,
        remoteLeft: Int,
        remoteTop: Int
    ): Pair<Int, Int>? {
        if (viewSize.width <= 0 || viewSize.height <= 0) {
            return null
        }

        if (imageWidth <= 0 || imageHeight <= 0) {
            return null
        }

        if (remoteWidth <= 0 || remoteHeight <= 0) {
            return null
        }

        val scaleX = viewSize.width.toFloat() / imageWidth.toFloat()
        val scaleY = viewSize.height.toFloat() / imageHeight.toFloat()
        // Example: a 1000x500 view and an 800x600 image give scaleX 1.25 and scaleY 0.833. The
        // scale is therefore 0.833, the shown size is 666.7x500 and offsetX is 166.7.
        val scale = minOf(scaleX, scaleY)

        val displayedWidth = imageWidth * scale
        val displayedHeight = imageHeight * scale
        val offsetX = (viewSize.width - displayedWidth) / 2f
        val offsetY = (viewSize.height - displayedHeight) / 2f

        if (
            position.x < offsetX ||
            position.x > offsetX + displayedWidth ||
            position.y < offsetY ||
            position.y > offsetY + displayedHeight
        ) {
            return null
        }

        // Continuing the example, a touch at (500, 250) gives videoX 0.5 and videoY 0.5. With a
        // 1920x1080 remote screen that maps to (960, 540), plus remoteLeft and remoteTop.
        val videoX = (position.x - offsetX) / displayedWidth
        val videoY = (position.y - offsetY) / displayedHeight

        // A touch exactly on the right edge gives videoX 1.0, which is 1920. coerceIn clamps it to
        // 1919, so results stay inside the remote screen.
        val localX = (videoX * remoteWidth)
            .toInt()
            .coerceIn(0, remoteWidth - 1)

        val localY = (videoY * remoteHeight)
            .toInt()
            .coerceIn(0, remoteHeight - 1)

        return Pair(
            remoteLeft + localX,
            remoteTop + localY
        )
    }

    internal fun sendViewerMouseMove(x: Int, y: Int) {
        sendViewerCommands("MOVE|$x|$y")
    }

    /**
     * The pointer is moved before the press, so DOWN and UP land where the touch was.
     */
    internal fun sendViewerMouseClick(button: String, x: Int, y: Int) {
        sendViewerCommands(
            "MOVE|$x|$y",
            "DOWN|$button|$x|$y",
            "UP|$button|$x|$y"
        )
    }

    internal fun sendViewerSwipe(
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int,
        duration: Long
    ) {
        sendViewerCommands(
            "SWIPE|$startX|$startY|$endX|$endY|$duration"
        )
    }

    /**
     * A key press is a DOWN line followed by an UP line, sent under one lock so no other command
     * can come between them.
     */
    internal fun sendViewerKeyPress(keyName: String) {
        sendViewerCommands(
            "KEY|DOWN|$keyName",
            "KEY|UP|$keyName"
        )
    }

    /**
     * Tab, newline and carriage return are sent as named keys, and space as "space". Other control
     * characters are dropped. Any other character is sent as its own key name, for example 'a'
     * becomes KEY|DOWN|a then KEY|UP|a.
     */
    internal fun sendViewerTypedCharacter(character: Char) {
        when (character) {
            '\t' -> sendViewerKeyPress("tab")
            '\n', '\r' -> sendViewerKeyPress("enter")
            ' ' -> sendViewerKeyPress("space")

            // '|' separates protocol fields, so it is typed as shift + backslash.
            '|' -> {
                sendViewerCommands(
                    "KEY|DOWN|shift",
                    "KEY|DOWN|\\",
                    "KEY|UP|\\",
                    "KEY|UP|shift"
                )
            }

            else -> {
                if (!Character.isISOControl(character.code)) {
                    sendViewerKeyPress(character.toString())
                }
            }
        }
    }

    /**
     * Each command is written followed by '\n' and all are flushed once at the end. When
     * relayOutput is null the call returns at once, and write failures are swallowed, so callers
     * never see an error.
     */
    private fun sendViewerCommands(vararg commands: String) {
        synchronized(relayWriteLock) {
            try {
                val output = relayOutput ?: return

                for (command in commands) {
                    output.write("$command\n".toByteArray())
                }

                output.flush()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * relayOutput is cleared before the socket is closed, so sends made during shutdown return
     * early instead of writing to a closed stream.
     */
    private fun disconnectViewer() {
        relayOutput = null

        try {
            relaySocket?.close()
        } catch (_: Exception) {
        }

        relaySocket = null
    }

    private fun writeViewerLine(output: OutputStream, line: String) {
        output.write("$line\n".toByteArray())
        output.flush()
    }

    /**
     * Reads byte by byte up to '\n', dropping '\r', so none of the raw bytes that follow the line
     * are read ahead.
     */
    private fun readViewerLine(input: InputStream): String {
        val line = ByteArrayOutputStream()

        while (true) {
            val next = input.read()

            if (next < 0) {
                throw EOFException("Relay closed the connection")
            }

            if (next == '\n'.code) {
                return String(line.toByteArray())
            }

            if (next != '\r'.code) {
                line.write(next)
            }
        }
    }

    /**
     * read may return fewer bytes than asked for, so the loop keeps reading into the remaining
     * space until count bytes arrive. A count of 0 returns an empty array without reading, and an
     * end of stream throws EOFException.
     */
    private fun readViewerExact(input: InputStream, count: Int): ByteArray {
        val bytes = ByteArray(count)
        var offset = 0

        while (offset < count) {
            val read = input.read(bytes, offset, count - offset)

            if (read < 0) {
                throw EOFException("Relay closed the connection")
            }

            offset += read
        }

        return bytes
    }
}
