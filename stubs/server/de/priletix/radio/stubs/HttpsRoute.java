/*
 * Route to the stand-in servers: every https://HOST/PATH the app opens goes to
 * http://127.0.0.1:<port>/HOST/PATH on StubServer. Installed once per JVM by the test base and the
 * start runner; the app's own code is not changed for it.
 */
package de.priletix.radio.stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class HttpsRoute {
    private HttpsRoute() {}

    /** Starts the server and installs the route; later calls only return the port. */
    public static synchronized int install() throws IOException {
        int port = StubServer.start();
        if (System.getProperty("stubs.route") == null) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", port, "/" + u.getHost() + u.getFile()).openConnection();
                }
            });
            System.setProperty("stubs.route", String.valueOf(port));
        }
        return port;
    }
}
