/*
 * Adapts the platform's Logger interface to SLF4J. Each call puts the caller into the MDC key
 * "actualClassName" and a fixed marker into "actualMethodName", so the caller converters print
 * them instead of this class. It then logs at the matching SLF4J level. The three-argument form
 * delegates with a null throwable.
 */
package rentavia.logs.adapter;

import com.ge.dig.sws.grid.logging.LoggingLevel;
import com.ge.dig.sws.grid.platform.Logger;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class MEIxnozoLogAdapter implements Logger {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(MEIxnozoLogAdapter.class);

    private static final String IXNOZO_MARKER = "IXNOZO";

    @Override
    public void log(LoggingLevel level, String caller, String message, Throwable throwable) {
        // Try-with-resources removes both MDC keys when logging ends, even if it throws, so they
        // never tag later events on this thread.
        try (
                MDC.MDCCloseable cCloseable = MDC.putCloseable("actualClassName", caller);
                MDC.MDCCloseable mCloseable = MDC.putCloseable("actualMethodName", IXNOZO_MARKER)
        ) {
            switch (level) {
                case trace:
                    log.trace(message, throwable);
                    break;
                case debug:
                    log.debug(message, throwable);
                    break;
                case info:
                    log.info(message, throwable);
                    break;
                case warning:
                    log.warn(message, throwable);
                    break;
                case error:
                // SLF4J has no fatal level, so fatal falls through to error.
                case fatal:
                    log.error(message, throwable);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void log(LoggingLevel level, String caller, String message) {
        log(level, caller, message, null);
    }


}
