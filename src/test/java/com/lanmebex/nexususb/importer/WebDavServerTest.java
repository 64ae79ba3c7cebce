/*
 * Drives the app's HTTP/WebDAV server over real loopback sockets and checks its answers: plain and
 * ranged GET, HEAD, listings, PROPFIND, play URLs, writes on a writable volume and refusals on a
 * read-only one. It also checks restarts caused by settings, unmounting and Wi-Fi. Each test
 * mounts a FAT32 fixture, then calls start(), which waits until the server is ready and records
 * the host and port it reports. Each request then opens its own connection through request(), and
 * status() and body() split the reply. The volume's paths all begin with prefix, and stop() shuts
 * the server down after every test.
 */
package com.lanmebex.nexususb.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lanmebex.nexususb.importer.StartApp.idle;

import android.app.Notification;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import exfat.FatVolume;
import fat.FsFixture;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import app.media.metadata.MediaEntry;
import app.media.metadata.MetaFileTypes;
import storage.file.FileNode;

/**
 * The HTTP/WebDAV server as the application starts it: a FAT32 image is mounted in the
 * FileSystemManager, runWhenReady binds NioSocketServerService (a real bound service), which runs
 * the SocketServer on 127.0.0.1, and ServerConnectionReceiver installs the sink; requests then go
 * over a socket to the address that the application reports.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavServerTest {
    /**
     * Fresh folder per test for the disk images, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private NexusUsbImporterApplication app;
    private FatVolume fs;
    /**
     * Host and port set by awaitServer and used by every request; a test may overwrite host to
     * reach another address.
     */
    private String host;
    private int port;
    /**
     * Path of the mounted volume's root on the server.
     */
    private String prefix;

    @Before
    public void mount() throws Exception {
        // Robolectric then creates the service named in the manifest and calls its onBind.
        System.setProperty("robolectric.bindRealServices", "true");
        app = (NexusUsbImporterApplication) RuntimeEnvironment.getApplication();
        fs = FsFixture.mountFat32(folder.getRoot());
        app.getFileSystemManager().setFileSystem(fs, 0);
        // The volume's size in lowercase hex names it, e.g. a size of 1048576 gives
        // "/webdav/100000".
        prefix = "/webdav/" + Long.toHexString(fs.getSize());
    }

    @After
    public void stop() {
        app.stopServer();
        // Drains what stopServer queued on the main looper before the property is cleared.
        idle();
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Waits until the application has a sink and returns the server's address. */
    private String awaitServer() throws Exception {
        // At most 250 rounds of 20 ms, about 5 s; each idle runs main-thread callbacks that may
        // make the application ready.
        for (int i = 0; i < 250 && !app.isReady(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("server ready", app.isReady());
        String url = ServerConnectionReceiver.buildServerUrl(app.serviceConnection).toString();
        host = url.substring("http://".length(), url.lastIndexOf(':'));
        port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
        return url;
    }

    /** Starts the server through runWhenReady and checks that the queued action ran. */
    private String start() throws Exception {
        // Index 0 records run, index 1 onStartFailed; an array lets the anonymous class set them.
        final boolean[] ran = new boolean[2];
        app.runWhenReady(new FailableRunnable() {
            @Override
            public void run() {
                ran[0] = true;
            }

            @Override
            public void onStartFailed() {
                ran[1] = true;
            }
        });
        String url = awaitServer();
        // Passes only if run was called and onStartFailed was not.
        assertTrue("queued action ran", ran[0] && !ran[1]);
        return url;
    }

    /** Sends one request with "Connection: close" and returns the whole response. */
    private String request(String method, String path, String headers, String body) throws Exception {
        try (Socket socket = new Socket(host, port)) {
            // A 5 s read timeout makes a server that never closes the connection fail the test
            // instead of hanging it.
            socket.setSoTimeout(5000);
            // Content-Length counts characters, which equals bytes only for ASCII bodies, as all
            // bodies here are.
            String text = method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers
                    + (body == null ? "" : "Content-Length: " + body.length() + "\r\n") + "Connection: close\r\n\r\n"
                    + (body == null ? "" : body);
            socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads until the server closes the socket, which "Connection: close" asks for; the
            // result holds headers and body.
            socket.getInputStream().transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** True while the port still accepts connections, a second at most after the server stopped. */
    private static boolean listening(int port) throws Exception {
        // 50 tries with 20 ms pauses; a refused connection means nothing listens, and true comes
        // back only if every try connected.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                Thread.sleep(20);
            } catch (java.net.ConnectException e) {
                return false;
            }
        }
        return true;
    }

    private static String status(String response) {
        // The status line, e.g. "HTTP/1.1 200 OK".
        return response.substring(0, response.indexOf("\r\n"));
    }

    private static String body(String response) {
        // Everything after the blank line; +4 skips the CRLF CRLF.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void getRangeHeadListingAndNotFound() throws Exception {
        String url = start();
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        // The fixture's hello.txt holds "hello world\n", 12 bytes.
        assertEquals("hello world\n", body(request("GET", prefix + "/hello.txt", "", null)));
        // Range ends are inclusive: bytes 6 to 10 are the 5 bytes "world", out of 12.
        String r = request("GET", prefix + "/hello.txt", "Range: bytes=6-10\r\n", null);
        assertEquals("HTTP/1.1 206 Partial Content", status(r));
        assertTrue(r, r.contains("Content-Range: bytes 6-10/12\r\n"));
        assertEquals("world", body(r));
        // A range starting at byte 20 lies wholly past the 12-byte file.
        assertEquals("HTTP/1.1 416 Requested Range Not Satisfiable",
                status(request("GET", prefix + "/hello.txt", "Range: bytes=20-30\r\n", null)));
        r = request("HEAD", prefix + "/DIR/c.bin", "", null);
        assertEquals("HTTP/1.1 200 OK", status(r));
        // HEAD reports the full length of the 70000-byte file but sends no body.
        assertTrue(r, r.contains("Content-Length: 70000\r\n") && body(r).isEmpty());
        // An open range from 69990 of 70000 bytes yields the last 10, counted from the end of the
        // headers.
        r = request("GET", prefix + "/DIR/c.bin", "Range: bytes=69990-\r\n", null);
        assertEquals(r, "HTTP/1.1 206 Partial Content", status(r));
        assertEquals(10, r.length() - r.indexOf("\r\n\r\n") - 4);
        // The bare prefix lists the volume's root as HTML links.
        r = request("GET", prefix, "", null);
        assertEquals("HTTP/1.1 200 OK", status(r));
        assertTrue(r, body(r).contains("hello.txt</a>") && body(r).contains("DIR</a>"));
        assertEquals("HTTP/1.1 404 Not Found", status(request("GET", prefix + "/missing.txt", "", null)));
        // LOCK is not supported, so any 501 status passes.
        assertTrue(status(request("LOCK", prefix + "/hello.txt", "", null)).startsWith("HTTP/1.1 501 "));
        // The service has been serving in the foreground, with the notification that offers to unmount.
        Notification notification = shadowOf(app.serviceConnection.service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.webServerNotification),
                notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void suffixRangeServesTheLastBytesAndUnsatisfiableRangeHasZeroLength() throws Exception {
        start();
        // A suffix range of 6 on 12 bytes covers bytes 12-6=6 through 11, "world\n".
        String r = request("GET", prefix + "/hello.txt", "Range: bytes=-6\r\n", null);
        assertEquals(r, "HTTP/1.1 206 Partial Content", status(r));
        assertTrue(r, r.contains("Content-Range: bytes 6-11/12\r\n"));
        assertEquals("world\n", body(r));
        // A 416 has no body, so a kept-alive client needs its length to see where it ends.
        r = request("GET", prefix + "/hello.txt", "Range: bytes=20-30\r\n", null);
        assertTrue(r, r.contains("Content-Length: 0\r\n") && body(r).isEmpty());
    }

    @Test
    @Config(qualifiers = "de")
    public void datesStayInTheHttpFormatOnAGermanPhone() throws Exception {
        start();
        String r = request("PROPFIND", prefix + "/hello.txt", "Depth: 0\r\n", null);
        assertEquals(r, "HTTP/1.1 207 Multi-Status", status(r));
        // HTTP dates have English day and month names whatever the phone's language.
        String date = "[A-Z][a-z]{2}, \\d{1,2} [A-Z][a-z]{2} \\d{4} \\d\\d:\\d\\d:\\d\\d GMT";
        // Both the Date header and the PROPFIND getlastmodified value must match the English
        // pattern.
        assertTrue(r, Pattern.compile("\r\nDate: " + date + "\r\n").matcher(r).find());
        assertTrue(r, Pattern.compile("getlastmodified>" + date + "<").matcher(r).find());
    }

    @Test
    public void playUrlServesTheRegisteredEntry() throws Exception {
        start();
        // As IxriDorBinder's openLiveFile: the entry goes into the registry, the URL from buildPlayUrl.
        FileNode file = app.resolvePath("/" + Long.toHexString(fs.getSize()) + "/DIR/b.txt");
        MediaEntry entry = MetaFileTypes.createFile(file, app);
        app.registry.put(entry.getKey(), entry);
        String url = app.buildPlayUrl(entry);
        String path = url.substring(url.indexOf('/', "http://".length()));
        // Play paths carry the node's id and its name.
        assertEquals("/play/" + file.getId() + "/b.txt", path);
        String r = request("GET", path, "", null);
        assertEquals("HTTP/1.1 200 OK", status(r));
        assertEquals("b".repeat(5000), body(r));
        // POST by id, as a player that posts its request does
        assertEquals("b".repeat(5000), body(request("POST", path, "", null)));
        // An id that is not registered, or a name of "..", finds nothing.
        assertEquals("HTTP/1.1 404 Not Found", status(request("GET", "/play/" + (file.getId() + 1) + "/b.txt", "", null)));
        assertEquals("HTTP/1.1 404 Not Found", status(request("GET", "/play/" + file.getId() + "/..", "", null)));
        // The plug-in's URL (server + "/tc") followed by the entry's path
        r = request("GET", "/tc" + file.getPath(), "", null);
        assertEquals(r, "HTTP/1.1 200 OK", status(r));
        assertEquals("b".repeat(5000), body(r));
    }

    @Test
    public void propfindDepthZeroAndOne() throws Exception {
        start();
        // Depth 1 lists the folder's children; ">5000<" is b.txt's length inside a property
        // element.
        String r = request("PROPFIND", prefix + "/DIR/", "Depth: 1\r\n", null);
        assertEquals("HTTP/1.1 207 Multi-Status", status(r));
        assertTrue(r, body(r).contains("b.txt") && body(r).contains(">5000<") && body(r).contains("c.bin"));
        r = request("PROPFIND", prefix + "/DIR/", "Depth: 0\r\n", null);
        assertEquals("HTTP/1.1 207 Multi-Status", status(r));
        // Depth 0 describes only the folder itself, so no child names appear.
        assertFalse(r, body(r).contains("b.txt"));
        // Without a Depth header the request still succeeds.
        r = request("PROPFIND", prefix + "/DIR/", "", null);
        assertEquals(r, "HTTP/1.1 207 Multi-Status", status(r));
    }

    @Test
    public void readOnlyVolumeRefusesChanges() throws Exception {
        // A second image from a new folder, opened with true as the last argument, is the volume
        // the write checks below expect to refuse changes.
        FatVolume readOnly = new FatVolume(0, 512, FsFixture.open(FsFixture.fatImage(folder.newFolder())), true);
        readOnly.sync();
        // The writable volume is unmounted before the other is mounted in its place, and prefix is
        // rebuilt from the new size.
        app.getFileSystemManager().setFileSystem(null, 0);
        app.getFileSystemManager().setFileSystem(readOnly, 0);
        prefix = "/webdav/" + Long.toHexString(readOnly.getSize());
        start();
        assertEquals("hello world\n", body(request("GET", prefix + "/hello.txt", "", null)));
        // Every write method answers 501 with a Destination and a body given, and hello.txt
        // survives all of them.
        for (String method : new String[] {"PUT", "MKCOL", "DELETE", "MOVE", "PROPPATCH"}) {
            assertEquals(method, "HTTP/1.1 501 Not Implemented", status(request(method, prefix + "/hello.txt",
                    "Destination: http://127.0.0.1:" + port + prefix + "/m.txt\r\n", "x")));
        }
        assertTrue(readOnly.getRoot().getChild("hello.txt").exists());
    }

    @Test
    public void putMkcolMoveDeleteOnTheVolume() throws Exception {
        start();
        // The body contains a blank line, so the stored content shows the server reads the body by
        // Content-Length; PUT answers 201 for a new file and 204 when it replaces one.
        assertEquals("HTTP/1.1 201 Created", status(request("PUT", prefix + "/DIR/n.txt", "", "hello\r\n\r\nworld")));
        assertEquals("hello\r\n\r\nworld", body(request("GET", prefix + "/DIR/n.txt", "", null)));
        assertEquals("HTTP/1.1 204 No Content", status(request("PUT", prefix + "/DIR/n.txt", "", "bye")));
        assertEquals("HTTP/1.1 201 Created", status(request("MKCOL", prefix + "/NEW", "", null)));
        assertTrue(fs.getRoot().getChild("NEW").isDirectory());
        // MOVE to a new name answers 201 and the source is gone afterwards.
        assertEquals("HTTP/1.1 201 Created", status(request("MOVE", prefix + "/DIR/n.txt",
                "Destination: http://127.0.0.1:" + port + prefix + "/NEW/m.txt\r\n", null)));
        assertFalse(fs.getRoot().getChild("DIR").getChild("n.txt").exists());
        assertEquals("bye", body(request("GET", prefix + "/NEW/m.txt", "", null)));
        // MOVE onto an existing file replaces it
        assertEquals("HTTP/1.1 204 No Content", status(request("MOVE", prefix + "/DIR/a.txt",
                "Destination: http://127.0.0.1:" + port + prefix + "/DIR/b.txt\r\n", null)));
        // After the move b.txt holds a.txt's content, "a".
        assertEquals("a", body(request("GET", prefix + "/DIR/b.txt", "", null)));
        // MKCOL on an existing folder gives 405 and under a missing parent gives 409; DELETE of a
        // missing path gives 404.
        assertEquals("HTTP/1.1 405 Method Not Allowed", status(request("MKCOL", prefix + "/DIR", "", null)));
        assertEquals("HTTP/1.1 409 Conflict", status(request("MKCOL", prefix + "/NONE/x", "", null)));
        assertEquals("HTTP/1.1 404 Not Found", status(request("DELETE", prefix + "/NONE", "", null)));
        assertEquals("HTTP/1.1 204 No Content", status(request("DELETE", prefix + "/hello.txt", "", null)));
        assertFalse(fs.getRoot().getChild("hello.txt").exists());
        // NEW still holds m.txt, so DELETE removes a non-empty folder too.
        assertEquals("HTTP/1.1 204 No Content", status(request("DELETE", prefix + "/NEW", "", null)));
        assertFalse(fs.getRoot().getChild("NEW").exists());
    }

    @Test
    public void webdavSettingRestartsTheServerOnItsPortAndUnmountStopsIt() throws Exception {
        String url = start();
        // The first server runs on a port the system picks, not 8321.
        assertFalse(url, url.endsWith(":8321"));
        // The service's start broadcast may still be queued when the setting stops that server.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("socketServerStarted"));
        // commit writes at once, so the listener reacts before awaitServer starts polling.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableWebdav", true).commit();
        assertEquals("http://127.0.0.1:8321", awaitServer());
        assertEquals("hello world\n", body(request("GET", prefix + "/hello.txt", "", null)));
        // Another setting leaves that listener in place.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("stayAwakeConnected", false).commit();
        app.getFileSystemManager().setFileSystem(null, 0);
        idle();
        // Unmounting the only volume stops the server: not ready, no service connection, and port
        // 8321 refuses connections.
        assertFalse(app.getFileSystemManager().getFileSystems().toString(), app.isReady());
        assertNull(app.serviceConnection);
        assertFalse("still listening", listening(8321));
        // Mounting again starts it through the listener that the setting installed.
        app.getFileSystemManager().setFileSystem(fs, 0);
        assertEquals("http://127.0.0.1:8321", awaitServer());
    }

    @Test
    public void exposedServerAddsTheWifiAddressOnlyWhenWifiHasOne() throws Exception {
        // Both settings are stored before the server first starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("exposeServer", true)
                .putBoolean("enableWebdav", true).commit();
        // Wi-Fi on but not connected: its address reads 0.0.0.0, so the server stays on loopback.
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        // Enabled without connection info, so the address read is 0.0.0.0.
        wifiManager.setWifiEnabled(true);
        assertEquals("http://127.0.0.1:8321", start());
        app.stopServer();
        idle();
        // The host's Wi-Fi address, pointed at this machine
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(wifiManager).setConnectionInfo(wifi);
        // With an address in the connection info, the server reports it instead of loopback.
        assertEquals("http://127.0.0.2:8321", start());
        assertEquals("hello world\n", body(request("GET", prefix + "/hello.txt", "", null)));
        // The same server still answers on loopback as well.
        host = "127.0.0.1";
        assertEquals("hello world\n", body(request("GET", prefix + "/hello.txt", "", null)));
    }
}
