/*
 * Pattern encoder that builds its own PatternLayout from the configured pattern and sends the
 * class and method conversion words to MEClassOfCallerConverter and MEMethodOfCallerConverter.
 */
package rentavia.logs;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.pattern.PatternLayoutEncoderBase;

import rentavia.logs.converter.MEClassOfCallerConverter;
import rentavia.logs.converter.MEMethodOfCallerConverter;

public class MEPatternLayoutEncoder extends PatternLayoutEncoderBase<ILoggingEvent> {
    @Override
    public void start() {
        PatternLayout patternLayout = new PatternLayout();
        patternLayout.setContext(context);
        patternLayout.setPattern(getPattern());
        patternLayout.setOutputPatternAsHeader(outputPatternAsHeader);
        // These entries go into logback's shared static converter map before the layout starts, so
        // they affect every PatternLayout parsed afterwards, not just this one.
        PatternLayout.defaultConverterMap.put("C", MEClassOfCallerConverter.class.getName());
        PatternLayout.defaultConverterMap.put("class", MEClassOfCallerConverter.class.getName());
        PatternLayout.defaultConverterMap.put("M", MEMethodOfCallerConverter.class.getName());
        PatternLayout.defaultConverterMap.put("method", MEMethodOfCallerConverter.class.getName());
        patternLayout.start();
        this.layout = patternLayout;
        super.start();
    }
}
