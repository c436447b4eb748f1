/*
 * Stands in for the separate addresses of Facebook's Graph API and Pusher, which both take TLS on
 * port 443 and here both resolve to 127.0.0.1: one listener on 443 passes each connection, TLS
 * untouched, to the stand-in the client's TLS server name (SNI) names.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the first TLS record (the ClientHello), takes its server_name and relays the connection
 * both ways to the port mapped to that name, or to the default port.
 */
final class SniRouter {

    private final ServerSocket server;
    private final Map<String, Integer> ports;
    private final int defaultPort;
    private final ExecutorService threads = Executors.newCachedThreadPool(StandIns.daemons("tls-router"));

    SniRouter(InetSocketAddress address, Map<String, Integer> ports, int defaultPort) throws IOException {
        this.ports = ports;
        this.defaultPort = defaultPort;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(address);
    }

    void start() {
        threads.execute(() -> {
            while(true){
                try {
                    Socket client = server.accept();
                    threads.execute(() -> route(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void route(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            byte[] header = in.readNBytes(5);
            if(header.length < 5){
                return;
            }
            byte[] hello = in.readNBytes(((header[3] & 0xff) << 8) | (header[4] & 0xff));
            int port = ports.getOrDefault(serverName(hello), defaultPort);
            try (Socket upstream = new Socket(StandIns.HOST, port)) {
                OutputStream up = upstream.getOutputStream();
                up.write(header);
                up.write(hello);
                threads.execute(() -> relay(upstream, c));
                relay(c, upstream);
            }
        } catch (IOException e) {
            // The client or the stand-in went away: the connection ends, as it would.
        }
    }

    /** Copies from one socket to the other until the end, then ends the other's output. */
    private static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // closed from the other side
        }
    }

    /** The host name of a ClientHello's server_name extension, or null. */
    static String serverName(byte[] hello) {
        try {
            int p = 4 + 2 + 32;                                  // handshake header, version, random
            p += 1 + (hello[p] & 0xff);                          // session id
            p += 2 + u16(hello, p);                              // cipher suites
            p += 1 + (hello[p] & 0xff);                          // compression methods
            int end = p + 2 + u16(hello, p);
            for(p += 2; p + 4 <= end; p += 4 + u16(hello, p + 2)){
                if(u16(hello, p) == 0){                          // server_name: list length, type, name length, name
                    return new String(hello, p + 9, u16(hello, p + 7), StandardCharsets.US_ASCII);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // not a ClientHello
        }
        return null;
    }

    private static int u16(byte[] b, int p) {
        return ((b[p] & 0xff) << 8) | (b[p + 1] & 0xff);
    }
}
