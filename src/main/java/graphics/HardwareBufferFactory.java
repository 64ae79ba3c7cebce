package graphics;

import android.hardware.HardwareBuffer;

/**
 * Makes the RGBA buffer a native decoder draws into and a bitmap then wraps (API 29+).
 */
public final class HardwareBufferFactory {
    public static HardwareBuffer create(int width, int height) {
        return HardwareBuffer.create(width, height, HardwareBuffer.RGBA_8888, 1,
                HardwareBuffer.USAGE_CPU_WRITE_OFTEN | HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
