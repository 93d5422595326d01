/*
 * Logback class-of-caller converter that prints the MDC "actualClassName" value when an event has
 * it, otherwise the normal caller class.
 */
package rentavia.logs.converter;

import ch.qos.logback.classic.pattern.ClassOfCallerConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

public class MEClassOfCallerConverter extends ClassOfCallerConverter {

    @Override
    protected String getFullyQualifiedName(ILoggingEvent event) {
        if (event.getMDCPropertyMap().containsKey("actualClassName")) {
            return event.getMDCPropertyMap().get("actualClassName");
        } else {
            return super.getFullyQualifiedName(event);
        }
    }

}
