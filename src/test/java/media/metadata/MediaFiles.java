package media.metadata;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import storage.file.FileNode;

/** Test host: a read-only FileNode over a sample file in src/test/resources/media. */
public final class MediaFiles {
    public static FileNode node(String name) {
        File file = new File("src/test/resources/media", name);
        return (FileNode) Proxy.newProxyInstance(FileNode.class.getClassLoader(), new Class<?>[]{FileNode.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "openChannel2", "getFileChannel" -> FileChannel.open(file.toPath(), StandardOpenOption.READ);
                    case "getLength" -> file.length();
                    case "getName" -> file.getName();
                    case "getPath", "toString" -> file.getPath();
                    case "exists", "canRead" -> false == method.getName().equals("canRead");
                    case "getParent" -> null;
                    case "getLastModified" -> file.lastModified();
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }
}
