package sw.programme.endecloudserver.type;

// Bit flags for supported features
public class FeatureSupport {
    /**
     * Each value is a separate bit, so flags combine with | and test with &, e.g. 0x1 | 0x2 = 0x3.
     */
    public static final int REMOTE_CONTROL = 0x1;
    public static final int REMOTE_CONTROL_CLRC = 0x2;
    private FeatureSupport() {}
}
