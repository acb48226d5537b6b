/*
 * Stand-in for the software decoder's activation server, reached in-process: the SDK posts to a
 * host under ".example", and this URL handler answers it without any network. Like a licence
 * server that grants nothing, it refuses every activation (code 1002, invalid activation code).
 * It keeps the requests it received. Other https hosts go to the platform's own handler.
 */
package pelvatia.kdc.sdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StandInActivationServer extends URLStreamHandler {

    private static final String REFUSAL = "{\"yn\":false,\"odata\":{\"code\":\"1002\",\"codeMsg\":\"Invalid activation code\"}}";
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static URL platformHttps;

    private StandInActivationServer() {
    }

    /** Routes https requests for hosts under ".example" to this stand-in, once per process. */
    public static synchronized void install() throws IOException {
        if (platformHttps != null) return;
        platformHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new StandInActivationServer() : null);
    }

    /** The request bodies received so far. */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!url.getHost().endsWith(".example")) return new URL(platformHttps, url.toExternalForm()).openConnection();
        return new HttpURLConnection(url) {
            private final ByteArrayOutputStream body = new ByteArrayOutputStream();

            @Override
            public void connect() {
                connected = true;
            }

            @Override
            public void disconnect() {
                connected = false;
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public OutputStream getOutputStream() {
                return body;
            }

            @Override
            public int getResponseCode() {
                return HTTP_OK;
            }

            @Override
            public InputStream getInputStream() {
                requests.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
                return new ByteArrayInputStream(REFUSAL.getBytes(StandardCharsets.UTF_8));
            }
        };
    }
}
