/*
 * Stores a metering point, its flags and an auto-cancel time; nothing here acts on them.
 */
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for CameraX's FocusMeteringAction (CameraX is a device): a request to focus (FLAG_AF),
 * expose (FLAG_AE) or white-balance (FLAG_AWB) on a point, cancelled after a duration.
 */
public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 2;
    public static final int FLAG_AWB = 4;

    private final MeteringPoint point;
    private final int flags;
    private final long autoCancelDurationMillis;

    private FocusMeteringAction(MeteringPoint point, int flags, long autoCancelDurationMillis) {
        this.point = point;
        this.flags = flags;
        this.autoCancelDurationMillis = autoCancelDurationMillis;
    }

    public static final class Builder {
        private final MeteringPoint point;
        private final int flags;
        /**
         * Stays 0 unless set, unlike CameraX, whose default auto-cancel is five seconds.
         */
        private long autoCancelDurationMillis;

        public Builder(MeteringPoint point, int flags) {
            this.point = point;
            this.flags = flags;
        }

        public Builder setAutoCancelDuration(long duration, TimeUnit unit) {
            this.autoCancelDurationMillis = unit.toMillis(duration);
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(point, flags, autoCancelDurationMillis);
        }
    }
}
