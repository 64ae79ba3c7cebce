/*
 * Changes the speed and pitch of interleaved 16-bit audio. Away from unit speed, processInput
 * finds a pitch period by average magnitude difference and drops or repeats whole periods with
 * linear crossfades, so speed changes while pitch is kept. When pitch or the rate scale moves the
 * rate off 1, the new output is then linearly resampled. Counts and positions are in frames, and a
 * frame's samples sit at frame * channels + channel.
 */
package audio.chain;

import checks.IndexEntryReader;

import java.util.Arrays;

public final class Stretcher {
    public final short[] avgBuffer;
    public final int bufferSize;
    public final int channels;
    public final float pitch;
    public final float rateScale;
    public final float speed;
    public final int sampleRate;
    public final int minPeriod;
    public final int maxPeriod;
    public short[] inputBuffer;
    public short[] outputBuffer;
    public short[] resampleBuffer;
    public int pendingInput;
    public int outputCount;
    /**
     * Frames still to copy unchanged before the next period search. They are left over when the
     * speed factor lies between 0.5 and 2.
     */
    public int pendingCopies;
    public int prevAmdf;
    public int lastPeriod;
    public int pitchAmdf;
    public int rateAmdf;
    /**
     * resamplePos counts input frames and resampleCount counts output frames within one resampler
     * cycle, and both return to 0 after n input frames.
     */
    public int resamplePos;
    public int resampleCount;
    public int resampledCount;

    /**
     * At 44100 Hz, minPeriod 110 and maxPeriod 678 frames bound the searched periods. bufferSize
     * of 1356 frames, twice the longest period, is the window each search needs ahead of its
     * offset.
     */
    public Stretcher(final float speed, final float pitch, final int sampleRate, final int channels, final int rateDivisor) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.speed = speed;
        this.pitch = pitch;
        this.rateScale = (float) sampleRate / rateDivisor;
        this.minPeriod = sampleRate / 400;
        this.maxPeriod = sampleRate / 65;
        this.bufferSize = this.maxPeriod * 2;
        this.avgBuffer = new short[this.bufferSize];
        this.inputBuffer = new short[this.bufferSize * channels];
        this.outputBuffer = new short[this.bufferSize * channels];
        this.resampleBuffer = new short[this.bufferSize * channels];
    }

    /**
     * Crossfades numSamples frames per channel. rampDown's weight falls from numSamples to 1 while
     * rampUp's rises from 0 to numSamples - 1, and the sum is divided by numSamples; with 4 frames
     * the weights are 4/0, 3/1, 2/2 and 1/3.
     */
    public static void overlapAdd(final int numSamples, final int numChannels,
            final short[] out, final int outPos,
            final short[] rampDown, final int rampDownPos,
            final short[] rampUp, final int rampUpPos) {
        for (int i = 0; i < numChannels; ++i) {
            int o = outPos * numChannels + i;
            int u = rampUpPos * numChannels + i;
            int d = rampDownPos * numChannels + i;
            for (int t = 0; t < numSamples; ++t) {
                out[o] = (short) ((rampDown[d] * (numSamples - t) + rampUp[u] * t) / numSamples);
                o += numChannels;
                d += numChannels;
                u += numChannels;
            }
        }
    }

    public final void appendToOutput(final short[] input, final int offset, final int numFrames) {
        final int needed = numFrames;
        this.outputBuffer = ensureCapacity(this.outputBuffer, this.outputCount, needed);
        System.arraycopy(
                input, offset * this.channels,
                this.outputBuffer, this.outputCount * this.channels,
                numFrames * this.channels);
        this.outputCount += needed;
    }

    /**
     * Fills avgBuffer with bufferSize / factor mono values. Each is the truncated mean of factor
     * consecutive frames across all channels, so stereo with factor 1 gives each frame's channel
     * average.
     */
    public final void downsample(final short[] samples, final int offset, final int factor) {
        final int length = this.bufferSize / factor;
        final int channels = this.channels;
        final int width = channels * factor;
        final int base = offset * channels;
        for (int i = 0; i < length; ++i) {
            int sum = 0;
            for (int j = 0; j < width; ++j) {
                sum += samples[i * width + base + j];
            }
            final int mean = sum / width;
            this.avgBuffer[i] = (short) mean;
        }
    }

    /**
     * Returns the same array when used + needed frames fit, otherwise a copy grown to 1.5 times
     * its frame capacity plus needed. For example, 1356 frames with 1300 used and 100 needed give
     * 2134 frames. Callers must store the result.
     */
    public final short[] ensureCapacity(final short[] buffer, final int used, final int needed) {
        final int totalFrames = buffer.length / this.channels;
        if (used + needed <= totalFrames) {
            return buffer;
        }
        final int newCapacity = (totalFrames * 3) / 2 + needed;
        return Arrays.copyOf(buffer, newCapacity * this.channels);
    }

    /**
     * Scores each period by summing |x[i] - x[i + period]| over one period of mono data. Scores
     * are compared as diff / period by cross-multiplying, and the first period is always taken as
     * best because bestPeriod starts at 0. The best and worst averages go to pitchAmdf and
     * rateAmdf.
     */
    public final int findPitchPeriod(final short[] input, final int offset, final int minPeriod, final int maxPeriod) {
        int worstPeriod = 255;
        int minDiff = 1;
        int bestPeriod = 0;
        int maxDiff = 0;
        for (int period = minPeriod; period <= maxPeriod; ++period) {
            int diff = 0;
            for (int i = 0; i < period; ++i) {
                final int sVal = input[offset * this.channels + i];
                final int pVal = input[offset * this.channels + period + i];
                diff += Math.abs(sVal - pVal);
            }
            if (diff * bestPeriod < minDiff * period) {
                bestPeriod = period;
                minDiff = diff;
            }
            if (diff * worstPeriod > maxDiff * period) {
                worstPeriod = period;
                maxDiff = diff;
            }
        }
        this.pitchAmdf = minDiff / bestPeriod;
        this.rateAmdf = maxDiff / worstPeriod;
        return bestPeriod;
    }

    public final void processInput() {
        final int outputStart = this.outputCount;
        final float speedMult = this.speed / this.pitch;
        final float rateMult = this.rateScale * this.pitch;
        final double inputAmount = speedMult;
        final int sampleRate = this.sampleRate;
        final int channels = this.channels;
        // Within 0.00001 of unit speed, the buffered frames are copied through unchanged.
        // Otherwise periods are processed only while a whole bufferSize window is buffered from
        // offset.
        if (inputAmount > 1.00001 || inputAmount < 0.99999) {
            if (this.pendingInput >= this.bufferSize) {
                int offset = 0;
                do {
                    if (this.pendingCopies > 0) {
                        final int copyCount = Math.min(this.bufferSize, this.pendingCopies);
                        this.appendToOutput(this.inputBuffer, offset, copyCount);
                        this.pendingCopies -= copyCount;
                        offset += copyCount;
                    } else {
                        final short[] in = this.inputBuffer;
                        // Pitch detection runs on a downsampled mono copy for high rates or several channels
                        final int skip = sampleRate > 4000 ? sampleRate / 4000 : 1;
                        int searchMin = this.minPeriod;
                        int searchMax = this.maxPeriod;
                        int periodicity;
                        if (channels == 1 && skip == 1) {
                            periodicity = this.findPitchPeriod(in, offset, searchMin, searchMax);
                        } else {
                            this.downsample(in, offset, skip);
                            periodicity = this.findPitchPeriod(this.avgBuffer, 0, searchMin / skip, searchMax / skip);
                            // The coarse result is refined at full rate within 4 * skip frames. At
                            // 44100 Hz skip is 11 and the coarse search covers 10 to 61, so a
                            // coarse 20 narrows the fine search to 176 through 264. Multi-channel
                            // input is refined on the channel average.
                            if (skip != 1) {
                                final int scaled = periodicity * skip;
                                final int margin = skip * 4;
                                final int lower = scaled - margin;
                                final int upper = scaled + margin;
                                if (lower >= searchMin) {
                                    searchMin = lower;
                                }
                                if (upper <= searchMax) {
                                    searchMax = upper;
                                }
                                if (channels == 1) {
                                    periodicity = this.findPitchPeriod(in, offset, searchMin, searchMax);
                                } else {
                                    this.downsample(in, offset, 1);
                                    periodicity = this.findPitchPeriod(this.avgBuffer, 0, searchMin, searchMax);
                                }
                            }
                        }
                        final int minDiff = this.pitchAmdf;
                        final int maxDiff = this.rateAmdf;
                        final int period;
                        // The last raw period is reused when the new best match is weak, meaning
                        // its worst score is at most three times its best and its average
                        // difference exceeds 1.5 times the previous one. lastPeriod is always set
                        // to the raw result.
                        if (minDiff != 0 && this.lastPeriod != 0 && maxDiff <= minDiff * 3 && minDiff * 2 > this.prevAmdf * 3) {
                            period = this.lastPeriod;
                        } else {
                            period = periodicity;
                        }
                        this.prevAmdf = minDiff;
                        this.lastPeriod = periodicity;
                        int repeatCount;
                        // Speeding up: repeatCount frames crossfade from the period at offset into
                        // the next one, and period + repeatCount input frames are consumed, so
                        // factor 3 with period 200 makes 100 frames from 300. Between 1 and 2, one
                        // period is faded and pendingCopies adds copies, so factor 1.5 gives 400
                        // frames out for 600 in.
                        if (inputAmount > 1.0) {
                            if (speedMult >= 2.0f) {
                                repeatCount = (int) (period / (speedMult - 1.0f));
                            } else {
                                this.pendingCopies = (int) ((2.0f - speedMult) * period / (speedMult - 1.0f));
                                repeatCount = period;
                            }
                            this.outputBuffer = ensureCapacity(this.outputBuffer, this.outputCount, repeatCount);
                            overlapAdd(repeatCount, this.channels, this.outputBuffer, this.outputCount, in, offset, in,
                                    offset + period);
                            this.outputCount += repeatCount;
                            offset = period + repeatCount + offset;
                        } else {
                            if (speedMult < 0.5f) {
                                repeatCount = (int) (period * speedMult / (1.0f - speedMult));
                            } else {
                                this.pendingCopies = (int) ((2.0f * speedMult - 1.0f) * period / (1.0f - speedMult));
                                repeatCount = period;
                            }
                            final int outputAmount = period + repeatCount;
                            this.outputBuffer = ensureCapacity(
                                    this.outputBuffer, this.outputCount, outputAmount);
                            System.arraycopy(
                                    in, offset * channels, this.outputBuffer,
                                    this.outputCount * channels, period * channels);
                            overlapAdd(repeatCount, this.channels, this.outputBuffer,
                                    this.outputCount + period, in, offset + period, in, offset);
                            this.outputCount += outputAmount;
                            offset += repeatCount;
                        }
                    }
                } while (offset + this.bufferSize <= this.pendingInput);
                final int remaining = this.pendingInput - offset;
                final short[] buffer = this.inputBuffer;
                System.arraycopy(buffer, offset * channels, buffer, 0, remaining * channels);
                this.pendingInput = remaining;
            }
        } else {
            this.appendToOutput(this.inputBuffer, 0, this.pendingInput);
            this.pendingInput = 0;
        }
        if (rateMult != 1.0f && this.outputCount != outputStart) {
            // n and d are halved together until both are at most 16384, which keeps resamplePos *
            // d and resampleCount * n small. For example, 44100 Hz with rateMult 2 goes from
            // 44100/22050 to 11025/5512. Each n input frames yield d output frames, as checkState
            // confirms.
            int n = sampleRate, d = (int) (sampleRate / rateMult);
            while (n > 16384 || d > 16384) {
                n /= 2;
                d /= 2;
            }
            int i = 0;

            // Move the newly produced output into resampleBuffer
            final int newSamples = this.outputCount - outputStart;
            this.resampleBuffer = ensureCapacity(
                    this.resampleBuffer, this.resampledCount, newSamples);
            System.arraycopy(this.outputBuffer, outputStart * channels,
                    this.resampleBuffer, this.resampledCount * channels,
                    newSamples * channels);
            this.outputCount = outputStart;
            this.resampledCount += newSamples;
            // Frame i is used only together with frame i + 1, so the last frame stays buffered for
            // the next call. Output frames are emitted while resampleCount * n lies before
            // (resamplePos + 1) * d, each weighted by its distance to the two input frames.
            while (i < this.resampledCount - 1) {
                while ((this.resamplePos + 1) * d > this.resampleCount * n) {
                    this.outputBuffer = ensureCapacity(this.outputBuffer, this.outputCount, 1);

                    // Interpolate and write to new output buffer
                    for (int ch = 0; ch < channels; ++ch) {
                        final short left = this.resampleBuffer[i * channels + ch];
                        final short right = this.resampleBuffer[i * channels + channels + ch];
                        final int position = this.resampleCount * n;
                        final int leftPosition = this.resamplePos * d;
                        final int rightPosition = (this.resamplePos + 1) * d;
                        final int ratio = rightPosition - position;
                        final int maxRatio = rightPosition - leftPosition;
                        final int leftWeight = ratio;
                        final int rightWeight = maxRatio - ratio;
                        this.outputBuffer[this.outputCount * channels + ch] =
                                (short) ((left * leftWeight + right * rightWeight) / maxRatio);
                    }
                    ++this.resampleCount;
                    ++this.outputCount;
                }
                ++this.resamplePos;
                if (this.resamplePos == n) {
                    this.resamplePos = 0;
                    IndexEntryReader.checkState(this.resampleCount == d);
                    this.resampleCount = 0;
                }
                ++i;
            }

            // If i == 0, the resample buffer is unchanged
            if (i == 0) {
                return;
            }

            // Move the frames not yet consumed to the beginning
            System.arraycopy(
                    this.resampleBuffer, i * channels,
                    this.resampleBuffer, 0,
                    (this.resampledCount - i) * channels);
            this.resampledCount -= i;
        }
    }
}
