package host;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLinux;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

/**
 * File descriptors as Android treats them, where Robolectric falls short: Os.dup gives a second
 * descriptor of the same file, read from its start (Robolectric's gives none), and
 * BitmapFactory.decodeFileDescriptor leaves the caller's descriptor open (Robolectric's closes
 * it). Both are needed to read a picture and its EXIF from one descriptor, as the app does with
 * the gallery's pictures. A bitmap turned with a matrix keeps its pixels, as on a phone (Robolectric's
 * gives one of the turned size, all black), so a picture comes back upright by its EXIF.
 */
public final class HostDescriptors {
    private HostDescriptors() {
    }

    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
    public static class Linux extends ShadowLinux {
        @Implementation
        protected FileDescriptor dup(FileDescriptor fd) throws ErrnoException {
            try {
                Field number = FileDescriptor.class.getDeclaredField("fd");
                number.setAccessible(true);
                return new RandomAccessFile("/proc/self/fd/" + number.getInt(fd), "r").getFD();
            } catch (IOException | ReflectiveOperationException e) {
                throw new ErrnoException("dup", OsConstants.EBADF);
            }
        }
    }

    @Implements(android.graphics.BitmapFactory.class)
    public static class BitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static android.graphics.Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, android.graphics.BitmapFactory.Options opts) {
            try {
                return ShadowBitmapFactory.decodeFileDescriptor(Os.dup(fd), outPadding, opts);
            } catch (ErrnoException e) {
                return null;
            }
        }
    }

    @Implements(android.graphics.Bitmap.class)
    public static class Bitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static android.graphics.Bitmap createBitmap(android.graphics.Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
            android.graphics.Bitmap turned = ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
            if (matrix == null || matrix.isIdentity()) {
                return turned;
            }
            RectF bounds = new RectF(0, 0, width, height);
            matrix.mapRect(bounds);
            float[] point = new float[2];
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    point[0] = column + 0.5f;
                    point[1] = row + 0.5f;
                    matrix.mapPoints(point);
                    int toColumn = (int) Math.floor(point[0] - bounds.left);
                    int toRow = (int) Math.floor(point[1] - bounds.top);
                    if (toColumn >= 0 && toColumn < turned.getWidth() && toRow >= 0 && toRow < turned.getHeight()) {
                        turned.setPixel(toColumn, toRow, source.getPixel(x + column, y + row));
                    }
                }
            }
            return turned;
        }
    }
}
