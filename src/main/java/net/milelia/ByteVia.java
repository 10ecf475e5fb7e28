/*
 * Relays TCP connections: each accepted local connection gets its own thread, which opens a
 * connection to the configured remote address and copies bytes both ways through a selector. Bytes
 * from the local side pass through a 256-entry byte substitution table before forwarding, and
 * bytes from the remote side are mapped back by reverse lookup. The table is one field shared by
 * all connection threads. It is rebuilt from the secret and a ten-minute time window, and is
 * touched only inside the synchronized encode and decode. initOptions must run before run, which
 * then blocks in the accept loop.
 */
package net.milelia;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ByteVia {
    private static final int MAX_UDP_CLIENTS = 10;
    /**
     * Substitution table; after updateCipher it is a permutation of 0..255, so entry b is the
     * replacement for byte value b.
     */
    private byte[] cipher = new byte[256];
    private Options options = new Options();
    private DatagramSocket udpSocket;
    private ServerSocket tcpSocket;
    private Map<InetAddress, Integer> clients = new HashMap<>();
    /**
     * Window the table was built for; -1 matches no window getTime returns for current clocks, so
     * the first encode or decode always builds the table.
     */
    private int cipherTime = -1;

    public static void main(String[] args) {
        ByteVia byteVia = new ByteVia();
        byteVia.initOptions();
        byteVia.run();
    }

    /**
     * Fixed configuration; run and every connection handler read these values, so this must be
     * called first.
     */
    public void initOptions() {
        options.localPort = 1948;
        options.bindAddress = "0.0.0.0";
        options.remoteHost = "relay.example";
        options.remotePort = 1984;
        options.bufferSize = 4096;
        options.encrypt = true;
        options.log = 1;
        options.secret = 52341;
        options.proto = "tcp";
        options.mode = "client";
    }

    public void run() {
        if (options.log > 0) {
            System.out.println("NetVia Java");
            System.out.println("  proto: " + options.proto);
            System.out.println("  local: " + options.bindAddress + ":" + options.localPort);
            System.out.println("  remote: " + options.remoteHost + ":" + options.remotePort);
            System.out.println("  mode: " + options.mode);
            System.out.println("  encrypt: " + options.encrypt);
        }
        try {
            tcpServerLoop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Accepts forever, handing each connection to a new thread; an IOException from bind or accept
     * ends the loop and run returns.
     */
    private void tcpServerLoop() {
        try {
            ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();
            serverSocketChannel.socket().bind(new InetSocketAddress(options.bindAddress, options.localPort));

            while (true) {
                SocketChannel socketChannel = serverSocketChannel.accept();
                System.out.println("Accepted connection");
                new Thread(() -> handleTcpClient(socketChannel)).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleTcpClient(SocketChannel clientSocketChannel) {
        // The try closes the local channel, remote channel and selector on every exit, so one side
        // reaching end of stream tears down the whole pair.
        try (clientSocketChannel; SocketChannel remoteSocketChannel = SocketChannel.open();
             Selector selector = SelectorProvider.provider().openSelector()) {
            // Connecting while still in blocking mode means the connection is established before
            // the channel is switched to non-blocking.
            remoteSocketChannel.connect(new InetSocketAddress(options.remoteHost, options.remotePort));
            System.out.println("Connected to remote server at " + options.remoteHost + ":" + options.remotePort);

            // One buffer serves both directions; a read never exceeds bufferSize bytes, so the
            // transformed copy always fits back into it.
            ByteBuffer buffer = ByteBuffer.allocate(options.bufferSize);

            clientSocketChannel.configureBlocking(false);
            remoteSocketChannel.configureBlocking(false);

            // The attachment records the direction: client data is encoded and sent to remote,
            // remote data is decoded and sent to client.
            clientSocketChannel.register(selector, SelectionKey.OP_READ, "client");
            remoteSocketChannel.register(selector, SelectionKey.OP_READ, "remote");

            while (true) {
                selector.select();
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

                while (keyIterator.hasNext()) {
                    SelectionKey key = keyIterator.next();
                    // The selector never clears its selected set itself, so without this removal
                    // the same key would be handled again on the next pass.
                    keyIterator.remove();

                    if (key.isReadable()) {
                        SocketChannel socketChannel = (SocketChannel) key.channel();
                        String ch = (String) key.attachment();
                        buffer.clear();

                        // A non-blocking read can return 0, which falls through to the next
                        // select.
                        int bytesRead = socketChannel.read(buffer);
                        if (bytesRead > 0) {
                            if (options.log > 2) {
                                System.out.println("Data read from " + ch + ", bytes: " + bytesRead);
                            }

                            // position counts the bytes just read, e.g. 512 bytes read gives a
                            // 512-byte array.
                            byte[] data = new byte[buffer.position()];
                            buffer.flip();
                            buffer.get(data);

                            if (options.log > 3) {
                                printBuffer(data);
                            }

                            if (ch == "client") {
                                encode(data);
                                buffer.clear();
                                buffer.put(data);
                                buffer.flip();
                                // A non-blocking write may send only part of the buffer, so this
                                // spins until every byte is out.
                                while (buffer.hasRemaining()) {
                                    remoteSocketChannel.write(buffer);
                                }
                            } else {
                                decode(data);
                                buffer.clear(); // Resetear el buffer
                                buffer.put(data); // Colocar los datos desencriptados en el buffer
                                buffer.flip(); // Preparar el buffer para lectura
                                while (buffer.hasRemaining()) {
                                    clientSocketChannel.write(buffer); // Enviar datos desencriptados al cliente
                                }
                            }
                        } else if (bytesRead == -1) {
                            // End of stream on either side ends this connection's handler.
                            key.cancel();
                            socketChannel.close();
                            return;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances the state with three shift-xor steps and writes it back through the one-element
     * array so shuffle can draw a sequence; a zero state stays zero.
     */
    private int xorshift32(int[] state) {
        int x = state[0];
        x ^= x << 13;
        x ^= x >>> 17;
        x ^= x << 5;
        state[0] = x;
        return x;
    }

    private void shuffle(int h) {
        int i = cipher.length;
        int[] state = new int[1];

        state[0] = h;
        // Swaps from the last index down to 1. Masking with 0xFF turns a negative remainder into
        // 0..255, so k may exceed i but stays inside the table, and since only swaps happen the
        // table stays a permutation.
        for (; --i > 0;) {
            int k = xorshift32(state) % (i + 1) & 0xFF;
            byte tmp = cipher[i];
            cipher[i] = cipher[k];
            cipher[k] = tmp;
        }
    }

    /**
     * Mixes the seed bits with operations that wrap on int overflow; the same input always gives
     * the same seed.
     */
    private int getHash(int h) {
        h ^= 61 ^ (h >>> 16);
        h += h << 3;
        h ^= h >>> 4;
        h *= 0x27d4eb2d;
        h ^= h >>> 15;
        return h;
    }

    /**
     * Whole ten-minute windows since the epoch, e.g. 1,800 seconds gives window 3; the table
     * changes only when this value changes.
     */
    private int getTime() {
        return (int) (Instant.now().getEpochSecond() / 600);
    }

    private void updateCipher() {
        int t = getTime();

        if (t == cipherTime) {
            return;
        }

        // Reset to identity first so the result depends only on the secret and the window, not on
        // the previous table.
        for (int i = 0; i < 256; ++i) {
            cipher[i] = (byte) i;
        }

        // The product wraps on overflow, which only changes the seed fed to the hash.
        int h = getHash(options.secret * t);

        if (options.log > 2) {
            System.out.printf(" seed: %X\n", h);
        }
        // Dumps the identity table here and the shuffled table below, only when log is above 2.
        if (options.log > 1) {
            if (options.log > 2) {
                printBuffer(cipher);
            }
        }

        shuffle(h);
        if (options.log > 1) {
            if (options.log > 2) {
                printBuffer(cipher);
            }
        }

        cipherTime = t;
    }

    /**
     * Hex dump, sixteen bytes per line, between the two marker lines.
     */
    private void printBuffer(byte[] buffer) {
        System.out.println("---");
        for (int i = 0; i < buffer.length; i++) {
            System.out.printf("%02x ", buffer[i]);
            if ((i + 1) % 16 == 0) {
                System.out.println("");
            }
        }
        System.out.println("===");
    }

    /**
     * Replaces each byte in place by its table entry, with & 0xFF turning the signed byte into an
     * index 0..255. With encrypt off the data is left unchanged; the result is always 0.
     */
    private synchronized int encode(byte[] buffer) {
        int length = buffer.length;
        if (!options.encrypt) return 0;

        updateCipher();

        for (int i = 0; i < length; ++i) {
            buffer[i] = cipher[buffer[i] & 0xFF];
        }

        if (options.log > 0) {
            // Blanks fifty columns after a carriage return, then rewrites, so the status line is
            // overwritten instead of scrolling.
            System.out.printf("\r%-50s", " ");
            System.out.printf("\r%s encode %d bytes ", getCurrentTimestamp(), length);
            System.out.flush();
        }

        return 0;
    }

    private synchronized int decode(byte[] buffer) {
        int length = buffer.length;
        if (!options.encrypt) return 0;

        updateCipher();

        // Inverts the table by searching for the entry equal to each byte, up to 256 comparisons
        // per byte; exactly one index matches because the table is a permutation. The table of the
        // window current at decode time is used, so bytes round-trip only if they were encoded
        // under the same secret and window.
        for (int i = 0; i < length; ++i) {
            for (int j = 0; j < 256; ++j) {
                if (cipher[j] == buffer[i]) {
                    buffer[i] = (byte) j;
                    break;
                }
            }
        }

        if (options.log > 0) {
            System.out.printf("\r%-50s", " ");
            System.out.printf("\r%s decode %d bytes ", getCurrentTimestamp(), length);
            System.out.flush();
        }

        return 0;
    }

    private String getCurrentTimestamp() {
        // A new formatter per call, so no formatter instance is shared between threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date());
    }

    /**
     * Plain settings holder; in the shown code proto and mode are only printed.
     */
    static class Options {
        String proto;
        int localPort;
        String bindAddress;
        String remoteHost;
        int remotePort;
        int bufferSize;
        boolean encrypt;
        /**
         * Verbosity: above 0 prints the banner and status lines, above 2 read counts, seeds and
         * table dumps, above 3 hex dumps of relayed data.
         */
        int log;
        int secret;
        String mode;
    }
}
