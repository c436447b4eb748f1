/*
 * Stands in for the app's outside servers as one local process: the REST backend (Backend), Amazon S3
 * (S3StandIn), Pusher (PusherStandIn) and Facebook's Graph API (GraphStandIn). The data they start from
 * and the TLS certificate are in stubs/server/data (a class path root).
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-ins once per JVM and resets their in-memory state. The JVM running the app
 * needs these settings so that the app's fixed outside addresses lead here:
 * -Djdk.net.hosts.file=stubs/server/data/hosts
 * -Djavax.net.ssl.trustStore=stubs/server/data/standin-tls.p12 -Djavax.net.ssl.trustStorePassword=standin
 * -Dcom.amazonaws.regions.RegionUtils.fileOverride=stubs/server/data/aws-regions.xml
 */
public final class StandIns {

    public static final String HOST = "127.0.0.1";
    public static final int BACKEND_PORT = 8765;
    public static final int S3_PORT = 8766;
    /**
     * The Pusher client connects to wss://ws-<cluster>.pusher.com and the Facebook SDK to
     * https://graph.facebook.com, both on the default TLS port: SniRouter passes each connection on
     * to the Pusher or the Graph stand-in on their own ports.
     */
    public static final int PUSHER_PORT = 443;
    static final int PUSHER_OWN_PORT = 8767;
    static final int GRAPH_PORT = 8768;

    /** Class path names of the data files. */
    static final String SEED = "backend.json";
    static final String KEYSTORE = "standin-tls.p12";
    static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    private static Backend backend;
    /** True when the stand-ins run in another class loader or JVM (e.g. another Robolectric sandbox). */
    private static boolean elsewhere;

    private StandIns() {
    }

    /**
     * Starts the backend, S3, Pusher and Graph stand-ins unless they already run (here, or in another class
     * loader or JVM of this machine); returns when they accept connections.
     */
    public static synchronized void start() {
        if(backend!=null || elsewhere){
            return;
        }
        if(control("GET", "ping") != null){
            elsewhere = true;
            return;
        }
        try {
            BackendState state = BackendState.load();
            SSLContext tls = tls();
            PusherStandIn pusher = new PusherStandIn(new InetSocketAddress(HOST, PUSHER_OWN_PORT), tls, state.pusherKey(), state.pusherSecret());
            pusher.start();
            new GraphStandIn(new InetSocketAddress(HOST, GRAPH_PORT), tls).start();
            new SniRouter(new InetSocketAddress(HOST, PUSHER_PORT), java.util.Map.of("graph.facebook.com", GRAPH_PORT), PUSHER_OWN_PORT).start();
            S3StandIn s3 = new S3StandIn(new InetSocketAddress(HOST, S3_PORT), tls, () -> backend.s3Buckets());
            s3.start();
            backend = new Backend(new InetSocketAddress(HOST, BACKEND_PORT), state, pusher, s3);
            backend.start();
            waitForPort(PUSHER_OWN_PORT);
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins failed to start", e);
        }
    }

    /**
     * Back to the seed: reloads the backend state from the seed file and empties the S3 store
     * (starting the stand-ins first if needed).
     */
    public static synchronized void reset() {
        start();
        try {
            if(elsewhere){
                control("POST", "reset");
            }else{
                backend.reset();
            }
        } catch (IOException e) {
            throw new IllegalStateException("seed file unreadable", e);
        }
    }

    /**
     * The backend's data (the seed as a Gson tree, changed by the requests), for tests to read: the
     * live tree, or a copy when the stand-ins run in another class loader or JVM. Keys starting with
     * "_" are the server's own, e.g. "_outbox" (mails sent) and "_tokens".
     */
    public static synchronized JsonObject data() {
        start();
        return elsewhere ? JsonParser.parseString(control("GET", "data")).getAsJsonObject() : backend.data();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend http://" + HOST + ":" + BACKEND_PORT + "  s3 https://" + HOST + ":" + S3_PORT
                + "  pusher wss://" + HOST + ":" + PUSHER_PORT + "  graph https://" + HOST + ":" + PUSHER_PORT);
        Thread.currentThread().join();
    }

    /** Threads that do not keep the JVM alive (the tests' JVM ends when its tests end). */
    static ThreadFactory daemons(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Calls the backend's /stand-in/<what> control; null when no stand-in answers. */
    private static String control(String method, String what) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://" + HOST + ":" + BACKEND_PORT + "/stand-in/" + what).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(15000);
            if(connection.getResponseCode() != 200){
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(S3StandIn.readAll(in), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads a data file from the class path. */
    static InputStream resource(String name) throws IOException {
        InputStream in = StandIns.class.getClassLoader().getResourceAsStream(name);
        if(in==null){
            throw new IOException("not on the class path: " + name);
        }
        return in;
    }

    /** Server-side TLS with the self-signed certificate of data/standin-tls.p12. */
    static SSLContext tls() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = resource(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The websocket server binds on its own thread; wait until it accepts connections. */
    private static void waitForPort(int port) throws InterruptedException {
        for(int i=0;i<100;i++){
            try (Socket probe = new Socket(HOST, port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("nothing listens on port " + port);
    }
}
