/*
 * Request handler mapped to "melogs" that changes the log level and file size at runtime and asks
 * for an early rollover, with all work passed on to LogConfig. Each handler answers 200 on success
 * or 400 when an exception reaches it, and completes the session either way.
 */
package rentavia.logs;

import com.ge.dig.sws.grid.annotations.RequestCompleteOnReturn;
import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.enums.ParamLocation;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.network.ServiceSession;

import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequestMapping("melogs")
public class MELogsService {
    private static final Logger log = LoggerFactory.getLogger(MELogsService.class);

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.PUT, value = "settings")
    public void putSettings(ServiceSession session,
        @RequestParam(location = ParamLocation.BODY, required = true, value = "logSendSizeInKb") Integer logSendSizeInKb,
        @RequestParam(location = ParamLocation.BODY, required = true, value = "logLevel") String logLevel) {

        // The LogConfig setters log their own failures and do not throw, so an unknown level or
        // size text still gets 200.
        try {
            LogConfig.setLogLevel(logLevel);
            LogConfig.setMaxFileSizeKb(logSendSizeInKb);
            session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_OK);
        } catch (Exception ex) {
            log.error("Unable to set log level and file size", ex);
            session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }

    @RequestCompleteOnReturn
    @RequestMapping(method = RequestMethod.POST, value = "flush")
    public void flush(ServiceSession session) {
        try {
            // This only sets a flag; the rollover happens when the next event is logged. If init
            // has not run, the missing policy leads to the 400 branch.
            LogConfig.getLogFileRollingPolicy().requestFlush();
            session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_OK);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            session.respondWithStatusCodeAndCompleteSession(HttpURLConnection.HTTP_BAD_REQUEST);
        }
    }
}
