/*
 * Runs the phone side of a remote-control client: a Compose screen lets the user either connect to
 * a PC by its RB-style ID or offer this phone for control. Connecting takes two steps over pinned
 * TLS to the same server address. First, requestControlTicket sends a JSON STATUS request to the
 * control port and must get back a session ticket. Then connectToEvnoTra sends a pipe-delimited
 * CONNECT line to the signal port and waits for the PC to accept and return a relay token, and
 * both results go to RemoteViewerActivity as extras. Offering control goes through MainActivity,
 * which asks for screen-capture consent before starting AndroidHostService with this phone's ID,
 * and the phone's ID and the server-issued installation id persist in the remote_buddy shared
 * preferences.
 */
package com.evnotra.app

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

// The system properties evnotra.server.fingerprint and evnotra.server.ip point the app at another
// server, such as the replacement in stubs/; the given values stay the defaults.
private val SERVER_CERT_FINGERPRINT get() =
    System.getProperty("evnotra.server.fingerprint") ?: "D93D7A6065D81C6E525F1879FE00CE975EAAF19F6D6EADBA8044D1FDE92A3C6B"

/**
 * Both properties use a getter, so the value is read on every access and a property set at run
 * time applies to the next socket opened by createPinnedTlsSocket.
 */
private val SERVER_IP get() = System.getProperty("evnotra.server.ip") ?: "203.0.113.10"

/**
 * Port for the line-based signaling exchange in connectToEvnoTra.
 */
private const val SIGNAL_PORT = 7000

/**
 * Port for the one-line JSON STATUS exchange in requestControlTicket.
 */
private const val CONTROL_PORT = 7002

/**
 * Sent as client_version in the STATUS request; only the server's update_required reply can turn
 * an old version away, nothing here compares it.
 */
private const val CLIENT_VERSION = "1.0.4c"

/**
 * Hosts the home screen and owns the hand-off from the ALLOW REMOTE CONTROL button to the
 * screen-capture consent dialog and then to AndroidHostService.
 */
class MainActivity : ComponentActivity() {

    /**
     * Carries the ID from the button callback to the consent result callback, which runs later; it
     * is a plain field, so it is not kept in the saved-state Bundle.
     */
    private var hostBuddyId = ""

    // Screen-capture consent comes first; the host service starts only once it is given.
    private val screenCaptureConsent =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            val data = result.data

            // A denied or cancelled dialog gives a result code other than RESULT_OK or no data,
            // and then nothing is stored and no service is started.
            if (result.resultCode == RESULT_OK && data != null) {

                // The consent result is handed to AndroidHostService before the start request
                // below is sent.
                AndroidHostService.setMediaProjectionPermission(
                    result.resultCode,
                    data
                )

                // Starts the host as a foreground service, passing the ID saved in hostBuddyId
                // under EXTRA_BUDDY_ID.
                startForegroundService(
                    Intent(
                        this,
                        AndroidHostService::class.java
                    ).putExtra(
                        AndroidHostService.EXTRA_BUDDY_ID,
                        hostBuddyId
                    )
                )
            }
        }

    /**
     * The activity only sets up Compose content; the lambda passed to the screen is the one link
     * from the UI back to the consent launcher registered above.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                EvnoTraHomeScreen(
                    onAllowRemoteControl = { buddyId ->

                        hostBuddyId = buddyId

                        screenCaptureConsent.launch(
                            getSystemService(
                                MediaProjectionManager::class.java
                            ).createScreenCaptureIntent()
                        )
                    }
                )
            }
        }
    }
}

/**
 * Keeps all screen state in remembered Compose state and runs the connect sequence in a coroutine
 * tied to the composition: CONNECT drives requestControlTicket and then connectToEvnoTra, while
 * ALLOW REMOTE CONTROL defers to onAllowRemoteControl.
 */
@Composable
fun EvnoTraHomeScreen(
    onAllowRemoteControl: (String) -> Unit
) {

    // Captured for the preference reads, both network calls and starting RemoteViewerActivity.
    val context = LocalContext.current

    var targetBuddyId by remember {
        mutableStateOf("")
    }

    var androidBuddyId by remember {
        // The remember initializer runs only on first composition, so preferences are read once;
        // on a first run the ID is generated and stored at this point.
        mutableStateOf(getOrCreateAndroidBuddyId(context))
    }

    var status by remember {
        mutableStateOf("Ready")
    }

    // True while a connect attempt runs; it disables the CONNECT button so a second tap cannot
    // start a parallel attempt, and each failure return and the success path set it back to false.
    var isConnecting by remember {
        mutableStateOf(false)
    }

    // Tied to this composition, so a coroutine still running is cancelled when the screen leaves
    // it.
    val scope = rememberCoroutineScope()

    Column(

        modifier =
            Modifier
                .fillMaxSize()
                .padding(
                    horizontal = 24.dp,
                    vertical = 18.dp
                ),

        verticalArrangement =
            Arrangement.Center,

        horizontalAlignment =
            Alignment.CenterHorizontally
    ) {

        Image(

            painter =
                painterResource(
                    R.drawable.remote_buddy_logo
                ),

            contentDescription =
                "Remote Buddy Logo",

            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(180.dp),

            contentScale =
                ContentScale.Fit
        )

        Spacer(
            modifier =
                Modifier.height(8.dp)
        )

        Text(

            text =
                "Android Remote Controller",

            style =
                MaterialTheme.typography.titleMedium
        )

        Spacer(
            modifier =
                Modifier.height(24.dp)
        )

        // Each keystroke is upper-cased, so the field shows the case that will be matched;
        // trimming is left to the click handler.
        OutlinedTextField(

            value =
                targetBuddyId,

            onValueChange = {

                targetBuddyId =
                    it.uppercase(
                        Locale.ROOT
                    )
            },

            label = {

                Text(
                    "PC Remote Buddy ID"
                )
            },

            placeholder = {

                Text(
                    "RB-123-456-789"
                )
            },

            modifier =
                Modifier.fillMaxWidth(),

            singleLine = true
        )

        Spacer(
            modifier =
                Modifier.height(14.dp)
        )

        // Example: typing " rb-123-456-789 " shows " RB-123-456-789 " in the field, trim gives
        // RB-123-456-789 and the regex matches it in full; RB-12-456-789 fails and the handler
        // returns before any network call.
        Button(

            onClick = {

                val target =
                    targetBuddyId
                        .trim()
                        .uppercase(
                            Locale.ROOT
                        )

                val validBuddyId =
                    Regex(
                        """RB-\d{3}-\d{3}-\d{3}"""
                    ).matches(target)

                if (!validBuddyId) {

                    status =
                        "Please enter a valid Buddy ID"
                    return@Button
                }

                scope.launch {

                    isConnecting = true

                    status =
                        "Checking Remote Buddy account..."

                    // The control check uses this phone's own ID, not the target; it must succeed
                    // and yield a session ticket before the signal server is contacted.
                    val control =
                        requestControlTicket(
                            context = context,
                            buddyId = androidBuddyId
                        )

                    if (!control.success) {

                        status =
                            control.message

                        isConnecting = false
                        return@launch
                    }

                    // On success the returned buddyId is the one that was passed in, so the
                    // displayed ID stays the same as what was sent.
                    androidBuddyId =
                        control.buddyId

                    status =
                        "Sending connection request..."

                    // connectToEvnoTra calls onStatus on the main dispatcher, so writing Compose
                    // state from this lambda needs no further switch.
                    val result =
                        connectToEvnoTra(

                            targetBuddyId =
                                target,

                            requesterBuddyId =
                                control.buddyId,

                            sessionTicket =
                                control.sessionTicket,

                            onStatus = {

                                status = it
                            }
                        )

                    if (!result.success) {

                        status =
                            result.message

                        isConnecting = false
                        return@launch
                    }

                    status =
                        "Opening remote desktop..."

                    // The four extras are the hand-off to RemoteViewerActivity: the PC's ID, this
                    // phone's ID, the relay token from the ACCEPTED line and the ticket from the
                    // control step.
                    val intent =
                        Intent(

                            context,

                            RemoteViewerActivity::class.java
                        ).apply {

                            putExtra(
                                "TARGET_BUDDY_ID",
                                target
                            )

                            putExtra(
                                "REQUESTER_BUDDY_ID",
                                control.buddyId
                            )

                            putExtra(
                                "RELAY_TOKEN",
                                result.relayToken
                            )

                            // result.sessionTicket is the control session ticket, passed through
                            // connectToEvnoTra unchanged.
                            putExtra(
                                "SESSION_TICKET",
                                result.sessionTicket
                            )
                        }

                    // After withContext returns, this coroutine is back on the scope's main
                    // dispatcher, so starting the activity and resetting state happen on the UI
                    // thread.
                    context.startActivity(
                        intent
                    )

                    // The screen returns to its idle state once the viewer has been launched.
                    status =
                        "Ready"

                    isConnecting =
                        false
                }
            },

            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(52.dp),

            enabled =
                !isConnecting
        ) {

            Text(
                if (isConnecting) {
                    "CONNECTING..."
                } else {
                    "CONNECT"
                }
            )
        }

        Spacer(
            modifier =
                Modifier.height(20.dp)
        )

        // The spinner is shown only while an attempt is in progress, alongside the disabled
        // button.
        if (isConnecting) {

            CircularProgressIndicator()

            Spacer(
                modifier =
                    Modifier.height(12.dp)
            )
        }

        Text(
            text =
                status,

            style =
                MaterialTheme.typography.bodyLarge
        )

        Spacer(
            modifier =
                Modifier.height(24.dp)
        )

        HorizontalDivider()

        Spacer(
            modifier =
                Modifier.height(14.dp)
        )

        Text(
            text =
                "Your Remote Buddy ID",

            style =
                MaterialTheme.typography.bodySmall
        )

        Spacer(
            modifier =
                Modifier.height(4.dp)
        )

        // Shows this phone's persisted ID, the same value later passed to the host service.
        Text(
            text =
                androidBuddyId,

            style =
                MaterialTheme.typography.titleMedium
        )

        Spacer(
            modifier =
                Modifier.height(14.dp)
        )

        // Only records the waiting status and hands the ID to the activity; the consent dialog and
        // the service start happen in MainActivity.
        Button(

            onClick = {

                status =
                    "Waiting for screen sharing permission"

                onAllowRemoteControl(
                    androidBuddyId
                )
            },

            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(52.dp)
        ) {

            Text(
                "ALLOW REMOTE CONTROL"
            )
        }
    }
}

/**
 * Returns the stored ID when one exists and is not blank; otherwise generates one, stores it and
 * returns it.
 */
fun getOrCreateAndroidBuddyId(
    context: Context
): String {

    val prefs =
        context.getSharedPreferences(
            "remote_buddy",
            Context.MODE_PRIVATE
        )

    val saved =
        prefs.getString(
            "buddy_id",
            null
        )

    if (
        !saved.isNullOrBlank()
    ) {
        return saved
    }

    val random =
        SecureRandom()

    // nextInt(900) yields 0..899, so each part is 100..999 and always three digits: 0 gives 100,
    // 899 gives 999. The %03d padding therefore never adds zeros, and the result always matches
    // the RB-ddd-ddd-ddd pattern the CONNECT button checks.
    val part1 =
        random.nextInt(
            900
        ) + 100

    val part2 =
        random.nextInt(
            900
        ) + 100

    val part3 =
        random.nextInt(
            900
        ) + 100

    val newId =
        String.format(
            "RB-%03d-%03d-%03d",
            part1,
            part2,
            part3
        )

    // apply writes in the background; the caller keeps the returned value in memory, so nothing
    // waits for the write to finish.
    prefs.edit()
        .putString(
            "buddy_id",
            newId
        )
        .apply()

    return newId
}

/**
 * Derives a device value by hashing the Android ID, manufacturer and model joined with '|'; a
 * missing Android ID becomes the literal unknown, so such devices differ only by make and model.
 */
fun getAndroidDeviceFingerprint(
    context: Context
): String {

    val androidId =
        Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown"

    val raw =
        "$androidId|${Build.MANUFACTURER}|${Build.MODEL}"

    val digest =
        MessageDigest.getInstance(
            "SHA-256"
        )

    // The 32-byte SHA-256 digest becomes 64 lowercase hex characters; masking with 0xff turns a
    // negative byte such as -1 into 255, written as ff rather than a sign-extended value.
    return digest.digest(
        raw.toByteArray()
    ).joinToString("") {

        "%02x".format(
            it.toInt() and 0xff
        )
    }
}

/**
 * Returns an empty string until the control server has supplied an id, so the first STATUS request
 * sends installation_id as empty.
 */
fun getInstallationId(
    context: Context
): String {

    return context.getSharedPreferences(
        "remote_buddy",
        Context.MODE_PRIVATE
    ).getString(
        "installation_id",
        ""
    ) ?: ""
}

/**
 * Called only from requestControlTicket, with a non-blank id from the server reply; apply makes
 * the write asynchronous.
 */
fun saveInstallationId(
    context: Context,
    installationId: String
) {

    context.getSharedPreferences(
        "remote_buddy",
        Context.MODE_PRIVATE
    ).edit()
        .putString(
            "installation_id",
            installationId
        )
        .apply()
}

/**
 * Sends one JSON line and reads one JSON line on a pinned TLS connection, then maps the reply to a
 * ControlResult. Checks run in a fixed order, ok, device_mismatch, allowed, update_required and
 * then a non-blank session_ticket, and the first one that fails decides the message.
 */
suspend fun requestControlTicket(
    context: Context,
    buddyId: String
): ControlResult = withContext(
    Dispatchers.IO
) {

    var socket:
            SSLSocket? = null

    try {

        socket =
            createPinnedTlsSocket(
                port =
                    CONTROL_PORT
            )

        // Each blocking read waits at most 15 seconds; a timeout throws and the catch below turns
        // it into a failed result.
        socket.soTimeout =
            15000

        // Auto-flush is on, so println sends the request at once instead of leaving it buffered
        // while readLine waits for the reply.
        val writer =
            PrintWriter(
                socket.getOutputStream(),
                true
            )

        val reader =
            BufferedReader(
                InputStreamReader(
                    socket.getInputStream()
                )
            )

        val request =
            JSONObject().apply {

                put(
                    "command",
                    "STATUS"
                )

                put(
                    "installation_id",
                    getInstallationId(
                        context
                    )
                )

                put(
                    "buddy_id",
                    buddyId
                )

                put(
                    "client_version",
                    CLIENT_VERSION
                )

                put(
                    "platform",
                    "Android"
                )

                put(
                    "computer_name",
                    "${Build.MANUFACTURER} ${Build.MODEL}"
                )

                put(
                    "device_fingerprint",
                    getAndroidDeviceFingerprint(
                        context
                    )
                )
            }

        writer.println(
            request.toString()
        )

        // A null line means the server closed the stream before replying.
        val responseText =
            reader.readLine()
                ?: return@withContext ControlResult(
                    success =
                        false,
                    message =
                        "Control server closed connection"
                )

        // A reply that is not valid JSON throws JSONException, which the catch below reports as a
        // connection failure.
        val response =
            JSONObject(
                responseText
            )

        val ok =
            response.optBoolean(
                "ok",
                false
            )

        val installationId =
            response.optString(
                "installation_id",
                ""
            )

        // The installation id is stored even when the server rejects the client
        if (
            installationId.isNotBlank()
        ) {

            saveInstallationId(
                context =
                    context,
                installationId =
                    installationId
            )
        }

        if (!ok) {

            return@withContext ControlResult(
                success =
                    false,
                message =
                    "Control server rejected Android client"
            )
        }

        val deviceMismatch =
            response.optBoolean(
                "device_mismatch",
                false
            )

        if (deviceMismatch) {

            return@withContext ControlResult(
                success =
                    false,
                message =
                    "Unauthorized Android device"
            )
        }

        // Unlike ok, which defaults to false, allowed defaults to true, so a reply that omits it
        // counts as authorized.
        val allowed =
            response.optBoolean(
                "allowed",
                true
            )

        if (!allowed) {

            return@withContext ControlResult(
                success =
                    false,
                message =
                    "Remote Buddy account is not authorized"
            )
        }

        val updateRequired =
            response.optBoolean(
                "update_required",
                false
            )

        if (updateRequired) {

            return@withContext ControlResult(
                success =
                    false,
                message =
                    "Remote Buddy Android update required"
            )
        }

        val sessionTicket =
            response.optString(
                "session_ticket",
                ""
            )

        if (sessionTicket.isBlank()) {

            return@withContext ControlResult(
                success =
                    false,
                message =
                    "Control server did not issue a session ticket"
            )
        }

        // Success carries back the buddyId passed in, together with the ticket and installation id
        // from this reply.
        ControlResult(
            success =
                true,
            message =
                "Control verified",
            buddyId =
                buddyId,
            installationId =
                installationId,
            sessionTicket =
                sessionTicket
        )

    } catch (
        e: Exception
    ) {

        e.printStackTrace()

        ControlResult(
            success =
                false,
            message =
                "Control connection failed: ${e.message}"
        )

    } finally {

        // Errors from close are swallowed so they cannot replace the result already produced.
        try {
            socket?.close()
        } catch (
            e: Exception
        ) {
        }
    }
}

/**
 * Sends CONNECT|target|requester on the signal port and reads lines until one decides the outcome.
 * The session ticket is not sent to the signal server; it is only copied into the successful
 * result.
 */
suspend fun connectToEvnoTra(
    targetBuddyId: String,
    requesterBuddyId: String,
    sessionTicket: String,
    onStatus: (String) -> Unit
): ConnectResult {

    return withContext(
        Dispatchers.IO
    ) {

        var socket:
                SSLSocket? = null

        try {

            socket =
                createPinnedTlsSocket(
                    port =
                        SIGNAL_PORT
                )

            // The 30-second limit applies to each readLine, not to the whole wait: a REQUEST_SENT
            // line arriving after 20 seconds starts a fresh 30-second window.
            socket.soTimeout =
                30000

            val writer =
                PrintWriter(
                    socket.getOutputStream(),
                    true
                )

            val reader =
                BufferedReader(
                    InputStreamReader(
                        socket.getInputStream()
                    )
                )

            writer.println(
                "CONNECT|$targetBuddyId|$requesterBuddyId"
            )

            while (true) {

                val response =
                    reader.readLine()
                        ?: return@withContext ConnectResult(

                            success =
                                false,

                            message =
                                "Signal server closed connection"
                        )

                // Trimming drops trailing spaces or a carriage return, so the exact comparisons
                // below still match.
                val line =
                    response.trim()

                // Lines that match no branch, such as a REQUEST_SENT for a different ID, are
                // ignored and the loop reads again.
                when {

                    line.isEmpty() -> {
                        continue
                    }

                    line ==
                            "REQUEST_SENT|$targetBuddyId" -> {

                        // onStatus writes Compose state, so it runs on the main dispatcher before
                        // reading continues.
                        withContext(
                            Dispatchers.Main
                        ) {

                            onStatus(
                                "Waiting for remote PC to ACCEPT..."
                            )
                        }
                    }

                    line.startsWith(
                        "ACCEPTED|$targetBuddyId|"
                    ) -> {

                        // limit = 3 keeps later pipes inside the token:
                        // ACCEPTED|RB-111-222-333|ab|cd splits into three parts with ab|cd as the
                        // token, while ACCEPTED|RB-111-222-333| yields an empty third part that is
                        // rejected below.
                        val parts =
                            line.split(
                                "|",
                                limit = 3
                            )

                        val relayToken =
                            if (parts.size == 3) {

                                parts[2].trim()

                            } else {

                                ""
                            }

                        if (
                            relayToken.isBlank()
                        ) {

                            return@withContext ConnectResult(

                                success =
                                    false,

                                message =
                                    "Accepted but relay token missing"
                            )
                        }

                        return@withContext ConnectResult(

                            success =
                                true,

                            message =
                                "Accepted",

                            relayToken =
                                relayToken,

                            sessionTicket =
                                sessionTicket
                        )
                    }

                    line ==
                            "REJECTED|$targetBuddyId" -> {

                        return@withContext ConnectResult(

                            success =
                                false,

                            message =
                                "Connection rejected by remote PC"
                        )
                    }

                    // OFFLINE and ERROR are matched by prefix only, so they end the wait whatever
                    // ID follows.
                    line.startsWith(
                        "OFFLINE|"
                    ) -> {

                        return@withContext ConnectResult(

                            success =
                                false,

                            message =
                                "Buddy ID is offline or incorrect"
                        )
                    }

                    line.startsWith(
                        "ERROR|"
                    ) -> {

                        // The raw server line is kept in the message for diagnosis.
                        return@withContext ConnectResult(

                            success =
                                false,

                            message =
                                "Remote Buddy signaling error: $line"
                        )
                    }
                }
            }

            // The loop ends only through a return or an exception; this gives the try its type.
            throw IllegalStateException("Signal loop ended")

        } catch (
            e: SocketTimeoutException
        ) {

            // Any SocketTimeoutException lands here, including a read that waited over 30 seconds
            // without a line.
            ConnectResult(

                success =
                    false,

                message =
                    "Connection timed out waiting for remote PC"
            )

        } catch (
            e: Exception
        ) {

            e.printStackTrace()

            ConnectResult(

                success =
                    false,

                message =
                    "Connection failed: ${e.message}"
            )

        } finally {

            try {
                socket?.close()
            } catch (
                e: Exception
            ) {
            }
        }
    }
}

/**
 * Opens a TLS socket to SERVER_IP and accepts the server only when its leaf certificate matches
 * the pinned SHA-256 value. The handshake finishes before the socket is returned, so a pin
 * mismatch surfaces as an exception from this call, before either caller writes anything.
 */
fun createPinnedTlsSocket(
    port: Int
): SSLSocket {

    // Trusts only the server certificate whose SHA-256 matches the pinned fingerprint
    val trustManager =
        object : X509TrustManager {

            // Called only when acting as a TLS server, which these client sockets never do.
            override fun checkClientTrusted(
                chain: Array<out X509Certificate>?,
                authType: String?
            ) {
            }

            // Only chain[0], the certificate the server presents for itself, is hashed; no CA
            // chain is built or consulted.
            override fun checkServerTrusted(
                chain: Array<out X509Certificate>?,
                authType: String?
            ) {

                if (
                    chain == null ||
                    chain.isEmpty()
                ) {

                    throw CertificateException(
                        "No server certificate received"
                    )
                }

                val digest =
                    MessageDigest.getInstance(
                        "SHA-256"
                    )

                // Uppercase hex with no separators, 64 characters, compared as an exact string, so
                // a fingerprint given through the system property must use the same form.
                val actualFingerprint =
                    digest.digest(
                        chain[0].encoded
                    ).joinToString("") {

                        "%02X".format(
                            it.toInt() and 0xff
                        )
                    }

                if (
                    actualFingerprint !=
                    SERVER_CERT_FINGERPRINT
                ) {

                    throw CertificateException(
                        "Remote Buddy server certificate mismatch"
                    )
                }
            }

            override fun getAcceptedIssuers():
                    Array<X509Certificate> {

                return arrayOf()
            }
        }

    val sslContext =
        SSLContext.getInstance(
            "TLS"
        )

    // No key managers are given, so the client presents no certificate; the single trust manager
    // takes the place of default CA validation.
    sslContext.init(
        null,
        arrayOf<TrustManager>(
            trustManager
        ),
        SecureRandom()
    )

    // Created unconnected so that the connect timeout below can be applied.
    val socket =
        sslContext.socketFactory.createSocket() as SSLSocket

    // The connect attempt gives up after 5000 ms by throwing SocketTimeoutException.
    socket.connect(

        InetSocketAddress(
            SERVER_IP,
            port
        ),

        5000
    )

    // The explicit handshake runs the pin check now rather than on first I/O.
    socket.startHandshake()

    return socket
}
