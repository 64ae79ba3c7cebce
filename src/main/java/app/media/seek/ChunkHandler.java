package app.media.seek;

import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;

/** Reads the next part of its chunk from the input; true once it is done. */
public interface ChunkHandler {
    boolean read(ExtractorInput input) throws IOException;
}
