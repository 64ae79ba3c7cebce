/*
 * Concrete WebDAV handler that carries a mode: WebDavHandler.createResponse answers with PROPFIND
 * for mode 0 and with REPORT for any other value.
 */
package webdav.server2;

import java.net.InetSocketAddress;

import storage.file.FileNode;

public final class ModeWebDavHandler extends WebDavHandler {
	public final int mode;

	public ModeWebDavHandler(final InetSocketAddress address, final FileNode root, final int mode) {
		super(address, root);
		this.mode = mode;
	}
}
