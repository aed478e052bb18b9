/*
 * Declares a subtype of ParentType that adds no members or behaviour of its own.
 */
package CalneTia;

public class ChildType extends ParentType {}
