/*
 * Runs the mirror mojo against a local HTTP server, bound to a free port, that serves a small
 * per-year body. The mojo is built by reflection from mirror and upload directories, the CERT-FR
 * initializer and optional global proxy settings. Tests then check the upload directory and the
 * recorded requests.
 */
package com.meltelin.mirror.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltelin.mirror.initializer.DownloadInitializer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Year;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.maven.plugin.MojoFailureException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InternalDataPreprocessingMojoTest {

    @TempDir
    File tmp;

    /**
     * Plays CERT-FR and, for requests with an absolute target, an HTTP proxy that asks for
     * credentials first; records each answered request as its target and Proxy-Authorization.
     */
    private HttpServer server;
    /**
     * Written from the server's handler thread and read by the test thread, hence the concurrent
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * A year that the server answers with 404; null means every year succeeds.
     */
    private String missingYear;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final URI uri = exchange.getRequestURI();
            final String credentials = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            // The path "/tar/2010.tar" gives "2010".
            final String year = uri.getPath().replaceAll(".*/tar/(\\d+)\\.tar$", "$1");

            // A request through a proxy carries an absolute URI. The first such request gets 407
            // and a Basic challenge, so the client must retry with its stored credentials.
            if (uri.isAbsolute() && credentials == null) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                exchange.sendResponseHeaders(407, -1);
            } else if (year.equals(missingYear)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The entry is the URI plus the header, or "null" when the request came directly.
                requests.add(uri + " " + credentials);
                final byte[] body = archive(Integer.parseInt(year));
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void mirrorsEveryYearIntoTheMoveTarget() throws Exception {
        // The first run must create upload/cert-fr, because the stale file is written there.
        final File upload = new File(tmp, "upload");
        mojo(initializer(url())).execute();
        final File stale = new File(upload, "cert-fr/stale.tar");
        Files.write(stale.toPath(), new byte[] {1});

        // The second run is expected to replace the whole upload directory, not merge into it, so
        // the stale file disappears.
        mojo(initializer(url())).execute();

        for (int year = 2000; year <= Year.now().getValue(); year++) {
            assertArrayEquals(archive(year), Files.readAllBytes(new File(upload, "cert-fr/" + year + ".tar").toPath()));
        }
        assertFalse(stale.exists());
        // The internal mirror must have been moved away, not copied.
        assertFalse(new File(tmp, "mirror/cert-fr/internal-mirror").exists());
    }

    @Test
    void failedDownloadFailsTheBuild() {
        // The 404 makes one fetch throw, which the mojo must turn into a build failure.
        missingYear = "2010";

        assertThrows(MojoFailureException.class, () -> mojo(initializer(url())).execute());
    }

    @Test
    void noActiveDownloadFetchesNothing() throws Exception {
        // Neither a missing initializer nor one left inactive by default may reach the server.
        mojo(null).execute();
        mojo(new DownloadInitializer()).execute();

        assertTrue(requests.isEmpty());
    }

    @Test
    void globalProxySettingsApplyOnlyWhenTheInitializerHasNone() throws Exception {
        final int port = server.getAddress().getPort();

        // certfr.invalid cannot resolve, so this request only succeeds through the global proxy,
        // which is this server.
        mojo(initializer("http://certfr.invalid"), "http", "127.0.0.1", port, "global", "secret").execute();
        assertEquals("http://certfr.invalid/tar/2000.tar " + basic("global:secret"), requests.get(0));

        requests.clear();
        final DownloadInitializer own = initializer("http://certfr.invalid");
        own.host = "127.0.0.1";
        own.port = port;
        own.username = "own";
        own.password = "pw";
        // The global proxy points nowhere usable, so success proves the initializer's own proxy
        // and credentials win.
        mojo(own, "http", "proxy.invalid", 1, "global", "secret").execute();
        assertEquals("http://certfr.invalid/tar/2000.tar " + basic("own:pw"), requests.get(0));

        requests.clear();
        // The direct URL and a null header show that the literal "none" values must count as no
        // proxy.
        mojo(initializer(url()), "none", "none", -1, "none", "none").execute();
        assertEquals("/tar/2000.tar null", requests.get(0));
    }

    private InternalDataPreprocessingMojo mojo(DownloadInitializer initializer, Object... proxy) throws Exception {
        final InternalDataPreprocessingMojo mojo = new InternalDataPreprocessingMojo();
        set(mojo, "mirrorDirectory", new File(tmp, "mirror"));
        set(mojo, "moveTargetFilesTo", new File(tmp, "upload"));
        set(mojo, "certFrDownload", initializer);
        // Global proxy values are given by position in this order; fewer than five leaves the rest
        // unset.
        final String[] names = {"proxyScheme", "proxyHost", "proxyPort", "proxyUsername", "proxyPassword"};
        for (int i = 0; i < proxy.length; i++) {
            set(mojo, names[i], proxy[i]);
        }
        return mojo;
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on the class itself, not inherited ones.
        final Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static DownloadInitializer initializer(String baseUrl) {
        final DownloadInitializer initializer = new DownloadInitializer();
        // Active must be set, or the download is skipped.
        initializer.active = true;
        initializer.baseUrl = baseUrl;
        return initializer;
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static byte[] archive(int year) {
        return ("advisories of " + year).getBytes(StandardCharsets.UTF_8);
    }

    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
