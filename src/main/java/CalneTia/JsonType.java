/*
 * Tells JsonBuilder.put to store NUMBER text as a BigDecimal and STRING text as it is.
 */
package CalneTia;

public enum JsonType {
    STRING, NUMBER
}
