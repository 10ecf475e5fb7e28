package net.milelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs ByteVia as started by main, between a client on port 1948 and an echo relay on 127.0.0.1:1984. */
public class ByteViaTest {
    private final ByteArrayOutputStream relayReceived = new ByteArrayOutputStream();
    private ServerSocket relay;
    private Thread relayThread;

    @BeforeClass
    public static void startByteVia() {
        Thread thread = new Thread(() -> ByteVia.main(new String[0]));
        thread.setDaemon(true);
        thread.start();
    }

    private void startRelay() throws IOException {
        relay = new ServerSocket();
        relay.bind(new InetSocketAddress("127.0.0.1", 1984));
        relayThread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = relay.accept();
                    Thread connection = new Thread(() -> {
                        try (socket) {
                            InputStream in = socket.getInputStream();
                            byte[] buffer = new byte[4096];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                relayReceived.write(buffer, 0, n);
                                socket.getOutputStream().write(buffer, 0, n);
                            }
                        } catch (IOException closed) {
                            // ByteVia closed this connection
                        }
                    });
                    connection.setDaemon(true);
                    connection.start();
                }
            } catch (IOException closed) {
                // the test closed the relay
            }
        });
        relayThread.setDaemon(true);
        relayThread.start();
    }

    @After
    public void stopRelay() throws Exception {
        if (relay != null) {
            relay.close();
            relayThread.join(); // the port is free once its accept has ended
        }
    }

    private static Socket connectClient() throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                Socket client = new Socket("127.0.0.1", 1948);
                client.setSoTimeout(5000);
                return client;
            } catch (ConnectException notListeningYet) {
                if (System.currentTimeMillis() > deadline) {
                    throw notListeningYet;
                }
                Thread.sleep(50);
            }
        }
    }

    private static byte[] echo(Socket client, byte[] message) throws IOException {
        client.getOutputStream().write(message);
        byte[] back = new byte[message.length];
        new DataInputStream(client.getInputStream()).readFully(back);
        return back;
    }

    @Test
    public void relayGetsEncodedBytesAndClientGetsItsTextBack() throws Exception {
        startRelay();
        String first = "hello through the tunnel\n";
        String second = "a second line on the same connection\n";
        try (Socket client = connectClient()) {
            for (String message : new String[] {first, second}) {
                byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
                assertArrayEquals(bytes, echo(client, bytes));
            }
        }
        byte[] plain = (first + second).getBytes(StandardCharsets.UTF_8);
        byte[] received = relayReceived.toByteArray();
        assertEquals(plain.length, received.length);
        assertFalse(Arrays.equals(plain, received));
    }

    @Test
    public void everyByteValueIsMappedToADistinctOneAndBack() throws Exception {
        startRelay();
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        try (Socket client = connectClient()) {
            assertArrayEquals(all, echo(client, all));
        }
        Set<Byte> distinct = new HashSet<>();
        for (byte b : relayReceived.toByteArray()) {
            distinct.add(b);
        }
        assertEquals(256, distinct.size());
    }

    @Test
    public void nextClientIsServedAfterTheFirstDisconnects() throws Exception {
        startRelay();
        byte[] message = "one client after another\n".getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < 2; i++) {
            try (Socket client = connectClient()) {
                assertArrayEquals(message, echo(client, message));
            }
        }
    }

    @Test
    public void secondClientIsServedWhileTheFirstIsConnected() throws Exception {
        startRelay();
        byte[] message = "two clients at once\n".getBytes(StandardCharsets.UTF_8);
        try (Socket first = connectClient(); Socket second = connectClient()) {
            assertArrayEquals(message, echo(first, message));
            assertArrayEquals(message, echo(second, message));
            assertArrayEquals(message, echo(first, message));
        }
    }

    @Test
    public void clientIsClosedWhileRelayIsDownAndServedOnceItIsUp() throws Exception {
        try (Socket client = connectClient()) {
            assertEquals(-1, client.getInputStream().read());
        }
        startRelay();
        byte[] message = "relay is back\n".getBytes(StandardCharsets.UTF_8);
        try (Socket client = connectClient()) {
            assertArrayEquals(message, echo(client, message));
        }
    }
}
