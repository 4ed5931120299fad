package com.evnotra.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.io.BufferedReader
import java.io.EOFException
import java.io.InputStreamReader
import java.io.PrintWriter
import javax.net.ssl.SSLSocket

class AndroidHostService : Service() {
    private var workerThread: Thread? = null
    /**
     * Written on the main thread and read on worker threads, so it is volatile.
     */
    @Volatile private var running = false
    @Volatile private var signalSocket: SSLSocket? = null
    /**
     * Keyed by requester ID, it holds a token until a matching RELAY consumes it.
     */
    private val internetAuthTokens = java.util.concurrent.ConcurrentHashMap<String, String>()
    /**
     * The open relay connections, which onDestroy closes so that their sessions end.
     */
    private val relaySockets = java.util.concurrent.ConcurrentHashMap.newKeySet<SSLSocket>()

    companion object {
        @Volatile
        private var mediaProjectionResultCode: Int? = null
        @Volatile
        private var mediaProjectionResultData: Intent? = null
        const val EXTRA_BUDDY_ID = "BUDDY_ID"
        private const val EXTRA_REQUESTER_ID = "REQUESTER_ID"
        private const val ACTION_ACCEPT = "com.evnotra.app.HOST_ACCEPT"
        private const val ACTION_REJECT = "com.evnotra.app.HOST_REJECT"
        private const val INCOMING_NOTIFICATION_ID = 1002
        private const val SIGNAL_PORT = 7000
        private const val TAG = "EvnoTraHost"
        fun setMediaProjectionPermission(resultCode: Int, data: Intent) {
                mediaProjectionResultCode = resultCode
                // A copy is stored, so later changes to the caller's Intent do not affect it.
                mediaProjectionResultData = Intent(data)
                Log.i(TAG, "MediaProjection permission stored")
        }
    }

    /**
     * The service cannot be bound. It is driven only by start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun startHostForeground() {
        val channelId = "remote_buddy_host"
        val channel = NotificationChannel(
            channelId,
            "Remote Buddy Host",
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "Remote Buddy remote connection service"
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
        val openAppIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(this, channelId)
            .setContentTitle("Remote Buddy")
            .setContentText("Ready for remote connections")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
        // ID 1001 differs from the request notification's ID, so cancelling a request leaves the
        // foreground notification in place.
        startForeground(1001, notification)
    }

    private fun sendSignalResponse(command: String, requesterId: String) {
        // Without a requester ID there is nothing to answer, so nothing is sent.
        if (requesterId.isBlank()) {
            return
        }

        // The signal socket is written from a new thread because onStartCommand runs on the main
        // thread.
        Thread {
            try {
                val socket = signalSocket ?: throw Exception("Signal socket is not connected")

                // Locking the socket keeps concurrent response threads from interleaving their
                // lines.
                synchronized(socket) {
                    val writer = PrintWriter(socket.getOutputStream(), true)
                    // A response is one line such as ACCEPT|abc123.
                    writer.println("$command|$requesterId")
                }

                Log.i(TAG, "$command sent for $requesterId")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send $command for $requesterId", e)
            }
        }.apply {
            name = "EvnoTra-Signal-Response"
            start()
        }
    }

    private fun showIncomingConnectionNotification(requesterId: String) {
        val channelId = "remote_buddy_incoming"
        val channel = NotificationChannel(
            channelId,
            "Remote Buddy Connections",
            NotificationManager.IMPORTANCE_HIGH
        )

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)

        val acceptIntent = Intent(this, AndroidHostService::class.java).apply {
            action = ACTION_ACCEPT
            putExtra(EXTRA_REQUESTER_ID, requesterId)
        }

        val rejectIntent = Intent(this, AndroidHostService::class.java).apply {
            action = ACTION_REJECT
            putExtra(EXTRA_REQUESTER_ID, requesterId)
        }

        val acceptPendingIntent = PendingIntent.getService(
            this,
            requesterId.hashCode(),
            acceptIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val rejectPendingIntent = PendingIntent.getService(
            this,
            requesterId.hashCode() + 1,
            rejectIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = Notification.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Remote Buddy connection request")
            .setContentText("$requesterId wants to connect")
            .setAutoCancel(true)
            .addAction(0, "ACCEPT", acceptPendingIntent)
            .addAction(0, "REJECT", rejectPendingIntent)
            .build()

        // A new request replaces any earlier request notification under the same ID, and ACCEPT
        // and REJECT cancel that ID.
        manager.notify(INCOMING_NOTIFICATION_ID, notification)

        Log.i(TAG, "Incoming notification shown for $requesterId")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This runs on every start command, including ACCEPT, REJECT and a missing buddy ID,
        // before any branch returns.
        startHostForeground()
        val action = intent?.action
        val requesterId = intent?.getStringExtra(EXTRA_REQUESTER_ID)?.trim() ?: ""
        val buddyId = intent?.getStringExtra(EXTRA_BUDDY_ID)?.trim() ?: ""

        if (action == ACTION_ACCEPT) {
            sendSignalResponse("ACCEPT", requesterId)

            val manager = getSystemService(NotificationManager::class.java)
            manager.cancel(INCOMING_NOTIFICATION_ID)

            // After a sticky restart the intent is null, so action and buddy ID are empty and the
            // blank-ID branch below stops the service.
            return START_STICKY
        }

        if (action == ACTION_REJECT) {
            sendSignalResponse("REJECT", requesterId)

            val manager = getSystemService(NotificationManager::class.java)
            manager.cancel(INCOMING_NOTIFICATION_ID)

            return START_STICKY
        }

        if (buddyId.isBlank()) {
            Log.e(TAG, "Host start rejected: Buddy ID missing")
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands reuse the running loop. A different buddy ID sent while the loop
        // is running is ignored.
        if (!running) {
            running = true
            workerThread = Thread { registrationLoop(buddyId) }.apply {
                name = "EvnoTra-Android-Host"
                start()
            }
        }
        return START_STICKY
    }

    private fun registrationLoop(buddyId: String) {
        while (running) {
            var socket: SSLSocket? = null
            try {
                Log.i(TAG, "Connecting to signal server...")
                socket = createPinnedTlsSocket(SIGNAL_PORT)
                // Reads block with no time limit while waiting for signals. Closing the socket in
                // onDestroy is what ends a blocked readLine.
                socket.soTimeout = 0
                signalSocket = socket

                val writer = PrintWriter(socket.getOutputStream(), true)
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                // The pipe character separates fields, so it is replaced in the device name. The
                // name is also limited to 128 characters.
                val name = (Build.MANUFACTURER + " " + Build.MODEL).replace("|", "/").take(128)
                // Signal format: REGISTER|BuddyID|DeviceName|platform
                writer.println("REGISTER|$buddyId|$name|Android")
                val response = reader.readLine() ?: throw Exception("Signal server closed during registration")
                // The first reply must be exactly REGISTERED after trimming. Any other reply drops
                // the connection and leads to a retry.
                if (response.trim() != "REGISTERED") {
                    throw Exception("Registration rejected: $response")
                }
                Log.i(TAG, "REGISTERED as $buddyId")

                while (running) {
                    val line = reader.readLine() ?: throw Exception("Signal server disconnected")
                    val message = line.trim()
                    if (message.isBlank()) {
                        continue
                    }
                    Log.i(TAG, "SIGNAL: $message")
                    handleSignalMessage(message)
                }
            } catch (e: Exception) {
                // Once running is false, the exception is the expected result of onDestroy closing
                // the socket, so it is not logged.
                if (running) Log.e(TAG, "Signaling error", e)
            } finally {
                // The field is cleared only if it still holds this socket, so cleanup cannot wipe
                // a socket published after it.
                if (signalSocket === socket) {
                    signalSocket = null
                }
                try { socket?.close() } catch (_: Exception) {}
            }
            // Every failure, including a rejected registration, waits 5 seconds before
            // reconnecting. onDestroy's interrupt cuts the sleep short.
            if (running) {
                try {
                    Thread.sleep(5000)
                } catch (_: InterruptedException) {}
            }
        }
    }

    private fun handleSignalMessage(message: String) {
        val parts = message.split("|")
        // The command is matched case-insensitively. Its fields are positional and separated by
        // pipes.
        val command = parts.firstOrNull()?.uppercase() ?: ""

        when (command) {
            "INCOMING" -> {
                val requesterId = parts.getOrNull(1)?.trim() ?: ""
                Log.i(TAG, "INCOMING from $requesterId")

                if (requesterId.isNotBlank()) {
                    showIncomingConnectionNotification(requesterId)
                }

                return
            }
            "AUTH_TOKEN" -> {
                val requesterId = parts.getOrNull(1)?.trim() ?: ""
                val token = parts.getOrNull(2)?.trim() ?: ""

                if (requesterId.isBlank() || token.isBlank()) {
                    Log.e(TAG, "Invalid AUTH_TOKEN signal")
                    return
                }

                // Each requester holds one token at a time, and a later AUTH_TOKEN replaces the
                // earlier one.
                internetAuthTokens[requesterId] = token
                Log.i(TAG, "AUTH_TOKEN stored for $requesterId")
                return
            }
            "RELAY" -> {
                val requesterId = parts.getOrNull(1)?.trim() ?: ""
                val sessionId = parts.getOrNull(2)?.trim() ?: ""
                val token = parts.getOrNull(3)?.trim() ?: ""
                val storedToken = internetAuthTokens[requesterId]

                // These checks run in order: all fields present, then a stored token, then an
                // exact match. Each failure ignores the RELAY.
                if (requesterId.isBlank() || sessionId.isBlank() || token.isBlank()) {
                    Log.e(TAG, "Invalid RELAY signal")
                    return
                }

                if (storedToken == null) {
                    Log.e(TAG, "RELAY rejected: no AUTH_TOKEN for $requesterId")
                    return
                }

                if (storedToken != token) {
                    Log.e(TAG, "RELAY rejected: token mismatch for $requesterId")
                    return
                }

                // The token is removed before the handshake starts, so each AUTH_TOKEN authorizes
                // only one RELAY.
                internetAuthTokens.remove(requesterId)
                Log.i(TAG, "RELAY authorized: requester=$requesterId session=$sessionId")
                startRelayHandshake(requesterId, sessionId, token)
                return
            }
        }

        Log.i(TAG, "Unhandled signal: $message")
    }

    private fun startRelayHandshake(requesterId: String, sessionId: String, token: String) {
        Thread {
            var relaySocket: SSLSocket? = null
            var mediaProjection: android.media.projection.MediaProjection? = null

            try {
                Log.i(TAG, "Connecting to relay for $requesterId")

                relaySocket = createPinnedTlsSocket(7001)
                relaySockets += relaySocket
                // The 15 second limit only covers the JOIN, RELAY_READY and READY exchange.
                relaySocket.soTimeout = 15000

                val input = relaySocket.getInputStream()
                val output = relaySocket.getOutputStream()

                val joinLine = "JOIN|$sessionId|$token\n"
                output.write(joinLine.toByteArray(Charsets.UTF_8))
                output.flush()

                val responseBuffer = java.io.ByteArrayOutputStream()

                // The reply is read one byte at a time instead of through a BufferedReader, so no
                // bytes after the newline are pulled into a buffer before the raw READY exchange.
                while (true) {
                    val next = input.read()

                    if (next < 0) {
                        throw EOFException("Relay closed before RELAY_READY")
                    }

                    if (next == '\n'.code) {
                        break
                    }

                    // Carriage returns are dropped so CRLF and LF line endings both work.
                    if (next != '\r'.code) {
                        responseBuffer.write(next)
                    }

                    // A reply longer than 16384 bytes without a newline fails the handshake
                    // instead of growing the buffer without limit.
                    if (responseBuffer.size() > 16384) {
                        throw Exception("Relay response too long")
                    }
                }

                val response = String(responseBuffer.toByteArray(), Charsets.UTF_8).trim()

                if (response != "RELAY_READY") {
                    throw Exception("Expected RELAY_READY, got: $response")
                }

                Log.i(TAG, "RELAY_READY received for $requesterId")

                val hostTrigger = "RBOK!".toByteArray(Charsets.UTF_8)
                output.write(hostTrigger)
                output.flush()

                val readyBuffer = ByteArray(5)
                var readyOffset = 0

                // A single read may return fewer than the 5 bytes asked for, so the loop continues
                // until all 5 have arrived.
                while (readyOffset < readyBuffer.size) {
                    val read = input.read(readyBuffer, readyOffset, readyBuffer.size - readyOffset)

                    if (read < 0) {
                        throw EOFException("Relay closed before READY")
                    }

                    readyOffset += read
                }

                val ready = String(readyBuffer, Charsets.UTF_8)

                // This is an exact 5-byte match with no trimming.
                if (ready != "READY") {
                    throw Exception("Expected READY, got: $ready")
                }

                // The limit is cleared once connected, so an idle control channel does not time
                // out.
                relaySocket.soTimeout = 0
                Log.i(TAG, "HOST RELAY CONNECTED: requester=$requesterId session=$sessionId")
                Log.i(TAG, "Starting Android screen stream for $requesterId")
                // This returns the projection once capture is set up, and frames are written on the
                // capture handler thread until the finally below stops it. If no MediaProjection
                // permission is stored it throws, and the relay socket is closed.
                mediaProjection = startScreenStreaming(output)

                val reader = BufferedReader(InputStreamReader(input))

                // The running flag and the interrupt state are checked only between lines. The
                // loop otherwise ends when the relay closes its side.
                while (running && !Thread.currentThread().isInterrupted) {
                    val command = reader.readLine() ?: break

                    Log.i(TAG, "HOST CONTROL COMMAND: $command")

                    val parts = command.split("|")

                    // A tap line looks like UP|left|540.0|1200.0. Other buttons and unparsable
                    // coordinates are ignored.
                    if (parts.size == 4 && parts[0] == "UP" && parts[1].equals("left", ignoreCase = true)) {
                        val x = parts[2].toFloatOrNull()
                        val y = parts[3].toFloatOrNull()

                        if (x != null && y != null) {
                            val accepted = EvnoTraAccessibilityService.performTap(x, y)
                            Log.i(TAG, "ANDROID TAP x=$x y=$y accepted=$accepted")
                        }
                    }

                    // A swipe line is SWIPE|startX|startY|endX|endY|durationMs, and the command
                    // word may be any case.
                    if (parts.size == 6 && parts[0].equals("SWIPE", ignoreCase = true)) {
                        val startX = parts[1].toFloatOrNull()
                        val startY = parts[2].toFloatOrNull()
                        val endX = parts[3].toFloatOrNull()
                        val endY = parts[4].toFloatOrNull()
                        val durationMs = parts[5].toLongOrNull()

                        if (
                            startX != null &&
                            startY != null &&
                            endX != null &&
                            endY != null &&
                            durationMs != null
                        ) {
                            val accepted = EvnoTraAccessibilityService.performSwipe(
                                startX = startX,
                                startY = startY,
                                endX = endX,
                                endY = endY,
                                durationMs = durationMs
                            )

                            Log.i(
                                TAG,
                                "ANDROID SWIPE start=$startX,$startY end=$endX,$endY duration=$durationMs accepted=$accepted"
                            )
                        }
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "Relay handshake failed for $requesterId", e)

            } finally {
                mediaProjection?.stop()
                relaySocket?.let { relaySockets.remove(it) }

                try {
                    relaySocket?.close()
                } catch (_: Exception) {}

                Log.i(TAG, "Relay connection closed for $requesterId")
            }

        }.apply {
            name = "EvnoTra-Host-Relay"
            start()
        }
    }

    private fun startScreenStreaming(output: java.io.OutputStream): android.media.projection.MediaProjection {
        val resultCode = mediaProjectionResultCode
            ?: throw IllegalStateException("MediaProjection result code missing")

        val resultData = mediaProjectionResultData
            ?: throw IllegalStateException("MediaProjection permission missing")

        val projectionManager =
            getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE)
                    as android.media.projection.MediaProjectionManager

        val mediaProjection =
            projectionManager.getMediaProjection(
                resultCode,
                Intent(resultData)
            ) ?: throw IllegalStateException("Unable to create MediaProjection")

        val metrics = resources.displayMetrics
        val windowManager =
            getSystemService(android.content.Context.WINDOW_SERVICE)
                    as android.view.WindowManager

        val width: Int
        val height: Int

        // Both branches give the full display size, including system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = windowManager.maximumWindowMetrics.bounds
            width = bounds.width()
            height = bounds.height()
        } else {
            val size = android.graphics.Point()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealSize(size)

            width = size.x
            height = size.y
        }

        val density = metrics.densityDpi

        Log.i(TAG, "Starting screen capture: ${width}x${height} density=$density")

        val handlerThread = android.os.HandlerThread("EvnoTra-ScreenCapture")
        handlerThread.start()

        val handler = android.os.Handler(handlerThread.looper)

        // Only 2 images can be held at once. acquireLatestImage skips older frames, so slow
        // encoding or a slow network drops frames instead of queueing them.
        val imageReader =
            android.media.ImageReader.newInstance(
                width,
                height,
                android.graphics.PixelFormat.RGBA_8888,
                2
            )

        var virtualDisplay: android.hardware.display.VirtualDisplay? = null

        // When capture stops, the virtual display is released, the reader is closed and the
        // handler thread exits once its pending work is done.
        mediaProjection.registerCallback(
            object : android.media.projection.MediaProjection.Callback() {
                override fun onStop() {
                    Log.i(TAG, "MediaProjection stopped")
                    virtualDisplay?.release()

                    try {
                        imageReader.close()
                    } catch (_: Exception) {}

                    handlerThread.quitSafely()
                }
            },
            handler
        )

        virtualDisplay = mediaProjection.createVirtualDisplay(
            "EvnoTraScreen",
            width,
            height,
            density,
            android.hardware.display.DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader.surface,
            null,
            handler
        )

        imageReader.setOnImageAvailableListener(
            { reader ->
                var image: android.media.Image? = null

                try {
                    image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener

                    val plane = image.planes[0]
                    val buffer = plane.buffer
                    val pixelStride = plane.pixelStride
                    val rowStride = plane.rowStride
                    // Rows in the buffer can be longer than width pixels. For example, width 1080
                    // with pixelStride 4 and rowStride 4352 gives rowPadding 4352 - 4320 = 32
                    // bytes.
                    val rowPadding = rowStride - pixelStride * width

                    // The bitmap is widened to cover the padding so copyPixelsFromBuffer matches
                    // the buffer's row layout. In the example that is 1080 + 32 / 4 = 1088 pixels,
                    // and the crop below removes the extra 8 columns.
                    val bitmapWidth = width + rowPadding / pixelStride

                    val bitmap =
                        android.graphics.Bitmap.createBitmap(
                            bitmapWidth,
                            height,
                            android.graphics.Bitmap.Config.ARGB_8888
                        )

                    bitmap.copyPixelsFromBuffer(buffer)

                    val cropped =
                        android.graphics.Bitmap.createBitmap(
                            bitmap,
                            0,
                            0,
                            width,
                            height
                        )

                    // The padded bitmap is freed as soon as the crop exists, which limits peak
                    // memory per frame.
                    bitmap.recycle()

                    val jpegStream = java.io.ByteArrayOutputStream()

                    cropped.compress(
                        android.graphics.Bitmap.CompressFormat.JPEG,
                        60,
                        jpegStream
                    )

                    cropped.recycle()

                    val jpeg = jpegStream.toByteArray()

                    if (jpeg.isNotEmpty()) {
                        // Frame: 'F' marker, then JPEG length, width, height and two zero ints
                        val header =
                            java.nio.ByteBuffer
                                .allocate(20)
                                .order(java.nio.ByteOrder.BIG_ENDIAN)
                                .putInt(jpeg.size)
                                .putInt(width)
                                .putInt(height)
                                .putInt(0)
                                .putInt(0)
                                .array()

                        // Marker, header and body are written as one unit under the stream's lock.
                        // A 50,000 byte JPEG goes out as 1 + 20 + 50,000 = 50,021 bytes.
                        synchronized(output) {
                            output.write(byteArrayOf('F'.code.toByte()))
                            output.write(header)
                            output.write(jpeg)
                            output.flush()
                        }
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "Screen frame failed", e)
                } finally {
                    try {
                        // Every acquired image must be closed, including on failure. Otherwise the
                        // reader runs out of its 2 slots and no new frames can be acquired.
                        image?.close()
                    } catch (_: Exception) {}
                }
            },
            handler
        )

        Log.i(TAG, "SCREEN STREAM READY")
        return mediaProjection
    }
    /**
     * Clearing running first means loops see the stop. Closing the sockets unblocks readLine, and
     * the interrupt wakes the retry sleep.
     */
    override fun onDestroy() {
        running = false

        try {
            signalSocket?.close()
        } catch (_: Exception) {}

        signalSocket = null
        relaySockets.forEach {
            try { it.close() } catch (_: Exception) {}
        }
        workerThread?.interrupt()
        workerThread = null
        super.onDestroy()
    }
}
