package CalneTia;

/** Certificate pins with a meaning of their own. */
public class Fingerprints {
    /** Accepts any certificate. */
    public static final byte[] WILDCARD = {'*'};
}
