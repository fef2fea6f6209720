/*
 * Exercises the two web downloaders, the JSON request helper and the payload downloader against a
 * local HttpServer or HttpsServer with fixed bodies set up in serve. Shadows of their callbacks
 * turn each callback into a string in Engine.calls, and got keeps the last downloaded bytes. Each
 * test starts the game in setUp, builds the server it needs, fires downloads and waits on the call
 * list. tearDown releases a held slow response and then stops the server.
 */
package com.galvarex;

import static org.junit.Assert.*;

import com.galvarex.mabstore.MabAndroidStoreJSONConnectionImpl;
import com.galvarex.mabstore.MabAndroidStorePayloadDownloaderImpl;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Web downloads, request objects and the payload store against HTTP/HTTPS servers the test runs on 127.0.0.1. */
@Config(shadows = {DownloadsTest.Web.class, DownloadsTest.SifWeb.class, DownloadsTest.Payload.class})
public class DownloadsTest extends Engine {
    // Written by the callback shadows on whatever thread the downloader calls back on and read by
    // the test thread, hence volatile.
    static volatile byte[] got;
    // Fixed seeds give the same bytes on every run; DEEP goes into the zip, and BODY is served for
    // any path that is neither a zip path nor /lines.
    static final byte[] BODY = new byte[5000], DEEP = new byte[6000];
    static { new Random(5).nextBytes(BODY); new Random(9).nextBytes(DEEP); }

    @Implements(MabWebDownloader.class)
    public static class Web {
        @Implementation protected void OnConnectionSuccess(long t) { rec("success", t); }
        @Implementation protected void OnDownloadComplete(long t, byte[] d) { got = d; rec("complete", t); }
        @Implementation protected void OnDownloadError(long t) { rec("error", t); }
    }

    @Implements(SIFWebDownloader.class)
    public static class SifWeb {
        @Implementation protected static void OnConnectionSuccess(long t) { rec("success", t); }
        @Implementation protected static void OnDownloadComplete(long t, byte[] d) { got = d; rec("complete", t); }
        @Implementation protected static void OnDownloadError(long t) { rec("error", t); }
    }

    @Implements(MabAndroidStorePayloadDownloaderImpl.class)
    public static class Payload {
        @Implementation protected static void DownloadCompleteCallback(int p) { rec("downloaded", p); }
        @Implementation protected static void DownloadFailedCallback(String m, int p) { rec("failed", m); }
        @Implementation protected static void PayloadInstallStartedCallback(int p) { rec("install", p); }
        /**
         * Progress fractions are recorded only as a boolean, in range here and exactly 1 in the
         * update callback, so each entry is one of a few fixed strings that payload can
         * de-duplicate.
         */
        @Implementation protected static void PayloadInstallProgressCallback(float f, int p) { rec("installing", f <= 1f); }
        @Implementation protected static void PayloadInstallCompletedCallback(int p) { rec("installed", p); }
        @Implementation protected static void PayloadInstallFailedCallback(String m, int p) { rec("failed", m); }
        @Implementation protected static void UpdateDownloadProgressCallback(float f, int p) { rec("progress", f == 1f); }
    }

    HttpServer server;
    byte[] zip;
    // Holds the /zipslow response after its first 2048 bytes until a test or tearDown counts down,
    // for at most 10 seconds.
    final CountDownLatch slow = new CountDownLatch(1);

    @Before public void setUp() throws Exception {
        got = null;
        // start launches the game and flushes, so act and the render thread exist before any
        // download.
        start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            // The zip holds a directory entry, a small text file, a file in a nested folder and
            // 20000 zero bytes; the install tests compare the first two files byte for byte.
            z.putNextEntry(new ZipEntry("data/"));
            z.putNextEntry(new ZipEntry("data/a.txt"));
            z.write("hello".getBytes());
            z.putNextEntry(new ZipEntry("data/sub/b.bin"));
            z.write(DEEP);
            z.putNextEntry(new ZipEntry("data/zeros"));
            z.write(new byte[20000]);
        }
        zip = out.toByteArray();
    }

    // Counting down first lets a handler still waiting in /zipslow finish before the server stops.
    @After public void tearDown() { slow.countDown(); server.stop(0); }

    /** Serves /body, /lines, /missing (404), /zip, /zipshort (half the declared length), /zipslow (waits after 2 KB), /zipchunked (no length). */
    void serve(HttpServer s) {
        s.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            // Paths starting with /zip get the zip and /lines a JSON object split over two lines;
            // anything else, /missing included, gets BODY, and /missing answers with status 404.
            byte[] b = p.startsWith("/zip") ? zip : p.equals("/lines") ? "{\"a\":\n1}\n".getBytes() : BODY;
            // With the JDK server a response length of 0 means chunked encoding, which is how
            // /zipchunked sends no Content-Length.
            x.sendResponseHeaders(p.equals("/missing") ? 404 : 200, p.equals("/zipchunked") ? 0 : b.length);
            try (OutputStream o = x.getResponseBody()) {
                // /zipshort writes half of what its header declared, so the client sees the stream
                // end early; /zipslow writes 2048 bytes, waits on slow and then writes the rest.
                int n = p.equals("/zipshort") ? b.length / 2 : p.equals("/zipslow") ? 2048 : b.length;
                o.write(b, 0, n);
                o.flush();
                // Only /zipslow yields 2048 here: BODY is 5000 bytes and the zip holds 6000 random
                // bytes, so its half is larger than 2048.
                if (n == 2048) {
                    try { slow.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                    o.write(b, n, b.length - n);
                }
            }
        });
        s.start();
        server = s;
    }

    // Port 0 lets the system choose a free port, which url reads back from the server's address.
    void http() throws Exception { serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)); }

    void https(String p12) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(getClass().getResourceAsStream("/" + p12), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        // No trust managers are given because only the server presents a certificate; which
        // keystore it loads decides whether the downloader accepts the connection in the two HTTPS
        // tests.
        c.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(c));
        serve(s);
    }

    String url(String path) { return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path; }

    /** A local port nobody listens on. */
    static String refused() throws Exception {
        // Binding picks a free port and the socket is closed on return, so a connection to that
        // port is refused unless something else takes it.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { return "http://127.0.0.1:" + s.getLocalPort() + "/x"; }
    }

    // Waits until at least n calls are recorded and then flushes; the flush's own marker is
    // removed again, so the list holds only download callbacks.
    static void await(int n) throws Exception {
        LaunchTest.idleUntil(() -> calls.size() >= n);
        flush();
    }

    @Test public void downloadsThroughTheTrustedCertificate() throws Exception {
        https("server.p12");
        new MabWebDownloader(7).Download(url("/body"));
        // Two calls arrive, the connection success and then the completion, each tagged with the
        // downloader's id 7.
        await(2);
        assertEquals(Arrays.asList("[success, 7]", "[complete, 7]"), calls);
        assertArrayEquals(BODY, got);
    }

    @Test public void refusesAServerItDoesNotTrust() throws Exception {
        // The test expects this server's certificate to be refused, so the only callback is an
        // error, with no success before it.
        https("other.p12");
        new MabWebDownloader(7).Download(url("/body"));
        await(1);
        assertEquals(Arrays.asList("[error, 7]"), calls);
    }

    @Test public void sifDownloaderOverHttpAndTheErrors() throws Exception {
        http();
        new SIFWebDownloader(3).Download(url("/body"));
        await(2);
        assertEquals(Arrays.asList("[success, 3]", "[complete, 3]"), calls);
        assertArrayEquals(BODY, got);
        // The four failures come from a 404, a refused connection and two URLs without a scheme;
        // their callbacks may arrive in any order, so a set is compared and the size check rules
        // out duplicates.
        new SIFWebDownloader(4).Download(url("/missing"));
        new MabWebDownloader(5).Download(refused());
        new MabWebDownloader(6).Download("no scheme");
        new SIFWebDownloader(8).Download("no scheme");
        await(6);
        assertEquals(new HashSet<>(Arrays.asList("[success, 3]", "[complete, 3]", "[error, 4]", "[error, 5]", "[error, 6]", "[error, 8]")), new HashSet<>(calls));
        assertEquals(6, calls.size());
    }

    @Test public void requestObjectsJoinsTheLines() throws Exception {
        http();
        // The lines come back joined without the newline, and a refused connection is reported by
        // throwing an IOException rather than through a callback.
        assertEquals("{\"a\":1}", new String(new MabAndroidStoreJSONConnectionImpl().RequestObjects(url("/lines")), "UTF-8"));
        try {
            new MabAndroidStoreJSONConnectionImpl().RequestObjects(refused());
            fail();
        } catch (java.io.IOException expected) {
        }
    }

    File install() { return new File(act.getFilesDir(), "dlc"); }

    /** Runs DownloadPayload as the engine does until its last callback; returns the callbacks, repeats dropped. */
    List<String> payload(MabAndroidStorePayloadDownloaderImpl d, String url, String md5, Runnable during) throws Exception {
        calls.clear();
        // Arguments are the files folder, under which the partial file lands as
        // partial_downloads/pack1.zip, the pack name, the URL, the expected MD5, the install
        // folder with a trailing slash, and id 4, which the callbacks carry.
        d.DownloadPayload(act.getFilesDir().getPath(), "pack1", url, md5, install().getPath() + "/", 4);
        if (during != null) {
            // The during action runs once the first callback shows that the transfer has begun,
            // which is how the /zipslow test cancels mid-body.
            LaunchTest.idleUntil(() -> !calls.isEmpty());
            during.run();
        }
        // The wait ends on the final success callback or on any failure text.
        LaunchTest.idleUntil(() -> calls.contains("[installed, 4]") || calls.toString().contains("failed"));
        flush();
        // The LinkedHashSet keeps first-seen order while dropping repeats, so progress entries
        // false, false, true collapse to one false followed by one true.
        return new ArrayList<>(new LinkedHashSet<>(calls));
    }

    @Test public void downloadsChecksAndInstallsAPayload() throws Exception {
        http();
        StringBuilder md5 = new StringBuilder();
        // The expected checksum is the zip's MD5 written as 32 uppercase hex characters.
        for (byte x : java.security.MessageDigest.getInstance("MD5").digest(zip)) md5.append(String.format("%02X", x));
        assertEquals(Arrays.asList("[progress, false]", "[progress, true]", "[downloaded, 4]", "[install, 4]", "[installing, true]", "[installed, 4]"),
                payload(new MabAndroidStorePayloadDownloaderImpl(), url("/zip"), md5.toString(), null));
        assertEquals("hello", new String(Files.readAllBytes(new File(install(), "data/a.txt").toPath())));
        assertArrayEquals(DEEP, Files.readAllBytes(new File(install(), "data/sub/b.bin").toPath()));
        assertFalse(new File(act.getFilesDir(), "partial_downloads/pack1.zip").exists());
        // Without a Content-Length no progress entries appear, so the second run shows only the
        // download and install callbacks.
        assertEquals(Arrays.asList("[downloaded, 4]", "[install, 4]", "[installing, true]", "[installed, 4]"),
                payload(new MabAndroidStorePayloadDownloaderImpl(), url("/zipchunked"), md5.toString(), null));
    }

    @Test public void failuresReachTheEngine() throws Exception {
        http();
        // A wrong checksum fails after the download and before anything is extracted, as the
        // missing data folder then confirms.
        assertEquals(Arrays.asList("[progress, false]", "[progress, true]", "[downloaded, 4]", "[failed, Checksum invalid!]"),
                payload(new MabAndroidStorePayloadDownloaderImpl(), url("/zip"), "0123456789abcdef0123456789abcdef", null));
        assertFalse(new File(install(), "data").exists());
        // A body shorter than its declared length fails after the first progress entry, and a
        // refused connection fails before any progress.
        assertEquals(Arrays.asList("[progress, false]", "[failed, Failed to download the whole file.]"),
                payload(new MabAndroidStorePayloadDownloaderImpl(), url("/zipshort"), "", null));
        assertEquals(Arrays.asList("[failed, Failed]"), payload(new MabAndroidStorePayloadDownloaderImpl(), refused(), "", null));
        File part = new File(act.getFilesDir(), "partial_downloads/pack1.zip");
        // A directory created where data/a.txt must be written makes extraction fail; the partial
        // file must then have no open handles.
        assertTrue(new File(install(), "data/a.txt").mkdirs());
        assertTrue(payload(new MabAndroidStorePayloadDownloaderImpl(), url("/zip"), "", null).contains("[failed, ExtractPayload() failed!]"));
        assertEquals(0, LaunchTest.openFiles(part));
        MabAndroidStorePayloadDownloaderImpl d = new MabAndroidStorePayloadDownloaderImpl();
        // Cancelling while /zipslow holds back the rest of the body, then releasing it, ends in a
        // plain failure with no further progress.
        assertEquals(Arrays.asList("[progress, false]", "[failed, Failed]"), payload(d, url("/zipslow"), "", () -> { d.CancelDownload(); slow.countDown(); }));
        // The test waits for the handle count to reach zero, as the download thread may still be
        // closing the file.
        LaunchTest.idleUntil(() -> LaunchTest.openFiles(part) == 0);
        assertEquals(0, LaunchTest.openFiles(part));
        MabAndroidStorePayloadDownloaderImpl e = new MabAndroidStorePayloadDownloaderImpl();
        // DownloadPayload and CancelDownload run back to back on a pool thread; get rethrows any
        // exception from that block, so the test fails on it.
        java.util.concurrent.CompletableFuture.runAsync(() -> { // as the engine, off the UI thread
            e.DownloadPayload(act.getFilesDir().getPath(), "pack2", url("/zip"), "", install().getPath() + "/", 5);
            e.CancelDownload();
        }).get();
        // Runs whatever that pair posted to the main looper.
        idle();
    }
}
