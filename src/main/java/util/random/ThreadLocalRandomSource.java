/*
 * RandomSource whose getRandom returns the calling thread's ThreadLocalRandom, so each thread
 * draws from its own generator rather than a shared one.
 */
package util.random;

import app.util2.AppUtils;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import rng.RandomSource;

public final class ThreadLocalRandomSource extends RandomSource {
    public ThreadLocalRandomSource() {
        super();
    }

    @Override
    public final Random getRandom() {
        final ThreadLocalRandom current = ThreadLocalRandom.current();
        AppUtils.checkExpressionNotNull(current, "current()");
        return current;
    }
}
