/*
 * Wraps a zoned time in the system default zone: parse normalises text towards ISO form and picks
 * a parser by its shape, getTime gives epoch milliseconds, and format rewrites the two custom
 * pattern tokens before formatting.
 */
package CalneTia;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * A point in time in this machine's zone, parsed from the forms SQL and the service use and
 * written with patterns in which "tt" is AM/PM and "zzz" the zone offset (+05:30).
 */
public class DateValue {
    private final ZonedDateTime time;

    private DateValue(ZonedDateTime time) {
        this.time = time;
    }

    public static DateValue now() {
        return new DateValue(ZonedDateTime.now());
    }

    /** Takes yyyy-MM-dd, MM-dd-yyyy, or yyyy-MM-dd HH:mm:ss (or with 'T') with an optional offset. */
    public static DateValue parse(String text) throws QueryException {
        // Turning the space into 'T' lets "yyyy-MM-dd HH:mm:ss" reach the ISO parsers below.
        String s = text.trim().replace(' ', 'T');
        ZoneId zone = ZoneId.systemDefault();
        try {
            // Checked before the length test because MM-dd-yyyy is also ten characters long, and
            // the ISO date parser would reject it.
            if (s.matches("\\d\\d-\\d\\d-\\d{4}")) {
                return new DateValue(LocalDate.parse(s, DateTimeFormatter.ofPattern("MM-dd-yyyy")).atStartOfDay(zone));
            }
            if (s.length() == 10) {
                return new DateValue(LocalDate.parse(s).atStartOfDay(zone));
            }
            // A trailing offset or Z is converted to the same instant in the system zone; text
            // without one falls through and is read as local time there.
            if (s.matches(".*T.*([+-]\\d\\d:?\\d\\d|Z)$")) {
                return new DateValue(OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm[:ss][.SSS]XXX")).atZoneSameInstant(zone));
            }
            return new DateValue(LocalDateTime.parse(s).atZone(zone));
        } catch (RuntimeException e) {
            throw new QueryException("500", "Invalid date value '" + text + "'.");
        }
    }

    public long getTime() {
        return time.toInstant().toEpochMilli();
    }

    public String format(String pattern) {
        return time.format(DateTimeFormatter.ofPattern(pattern.replace("tt", "a").replace("zzz", "XXX"), Locale.ENGLISH));
    }
}
