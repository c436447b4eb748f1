/*
 * Stands in for Android's HttpURLConnection where the JVM's behaves otherwise in a way the Facebook
 * SDK meets: the SDK puts every Graph connection in chunked streaming mode, which Android applies
 * only when a request body is written, while the JVM's connection then takes every request for one
 * with a body and refuses a GET. Connections to graph.facebook.com get the mode when their body is
 * opened; every other https URL keeps the JVM's connection as it is.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/** The https URL handler of the JVM, installed once per JVM. */
final class AndroidHttps extends URLStreamHandler {

    private static final String GRAPH_HOST = "graph.facebook.com";
    private static boolean installed;

    /** Made before the handler is installed: new URLs made in its context keep the JVM's handler. */
    private final URL jvmHttps;

    private AndroidHttps(URL jvmHttps) {
        this.jvmHttps = jvmHttps;
    }

    static synchronized void install() {
        if(installed){
            return;
        }
        installed = true;
        try {
            URL jvmHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new AndroidHttps(jvmHttps) : null);
        } catch (MalformedURLException | Error e) {
            // Installed already by another class loader of this JVM.
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return android(new URL(jvmHttps, url.toString()).openConnection());
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return android(new URL(jvmHttps, url.toString()).openConnection(proxy));
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }

    private static URLConnection android(URLConnection jvm) {
        return GRAPH_HOST.equals(jvm.getURL().getHost()) ? new BodyStreaming((HttpsURLConnection) jvm) : jvm;
    }

    /** The JVM's connection, with chunked streaming set only when the body is opened. */
    private static final class BodyStreaming extends HttpsURLConnection {

        private final HttpsURLConnection jvm;
        private int chunkLength = -1;

        BodyStreaming(HttpsURLConnection jvm) {
            super(jvm.getURL());
            this.jvm = jvm;
        }

        @Override
        public void setChunkedStreamingMode(int chunkLength) {
            this.chunkLength = chunkLength;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            if(chunkLength >= 0){
                jvm.setChunkedStreamingMode(chunkLength);
            }
            return jvm.getOutputStream();
        }

        @Override
        public void connect() throws IOException {
            jvm.connect();
        }

        @Override
        public void disconnect() {
            jvm.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return jvm.usingProxy();
        }

        @Override
        public String getCipherSuite() {
            return jvm.getCipherSuite();
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return jvm.getLocalCertificates();
        }

        @Override
        public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
            return jvm.getServerCertificates();
        }

        @Override
        public void setRequestProperty(String key, String value) {
            jvm.setRequestProperty(key, value);
        }

        @Override
        public String getRequestProperty(String key) {
            return jvm.getRequestProperty(key);
        }

        @Override
        public void setRequestMethod(String method) throws java.net.ProtocolException {
            jvm.setRequestMethod(method);
        }

        @Override
        public String getRequestMethod() {
            return jvm.getRequestMethod();
        }

        @Override
        public void setConnectTimeout(int timeout) {
            jvm.setConnectTimeout(timeout);
        }

        @Override
        public void setReadTimeout(int timeout) {
            jvm.setReadTimeout(timeout);
        }

        @Override
        public void setDoOutput(boolean doOutput) {
            jvm.setDoOutput(doOutput);
        }

        @Override
        public void setInstanceFollowRedirects(boolean followRedirects) {
            jvm.setInstanceFollowRedirects(followRedirects);
        }

        @Override
        public int getResponseCode() throws IOException {
            return jvm.getResponseCode();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return jvm.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return jvm.getErrorStream();
        }

        @Override
        public String getHeaderField(String name) {
            return jvm.getHeaderField(name);
        }

        @Override
        public int getContentLength() {
            return jvm.getContentLength();
        }
    }
}
