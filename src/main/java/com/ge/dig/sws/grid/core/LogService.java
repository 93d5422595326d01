package com.ge.dig.sws.grid.core;

import com.ge.dig.sws.grid.annotations.RequestMapping;
import com.ge.dig.sws.grid.annotations.RequestParam;
import com.ge.dig.sws.grid.enums.RequestMethod;
import com.ge.dig.sws.grid.logging.IxnozoSDKLogger;
import com.ge.dig.sws.grid.network.ServiceSession;

@RequestMapping(value = "/log", whitelisted = true)
class LogService {

    /**
     * Writes a message from a client through our logging mechanism
     * @param log The log message to write out
     * @param level The level of log to write it as
     */
    @RequestMapping(method = RequestMethod.PUT, value = "/")
    public void logMessage(ServiceSession serviceSession, @RequestParam("log") String log, @RequestParam("level") String level) {
        // The client's level string is handed to the logger unchanged. The reply is 201 once the
        // logger call returns.
        IxnozoSDKLogger.log(level, log);
        serviceSession.respondWithStatusCode(201);
    }

}
