package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's ImageAnalysis (CameraX is a device): hands each frame to the analyzer on
 * the analyzer's executor. One frame at most is with the analyzer; the camera waits for it to be
 * closed, so both strategies behave as keeping the latest frame.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int STRATEGY_BLOCK_PRODUCER = 1;

    private Executor executor;
    private Analyzer analyzer;

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    void deliver(FileFrame frame) throws InterruptedException {
        final Executor executor;
        final Analyzer analyzer;
        synchronized (this) {
            executor = this.executor;
            analyzer = this.analyzer;
        }
        if (analyzer == null) return;
        // File frames are stored upright.
        final ImageProxy proxy = new ImageProxy(frame, new ImageInfo(0));
        executor.execute(() -> analyzer.analyze(proxy));
        frame.awaitRelease();
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {

        /**
         * The file camera has a single resolution, the file's, which is what it delivers.
         */
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        /**
         * Both strategies behave alike here (see the class comment).
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
