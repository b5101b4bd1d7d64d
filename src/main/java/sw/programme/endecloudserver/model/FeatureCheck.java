/*
 * Immutable wrapper of feature bits; getFeatureCheck fills it with only the remote-control bits.
 */
package sw.programme.endecloudserver.model;

public class FeatureCheck {
    private final long featureSupport;

    public FeatureCheck(long featureSupport) {
        this.featureSupport = featureSupport;
    }

    public long getFeatureSupport() {
        return featureSupport;
    }
}
