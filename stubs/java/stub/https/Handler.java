/*
 * Part of the rate stand-in in stubs/: the https handler that -Djava.protocol.handler.pkgs=stub
 * installs in the JVM. While a RateServer runs (its port in the system property stub.port), URLs of
 * the three rate services' hosts open http://127.0.0.1:PORT plus the URL's file; every other URL goes
 * to the JDK's own https handler.
 */
package stub.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.List;

import stub.RateServer;

public class Handler extends URLStreamHandler {
    private static final List<String> HOSTS =
            Arrays.asList("www.ecb.europa.eu", "data.fixer.io", "api.exchangeratesapi.io");

    private URLStreamHandler mJdkHandler;

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String port = System.getProperty(RateServer.PORT_PROPERTY);
        if (port != null && HOSTS.contains(url.getHost())) {
            // For the three hosts this opens plain http to loopback instead of TLS to the named
            // host as the JDK's https handler does, so callers get an HttpURLConnection, not an
            // HttpsURLConnection.
            return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
        }
        return new URL(null, url.toExternalForm(), jdkHandler()).openConnection();
    }

    private synchronized URLStreamHandler jdkHandler() throws IOException {
        if (mJdkHandler == null) {
            try {
                // Needs --add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED.
                mJdkHandler = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
        return mJdkHandler;
    }
}
