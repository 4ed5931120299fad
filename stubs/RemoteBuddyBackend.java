/*
 * Stand-in for the Remote Buddy backend, which is not part of this repository: a small working
 * replacement of its control server (7002), signal server (7000) and relay (7001), on loopback,
 * over TLS with its own self-signed certificate (stubs/backend.p12). It pairs viewers with hosts
 * and relays their bytes for real; the control server is a plain stand-in for the account service
 * and approves every client.
 *
 * Start: java stubs/RemoteBuddyBackend.java   (it prints the settings that point the app at it)
 */

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RemoteBuddyBackend {

    private static final char[] PASSWORD = "remotebuddy".toCharArray();

    /** Registered hosts: Buddy ID to its signal connection. */
    private static final Map<String, Socket> hosts = new ConcurrentHashMap<>();
    /** Waiting requesters: "host|requester" to the requester's signal connection. */
    private static final Map<String, Socket> requests = new ConcurrentHashMap<>();
    private static final Set<String> sessionTickets = ConcurrentHashMap.newKeySet();
    private static final Set<String> relayTokens = ConcurrentHashMap.newKeySet();
    /** Relay sessions made by CREATE: session ID to its token and the viewer's connection. */
    private static final Map<String, Object[]> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        System.out.println("-Devnotra.server.ip=127.0.0.1 -Devnotra.server.fingerprint=" + start());
        Thread.currentThread().join();
    }

    /**
     * Starts the three servers once per JVM and returns the certificate's SHA-256 fingerprint.
     */
    public static synchronized String start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("evnotra.backend.keystore", "stubs/backend.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(keyStore.getCertificate("backend").getEncoded())) {
            fingerprint.append(String.format("%02X", b));
        }
        if (System.getProperty("evnotra.backend.started") == null) {
            System.setProperty("evnotra.backend.started", "true");
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            serve(tls, 7002, RemoteBuddyBackend::control);
            serve(tls, 7000, RemoteBuddyBackend::signal);
            serve(tls, 7001, RemoteBuddyBackend::relay);
        }
        return fingerprint.toString();
    }

    private interface Handler {
        void handle(Socket socket) throws Exception;
    }

    private interface Task {
        void run() throws Exception;
    }

    private static void serve(SSLContext tls, int port, Handler handler) throws IOException {
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        background(() -> {
            while (true) {
                Socket socket = server.accept();
                background(() -> handler.handle(socket));
            }
        });
    }

    private static void background(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception ignored) {
                // A peer that goes away ends only its own connection.
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** One STATUS line (JSON) in, one JSON line out. */
    private static void control(Socket socket) throws Exception {
        try (socket) {
            String request = readLine(socket.getInputStream());
            if (request == null) {
                return;
            }
            if (!"STATUS".equals(jsonString(request, "command"))) {
                send(socket, "{\"ok\":false,\"error\":\"unknown command\"}");
                return;
            }
            String installationId = jsonString(request, "installation_id");
            if (installationId == null || installationId.isBlank()) {
                installationId = UUID.randomUUID().toString();
            }
            String ticket = UUID.randomUUID().toString();
            sessionTickets.add(ticket);
            send(socket, "{\"ok\":true,\"installation_id\":\"" + installationId + "\",\"session_ticket\":\"" + ticket + "\"}");
        }
    }

    private static String jsonString(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Pipe-separated lines; a REGISTER makes this connection the host of its Buddy ID. */
    private static void signal(Socket socket) throws Exception {
        String hostId = null;
        try (socket) {
            String line;
            while ((line = readLine(socket.getInputStream())) != null) {
                String[] parts = line.trim().split("\\|");
                String command = parts[0];
                if (command.equals("REGISTER") && parts.length >= 2) {
                    hostId = parts[1];
                    hosts.put(hostId, socket);
                    send(socket, "REGISTERED");
                } else if (command.equals("CONNECT") && parts.length == 3) {
                    Socket host = hosts.get(parts[1]);
                    if (host == null) {
                        send(socket, "OFFLINE|" + parts[1]);
                    } else {
                        requests.put(parts[1] + "|" + parts[2], socket);
                        send(socket, "REQUEST_SENT|" + parts[1]);
                        send(host, "INCOMING|" + parts[2]);
                    }
                } else if ((command.equals("ACCEPT") || command.equals("REJECT")) && parts.length == 2 && hostId != null) {
                    Socket requester = requests.remove(hostId + "|" + parts[1]);
                    if (requester == null) {
                        send(socket, "ERROR|no request from " + parts[1]);
                    } else if (command.equals("REJECT")) {
                        send(requester, "REJECTED|" + hostId);
                    } else {
                        String token = UUID.randomUUID().toString();
                        relayTokens.add(token);
                        send(socket, "AUTH_TOKEN|" + parts[1] + "|" + token);
                        send(requester, "ACCEPTED|" + hostId + "|" + token);
                    }
                } else if (command.equals("RELAY") && parts.length == 5) {
                    Socket host = hosts.get(parts[1]);
                    if (host == null) {
                        send(socket, "ERROR|" + parts[1] + " is offline");
                    } else {
                        send(host, "RELAY|" + parts[2] + "|" + parts[3] + "|" + parts[4]);
                        send(socket, "RELAY_SENT|" + parts[1]);
                    }
                } else {
                    send(socket, "ERROR|cannot serve " + command);
                }
            }
        } finally {
            if (hostId != null) {
                hosts.remove(hostId, socket);
            }
        }
    }

    /** CREATE opens a session for the viewer; JOIN from the host pairs the two connections. */
    private static void relay(Socket socket) throws Exception {
        String[] parts = String.valueOf(readLine(socket.getInputStream())).split("\\|");
        if (parts[0].equals("CREATE") && parts.length == 3
                && relayTokens.remove(parts[1]) && sessionTickets.remove(parts[2])) {
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, new Object[] {parts[1], socket});
            send(socket, "SESSION|" + sessionId);
            return;
        }
        Object[] session = parts[0].equals("JOIN") && parts.length == 3 ? sessions.get(parts[1]) : null;
        if (session == null || !session[0].equals(parts[2])) {
            try (socket) {
                send(socket, "ERROR|" + (parts[0].equals("CREATE") ? "invalid token or ticket" : "no such session"));
            }
            return;
        }
        sessions.remove(parts[1]);
        Socket viewer = (Socket) session[1];
        send(viewer, "RELAY_READY");
        send(socket, "RELAY_READY");
        background(() -> copy(viewer, socket));
        copy(socket, viewer);
    }

    /** Copies bytes until either side closes, then closes both. */
    private static void copy(Socket from, Socket to) throws IOException {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        }
    }

    /** Reads up to '\n' byte by byte, so the raw bytes after the line stay unread. */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int next;
        while ((next = input.read()) != '\n') {
            if (next < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            }
            if (next != '\r') {
                line.write(next);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void send(Socket socket, String line) throws IOException {
        OutputStream output = socket.getOutputStream();
        synchronized (socket) {
            output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
        }
    }
}
