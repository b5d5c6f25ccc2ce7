/*
 * Turns request-parameter strings into LocalDate, LocalDateTime or Date for Spring's conversion
 * service, with patterns read from the Jackson date properties. A blank string becomes null. Other
 * text is trimmed and parsed, LocalDate with the date pattern and the other two types with the
 * date-time pattern.
 */
package tech.ixriria.framework.config;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.stereotype.Component;

/**
 * Converts request parameters to dates with the patterns SpringMvcConfig uses for JSON. A Date takes
 * the date-time pattern.
 */
@Component
public class CustomParamParserConfig implements GenericConverter {

    /**
     * Falls back to yyyy-MM-dd when the property is not set.
     */
    @Value("${spring.jackson.date-format:yyyy-MM-dd}")
    private String pattern;
    @Value("${spring.jackson.date-time-format:yyyy-MM-dd HH:mm:ss}")
    private String timePattern;

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        Set<ConvertiblePair> pairs = new HashSet<>();
        pairs.add(new ConvertiblePair(String.class, LocalDate.class));
        pairs.add(new ConvertiblePair(String.class, LocalDateTime.class));
        pairs.add(new ConvertiblePair(String.class, Date.class));
        return pairs;
    }

    // A value that does not fit the pattern throws, and the request is answered 400.
    @Override
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        String value = (String) source;
        // isBlank is true for null, empty and whitespace-only text, so these bind as null rather
        // than failing to parse.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        if (targetType.getType() == LocalDate.class) {
            return LocalDate.parse(value.trim(), DateTimeFormatter.ofPattern(pattern));
        }
        // Both LocalDateTime and Date targets reach this line, so a Date parameter must carry the
        // time too, for example 08:30:00 as well as the date.
        LocalDateTime time = LocalDateTime.parse(value.trim(), DateTimeFormatter.ofPattern(timePattern));
        if (targetType.getType() == LocalDateTime.class) {
            return time;
        }
        // The wall-clock time is read in the JVM's default zone, so the resulting epoch
        // milliseconds depend on that zone.
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
