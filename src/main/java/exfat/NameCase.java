/*
 * Letter case of a short-name part, as detectCase reports it.
 */
package exfat;

public enum NameCase {
	    MIXED,
	    UPPER,
	    LOWER;
}
