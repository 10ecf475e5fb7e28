// Stand-in for the relay server that ByteVia connects to (relay.example:1984), which these machines lack.
// It is not the relay: it listens on 127.0.0.1:1984, serves each connection in its own thread,
// prints each chunk it receives in hex and sends the same bytes back.
// Run it with: java stubs/EchoRelay.java

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoRelay {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(1984, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Stand-in relay listening on 127.0.0.1:1984");
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> echo(socket)).start();
            }
        }
    }

    private static void echo(Socket socket) {
        try (socket) {
            System.out.println("Connection from " + socket.getRemoteSocketAddress());
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    hex.append(String.format("%02x ", buffer[i]));
                }
                System.out.println("received " + n + " bytes: " + hex);
                out.write(buffer, 0, n);
            }
            System.out.println("Connection closed");
        } catch (Exception e) {
            System.out.println("Connection failed: " + e);
        }
    }
}
