package imaging;

import android.content.Context;

import filecopy.JobFactory;
import filecopy.JobType;
import filecopy.PathOperation;
import filecopy.TransferJob;
import media.metadata.FileTypeDetector;
import storage.file.FileNode;
import utils.Preconditions;

import java.io.IOException;

/**
 * Copy jobs while "extractRawJpeg" is on: a RAW photo is copied as its decoded JPEG, under the
 * same base name with ".JPG"; other files, or a RAW that cannot be decoded, are copied as they are.
 */
public final class RawJpegJobFactory implements JobFactory {
    public final Context context;

    public RawJpegJobFactory(Context context) {
        this.context = context;
    }

    @Override
    public PathOperation createJob(FileNode file, FileNode target, JobType type) {
        if (Preconditions.needsJpegConversion(context, file.getName())) {
            try {
                final FileNode jpeg = Preconditions.toJpegFile(context, file);
                final FileNode jpegTarget = target.getParent()
                        .getChild(FileTypeDetector.getBaseName(file.getName()) + ".JPG");
                return new TransferJob(jpeg, jpegTarget, type);
            } catch (IOException e) {
                // Not decodable: the RAW file itself is copied.
            }
        }
        return new TransferJob(file, target, type);
    }
}
