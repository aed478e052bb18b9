/*
 * Works from the value's string form and parses that for the target type. Scale and format are
 * ignored, and any other type returns the text unchanged.
 */
package CalneTia;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Converts a literal or a response value to the Java value of a column's SQL type (the types the
 * literals and tables.json use; scale and format are not needed by them). A value that does not
 * fit the type throws.
 */
public class ValueConverter {
    public Object convert(Object data, int sqlType, int scale, String format) throws QueryException {
        // Null data, or the NULL type, gives null before any parsing.
        if (data == null || sqlType == Types.NULL) {
            return null;
        }
        String text = String.valueOf(data);
        switch (sqlType) {
            case Types.BIGINT:
                // Going through BigDecimal lets "12.0" become 12, while "12.5" or a value beyond
                // the long range throws ArithmeticException.
                return new BigDecimal(text).longValueExact();
            case Types.DOUBLE:
                return Double.valueOf(text);
            case Types.DATE:
                // Both date types take their milliseconds from DateValue.parse.
                return new java.sql.Date(DateValue.parse(text).getTime());
            case Types.TIMESTAMP:
                return new java.sql.Timestamp(DateValue.parse(text).getTime());
            default:
                return text;
        }
    }
}
