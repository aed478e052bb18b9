/*
 * Statement kinds; their ordinal order indexes RestQuery's HTTP method table.
 */
package CalneTia;

public enum QueryType {
    SELECT, INSERT, UPDATE, DELETE
}
