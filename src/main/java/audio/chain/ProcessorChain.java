/*
 * Runs audio through an ordered list of processors, and only those reporting themselves active
 * take part in the data path. configure pushes a format through every processor. flushProcessors
 * then rebuilds the active list and one output buffer per active stage, and queueInput pumps data
 * from stage to stage until nothing moves. outputs and outputBuffers share indexes, so they must
 * be rebuilt together. resetAll empties the buffers, which leaves queueInput with nothing to do
 * until the next flush.
 */
package audio.chain;

import app.util2.NtfsVolume;
import app.util2.NtfsVolumeImpl;

import checks.IndexEntryReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class ProcessorChain {
    public final NtfsVolume processors;
    public final ArrayList outputs;
    public boolean ended;
    public ByteBuffer[] outputBuffers;

    public ProcessorChain(final NtfsVolumeImpl processors) {
        this.processors = processors;
        this.outputs = new ArrayList();
        this.outputBuffers = new ByteBuffer[0];
        final AudioFormat defaultFormat = AudioFormat.NOT_SET;
        this.ended = false;
    }

    /**
     * Every processor is configured, but only an active one passes its returned format on. If A is
     * active and returns F while B is inactive, B is still given F and F is returned. NOT_SET
     * input throws, and an active processor returning NOT_SET fails checkState.
     */
    public final AudioFormat configure(AudioFormat inputFormat) throws UnhandledFormatException {
        if (inputFormat.equals(AudioFormat.NOT_SET)) {
            throw new UnhandledFormatException(inputFormat);
        }
        int i = 0;
        while (true) {
            final NtfsVolume processors = this.processors;
            if (i >= processors.size()) {
                break;
            }
            final FileSystem processor = (FileSystem) processors.get(i);
            final AudioFormat outputFormat = processor.configure(inputFormat);
            if (processor.isActive()) {
                IndexEntryReader.checkState(!outputFormat.equals(AudioFormat.NOT_SET));
                inputFormat = outputFormat;
            }
            ++i;
        }
        return inputFormat;
    }

    public final void flushProcessors() {
        final ArrayList outputs = this.outputs;
        outputs.clear();
        this.ended = false;
        // Each processor is flushed, and the active ones are collected in chain order. Their
        // current output buffers seed outputBuffers.
        for (int i = 0; i < this.processors.size(); ++i) {
            final FileSystem processor = (FileSystem) this.processors.get(i);
            processor.flush();
            if (processor.isActive()) {
                outputs.add(processor);
            }
        }
        this.outputBuffers = new ByteBuffer[outputs.size()];
        for (int k = 0; k <= this.outputBuffers.length - 1; ++k) {
            this.outputBuffers[k] = ((FileSystem) outputs.get(k)).getOutput();
        }
    }

    /**
     * True only after ended is set, the last active stage reports ended and its output buffer is
     * fully drained.
     */
    public final boolean isEnded() {
        if (this.ended) {
            final ArrayList outputs = this.outputs;
            final ByteBuffer[] outputBuffers = this.outputBuffers;
            if (((FileSystem) outputs.get(outputBuffers.length - 1)).isEnded()) {
                final ByteBuffer[] outputBuffers2 = this.outputBuffers;
                if (!outputBuffers2[outputBuffers2.length - 1].hasRemaining()) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean hasOutput() {
        return !this.outputs.isEmpty();
    }

    /**
     * A stage is fed only once its output buffer is drained. Stage 0 takes the caller's buffer, or
     * EMPTY_BUFFER once that is empty, and later stages take the previous stage's output. An ended
     * stage instead queues end of stream on the next one. Passes repeat while any stage consumed
     * input bytes or holds new output, and stop after a pass with neither.
     */
    public final void queueInput(final ByteBuffer buffer) {
        boolean progress = true;
        while (progress) {
            progress = false;
            for (int i = 0; i <= this.outputBuffers.length - 1; ++i) {
                if (!this.outputBuffers[i].hasRemaining()) {
                    final ArrayList outputs = this.outputs;
                    final FileSystem processor = (FileSystem) outputs.get(i);
                    if (processor.isEnded()) {
                        if (!this.outputBuffers[i].hasRemaining() && i < this.outputBuffers.length - 1) {
                            ((FileSystem) outputs.get(i + 1)).queueEndOfStream();
                        }
                    } else {
                        final ByteBuffer input;
                        if (i > 0) {
                            input = this.outputBuffers[i - 1];
                        } else if (buffer.hasRemaining()) {
                            input = buffer;
                        } else {
                            input = FileSystem.EMPTY_BUFFER;
                        }
                        final long bytesRemaining = input.remaining();
                        processor.queueInput(input);
                        this.outputBuffers[i] = processor.getOutput();
                        progress |= bytesRemaining - input.remaining() > 0 || this.outputBuffers[i].hasRemaining();
                    }
                }
            }
        }
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProcessorChain)) {
            return false;
        }
        final ProcessorChain chain = (ProcessorChain) other;
        if (this.processors.size() != chain.processors.size()) {
            return false;
        }
        for (int i = 0; i < this.processors.size(); ++i) {
            // Processors are compared by identity, position by position.
            if (this.processors.get(i) != chain.processors.get(i)) {
                return false;
            }
        }
        return true;
    }

    public final void resetAll() {
        for (int i = 0; i < this.processors.size(); ++i) {
            final FileSystem processor = (FileSystem) this.processors.get(i);
            processor.flush();
            processor.reset();
        }
        this.outputBuffers = new ByteBuffer[0];
        final AudioFormat defaultFormat = AudioFormat.NOT_SET;
        this.ended = false;
    }

    @Override
    public final int hashCode() {
        return this.processors.hashCode();
    }
}
