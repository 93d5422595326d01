/*
 * Logback method-of-caller converter that prints the MDC "actualMethodName" value when present,
 * otherwise the normal caller method.
 */
package rentavia.logs.converter;

import ch.qos.logback.classic.pattern.MethodOfCallerConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class MEMethodOfCallerConverter extends MethodOfCallerConverter {

    @Override
    public String convert(ILoggingEvent event) {
        if (event.getMDCPropertyMap().containsKey("actualMethodName")) {
            return event.getMDCPropertyMap().get("actualMethodName");
        } else {
            return super.convert(event);
        }
    }
}
