package com.evnotra.app

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/** Starts the backend replacement in stubs/ (once per JVM) and points the app at it. */
fun useBackend() {
    val fingerprint = Class.forName("RemoteBuddyBackend").getMethod("start").invoke(null) as String
    System.setProperty("evnotra.server.fingerprint", fingerprint)
    System.setProperty("evnotra.server.ip", "127.0.0.1")
}

/** A peer of the app (a PC host or a viewer) on the backend, through the app's own pinned socket. */
class Peer(port: Int) : Closeable {
    val socket = createPinnedTlsSocket(port).apply { soTimeout = 10000 }

    fun send(line: String) = write("$line\n".toByteArray())

    fun write(bytes: ByteArray) {
        socket.outputStream.write(bytes)
        socket.outputStream.flush()
    }

    fun line(): String {
        val line = ByteArrayOutputStream()
        while (true) {
            when (val next = socket.inputStream.read()) {
                -1, '\n'.code -> return line.toString()
                else -> line.write(next)
            }
        }
    }

    fun bytes(count: Int): String = String(socket.inputStream.readNBytes(count))

    override fun close() = socket.close()
}

/**
 * A test's own server on 127.0.0.2 with the replacement's certificate: each connection's first
 * line gets the bytes that [reply] gives for it, and a null reply closes the connection.
 */
class ScriptedServer(port: Int, private val reply: (String) -> String?) : Closeable {
    private val server: ServerSocket

    init {
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream("stubs/backend.p12").use { keyStore.load(it, "remotebuddy".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, "remotebuddy".toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = tls.serverSocketFactory.createServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(InetAddress.getByName("127.0.0.2"), port))
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { answer(socket) }
            }
        }
    }

    private fun answer(socket: Socket) = socket.use {
        val request = it.getInputStream().bufferedReader().readLine() ?: return
        val answer = reply(request) ?: return
        it.getOutputStream().write(answer.toByteArray())
        it.getOutputStream().flush()
        // Open a little longer, so that the app's answers (such as READY) still find the connection.
        Thread.sleep(500)
    }

    override fun close() = server.close()
}
