package host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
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
 * the gallery's pictures.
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
        protected static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, android.graphics.BitmapFactory.Options opts) {
            try {
                return ShadowBitmapFactory.decodeFileDescriptor(Os.dup(fd), outPadding, opts);
            } catch (ErrnoException e) {
                return null;
            }
        }
    }
}
