/*
 * Routes WebView console messages into SLF4J. The console level is mapped to a level name, and
 * parseLog then looks for a pipe-delimited level header preceded by "[class|method]". When one is
 * found, class and method go into the MDC (method suffixed " JS") for the caller converters, and
 * only the text after the header is logged. Any other message is logged whole at the mapped level.
 */
package rentavia.logs.adapter;

import android.webkit.ConsoleMessage;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class MEWebViewAdapter {

    private static final Logger log = LoggerFactory.getLogger(MEWebViewAdapter.class);

    private static final String JS_MARKER = "JS";

    public void log(ConsoleMessage cm) {
        String level = toLevel(cm.messageLevel());
        LogDetails details = parseLog(cm.message(), level);
        // A null result means no usable header, so there is no MDC and the converters show the
        // normal caller, which is this class.
        if (details != null) {
            try (
                    MDC.MDCCloseable cCloseable = MDC.putCloseable("actualClassName", details.className);
                    MDC.MDCCloseable mCloseable = MDC.putCloseable("actualMethodName", details.methodName + " " + JS_MARKER)
            ) {
                log(details.message, details.logLevel);
            }

        } else {
            log(cm.message(), level);
        }
    }

    /**
     * Maps LOG to INFO, WARNING to WARN and ERROR to ERROR; every other console level becomes
     * DEBUG.
     */
    private String toLevel(ConsoleMessage.MessageLevel jsl) {
        switch (jsl) {
            case LOG:
                return "INFO";
            case WARNING:
                return "WARN";
            case ERROR:
                return "ERROR";
            default:
                return "DEBUG";
        }
    }

    /**
     * Example with level "DEBUG" and message "[Cls|meth] | WARN | text": the header match ends at
     * 19, the bracket content "Cls|meth" splits into two parts, and the result is message "text",
     * class "Cls", method "meth", level "WARN". Null is returned if there is no match, no
     * brackets, or not exactly two parts.
     */
    public LogDetails parseLog(String message, String level) {
        Pattern pattern = Pattern.compile("\\| ((DEBUG)||(TRACE)||(INFO)||(ERROR)||(WARN)) \\|");
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            int end = matcher.end();
            String details = message.substring(0, end);
            int left = details.indexOf("[");
            int right = details.indexOf("]");
            if (left > -1 && right > -1) {
                String[] classMethod = details.substring(left + 1, right).split("\\|");
                if (classMethod.length == 2) {
                    // end + 1 skips the single space after the header; Math.min yields an empty
                    // message when the header ends the string.
                    return new LogDetails(message.substring(Math.min(end + 1, message.length())),
                            classMethod[0], classMethod[1], level.equals("DEBUG") ? message.substring(matcher.start() + 2, matcher.end() - 2) : level);
                }
            }
        }
        return null;
    }

    private void log(String message, String level) {
        // Locale.ROOT keeps the upper-casing independent of the device locale. FATAL and unknown
        // names fall back to error and debug respectively.
        switch (level.toUpperCase(Locale.ROOT)) {
            case "INFO":
                log.info(message);
                break;
            case "ERROR":
                log.error(message);
                break;
            case "WARN":
                log.warn(message);
                break;
            case "TRACE":
                log.trace(message);
                break;
            case "DEBUG":
                log.debug(message);
                break;
            case "FATAL":
                log.error(message);
                break;
            default:
                log.debug(message);
                break;
        }
    }

    /**
     * Holds what parseLog extracts: the text to log, the class and method for the MDC, and the
     * level name.
     */
    static class LogDetails {
        String message, className, methodName, logLevel;

        public LogDetails(String message, String className, String methodName, String logLevel) {
            this.message = message;
            this.className = className;
            this.methodName = methodName;
            this.logLevel = logLevel;
        }
    }


}
