package com.lanmebex.nexususb.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.httpserver.SelectorManager;
import app.media.metadata.MediaEntry;
import app.httpserver.SocketServer;
import storage.file.FileNode;
import storage.file.LocalFileHandle;
import storage.file.NamedFileNode;
import storage.file.VirtualFileNode;

/**
 * The HTTP/WebDAV server on 127.0.0.1 (ephemeral port): SocketServer on the SelectorManager thread
 * with WebDavFileHandler as the sink, over a writable volume under the virtual root, as
 * NexusUsbImporterApplication.getRootNode builds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebDavServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SocketServer server;
    private int port;
    private File dir;
    private long playId;
    private static final String PREFIX = "/webdav/vol";

    @Before
    public void start() throws Exception {
        dir = folder.getRoot();
        Files.write(new File(dir, "a.txt").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        new File(dir, "sub").mkdir();
        VirtualFileNode root = new VirtualFileNode(null, FileNode.SEPARATOR);
        root.children = new FileNode[] {new NamedFileNode(new LocalFileHandle(dir), "vol", root)};

        server = new SocketServer(0, InetAddress.getByName("127.0.0.1"));
        SelectorManager selectorThread;
        synchronized (SelectorManager.class) {
            if (SelectorManager.instance == null) {
                (SelectorManager.instance = new SelectorManager()).start();
            }
            selectorThread = SelectorManager.instance;
        }
        synchronized (server) {
            selectorThread.pendingRegistrations.add(server);
            if (selectorThread.selector != null) {
                selectorThread.selector.wakeup();
            }
            server.wait(5000);
        }
        port = server.getLocalAddress().getPort();
        assertTrue("bound", port != 0);
        // The id map the application hands the sink (registry), with one entry as IxriDorBinder adds it.
        FileNode a = root.children[0].getChild("a.txt");
        playId = a.getId();
        HashMap<Long, MediaEntry> registry = new HashMap<>();
        registry.put(playId, new MediaEntry(a) {
            @Override
            public byte getType() {
                return 0;
            }
        });
        new WebDavFileHandler(server, root).setFilesById(registry);
    }

    @After
    public void stop() {
        while (!server.endpoints.isEmpty()) {
            SelectorManager.cancelKey(server.endpoints.remove(0).key);
        }
    }

    /**
     * Sends one request with "Connection: close" and returns the whole response.
     */
    private String request(String method, String path, String headers, String body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(5000);
            String text = method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers
                    + (body == null ? "" : "Content-Length: " + body.length() + "\r\n") + "Connection: close\r\n\r\n"
                    + (body == null ? "" : body);
            socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            socket.getInputStream().transferTo(out);
            return out.toString("UTF-8");
        }
    }

    private static String status(String response) {
        return response.substring(0, response.indexOf("\r\n"));
    }

    private static String body(String response) {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    @Test
    public void getRangeHeadListingAndNotFound() throws Exception {
        String r = request("GET", PREFIX + "/a.txt", "Range: bytes=2-5\r\n", null);
        assertEquals("HTTP/1.1 206 Partial Content", status(r));
        assertTrue(r, r.contains("Content-Range: bytes 2-5/10\r\n"));
        assertEquals("2345", body(r));
        assertEquals("HTTP/1.1 416 Requested Range Not Satisfiable",
                status(request("GET", PREFIX + "/a.txt", "Range: bytes=20-30\r\n", null)));
        r = request("HEAD", PREFIX + "/a.txt", "", null);
        assertEquals("HTTP/1.1 200 OK", status(r));
        assertTrue(r, r.contains("Content-Length: 10\r\n") && body(r).isEmpty());
        r = request("GET", PREFIX, "", null);
        assertEquals("HTTP/1.1 200 OK", status(r));
        assertTrue(r, body(r).contains("a.txt</a>") && body(r).contains("sub</a>"));
        assertEquals("HTTP/1.1 404 Not Found", status(request("GET", PREFIX + "/missing.txt", "", null)));
        assertTrue(status(request("LOCK", PREFIX + "/a.txt", "", null)).startsWith("HTTP/1.1 501 "));
        r = request("GET", "/play/" + playId + "/a.txt", "", null);
        assertEquals("HTTP/1.1 200 OK", status(r));
        assertEquals("0123456789", body(r));
        assertEquals("HTTP/1.1 404 Not Found", status(request("GET", "/play/" + (playId + 1) + "/a.txt", "", null)));
    }

    @Test
    public void propfindDepthOne() throws Exception {
        String r = request("PROPFIND", PREFIX + "/", "Depth: 1\r\n", null);
        assertEquals("HTTP/1.1 207 Multi-Status", status(r));
        assertTrue(r, body(r).contains("a.txt") && body(r).contains(">10<") && body(r).contains("sub"));
    }

    @Test
    public void putMkcolMoveDelete() throws Exception {
        assertEquals("HTTP/1.1 201 Created", status(request("PUT", PREFIX + "/sub/n.txt", "", "hello\r\n\r\nworld")));
        assertEquals("hello\r\n\r\nworld", body(request("GET", PREFIX + "/sub/n.txt", "", null)));
        assertEquals("HTTP/1.1 204 No Content", status(request("PUT", PREFIX + "/sub/n.txt", "", "bye")));
        assertEquals("HTTP/1.1 201 Created", status(request("MKCOL", PREFIX + "/dir", "", null)));
        assertTrue(new File(dir, "dir").isDirectory());
        assertEquals("HTTP/1.1 201 Created", status(request("MOVE", PREFIX + "/sub/n.txt",
                "Destination: http://127.0.0.1:" + port + PREFIX + "/dir/m.txt\r\n", null)));
        assertFalse(new File(dir, "sub/n.txt").exists());
        assertEquals("bye", body(request("GET", PREFIX + "/dir/m.txt", "", null)));
        assertEquals("HTTP/1.1 204 No Content", status(request("DELETE", PREFIX + "/a.txt", "", null)));
        assertFalse(new File(dir, "a.txt").exists());
        assertEquals("HTTP/1.1 204 No Content", status(request("DELETE", PREFIX + "/dir", "", null)));
        assertFalse(new File(dir, "dir").exists());
    }
}
