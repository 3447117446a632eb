package net.dalneza.cbe.android.library.ezcam;

import android.util.Size;

import java.util.Comparator;

// Compares two {@code Size}s based on their areas.
public class CompareSizesByArea implements Comparator<Size> {

    /**
     * Returns -1, 0 or 1; equal areas with different shapes compare equal.
     */
    @Override
    public int compare(Size lhs, Size rhs) {
        // We cast here to ensure the multiplications won't overflow
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
    }

}
