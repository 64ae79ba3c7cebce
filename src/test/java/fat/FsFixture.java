package fat;

import android.app.Application;

import app.task.BackgroundTask;
import buffers.RandomAccessSource;
import buffers.SourceListener;
import exfat.FatVolume;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import scsi.MassBlockDevice;
import storage.file.FileNode;
import usb.standin.ScsiDiskInterface;
import usb.transfer.CommandBlock;

/**
 * Shared test fixture: disk images made with the system tools, and a mounted FAT32 volume.
 * FsFixture.mountFat32(folder) gives a FatVolume (an IFileSystem; getRoot() is the FileNode root) over
 * a 64 MiB FAT32 image labelled FSTESTDRIVE holding /hello.txt ("hello world\n") and /DIR with a.txt, b.txt
 * ("b" x 5000) and c.bin (70000 bytes, byte i = i % 251).
 */
public final class FsFixture {
    private FsFixture() {
    }

    public static void run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException(String.join(" ", command) + ": " + output);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public static byte[] pattern(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i % 251);
        }
        return bytes;
    }

    /** Writes each name/content pair to a file in dir and returns dir. */
    static File write(File dir, Object... nameAndContent) throws IOException {
        for (int i = 0; i < nameAndContent.length; i += 2) {
            Object content = nameAndContent[i + 1];
            Files.write(new File(dir, (String) nameAndContent[i]).toPath(), content instanceof byte[]
                    ? (byte[]) content : ((String) content).getBytes(StandardCharsets.US_ASCII));
        }
        return dir;
    }

    /** An empty 64 MiB image labelled FSTESTDRIVE (longer than an 8.3 base name), formatted by mkfs.vfat with the given options. */
    public static File vfatImage(File dir, String... options) throws IOException {
        File image = new File(dir, "vfat.img");
        run("truncate", "-s", "64M", image.getPath());
        List<String> command = new ArrayList<>(Arrays.asList("mkfs.vfat", "-n", "FSTESTDRIVE"));
        command.addAll(Arrays.asList(options));
        command.add(image.getPath());
        run(command.toArray(new String[0]));
        return image;
    }

    /** The FAT image described above, FAT32 by default ("-F", "16" for FAT16). */
    public static File fatImage(File dir, String... options) throws IOException {
        File image = vfatImage(dir, options.length == 0 ? new String[]{"-F", "32", "-s", "1"} : options);
        File files = new File(dir, "files");
        files.mkdirs();
        write(files, "hello.txt", "hello world\n", "a.txt", "a", "b.txt", "b".repeat(5000), "c.bin", pattern(70000));
        String img = image.getPath();
        run("mcopy", "-i", img, new File(files, "hello.txt").getPath(), "::/hello.txt");
        run("mmd", "-i", img, "::/DIR");
        for (String name : new String[]{"a.txt", "b.txt", "c.bin"}) {
            run("mcopy", "-i", img, new File(files, name).getPath(), "::/DIR/" + name);
        }
        return image;
    }

    /** The byte source a volume mounts: an image file, as a MassBlockDevice presents a drive. */
    public static RandomAccessSource open(File image) throws IOException {
        final FileChannel channel = FileChannel.open(image.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
        return new RandomAccessSource() {
            @Override
            public int read(ByteBuffer dst, long position) {
                try {
                    int total = 0;
                    while (dst.hasRemaining()) {
                        int count = channel.read(dst, position + total);
                        if (count <= 0) {
                            break;
                        }
                        total += count;
                    }
                    return total == 0 ? -1 : total;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public int writeTo(ByteBuffer buffer, long position, OpenMode mode) {
                try {
                    int total = 0;
                    while (buffer.hasRemaining()) {
                        total += channel.write(buffer, position + total);
                    }
                    return total;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public long size() {
                try {
                    return channel.size();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public int getBlockSize() {
                return 65536;
            }

            @Override
            public void truncate(long newLength) {
            }

            @Override
            public CommandBlock getMetadata() {
                return null;
            }

            @Override
            public boolean isReadOnly() {
                return false;
            }

            @Override
            public void setListener(SourceListener listener) {
            }

            @Override
            public void close() throws IOException {
                channel.close();
            }
        };
    }

    /** Mounts the image as a drive presents it: with the device block that names the volume (its handle). */
    public static FatVolume mountAsDrive(File image) throws IOException {
        RandomAccessSource file = open(image);
        CommandBlock block = new CommandBlock(null);
        FatVolume volume = new FatVolume(0, 512, (RandomAccessSource) Proxy.newProxyInstance(
                FsFixture.class.getClassLoader(), new Class<?>[]{RandomAccessSource.class},
                (proxy, method, args) -> method.getName().equals("getMetadata") ? block : method.invoke(file, args)),
                false);
        volume.sync();
        return volume;
    }

    /**
     * The image on a stand-in USB drive (device id), mounted as BackgroundTask mounts a partition: read-only unless
     * writing is enabled. Needs @Config(shadows = ShadowBulkConnection.class).
     */
    public static FatVolume mountOnDrive(File image, int id) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ScsiDiskInterface storage = ScsiDiskInterface.attach(app, id, image);
        FatVolume volume = new FatVolume(0, 512, new MassBlockDevice(storage, storage.probeLogicalUnit((byte) 0)),
                BackgroundTask.isWriteProtected(app));
        volume.sync();
        return volume;
    }

    /** Mounts (sync) a FAT16/32 image read-write. */
    public static FatVolume mount(File image) throws IOException {
        FatVolume volume = new FatVolume(0, 512, open(image), false);
        volume.sync();
        return volume;
    }

    /** The FAT32 volume described above, made in dir (e.g. a TemporaryFolder's root). */
    public static FatVolume mountFat32(File dir) throws IOException {
        return mount(fatImage(dir));
    }

    public static List<String> names(FileNode dir) {
        List<String> names = new ArrayList<>();
        for (FileNode node : dir.getChildren()) {
            names.add(node.getName());
        }
        return names;
    }

    public static byte[] read(FileNode file) throws IOException {
        try (FileChannel channel = file.openReadChannel()) {
            ByteBuffer buffer = ByteBuffer.allocate((int) file.getLength());
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
                // read to the end
            }
            return Arrays.copyOf(buffer.array(), buffer.position());
        }
    }

    public static void write(FileNode file, byte[] data) throws IOException {
        try (FileChannel channel = file.openWriteChannel()) {
            channel.write(ByteBuffer.wrap(data));
        }
    }

    public static String output(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return text;
    }
}
