/*
 * Immutable holder of an integer data version and an alias string, both fixed at construction.
 */
package sw.programme.endecloudserver.model;

public class DeviceGeneralInfo {
    private final int dataVersion;
    private final String alias;

    public DeviceGeneralInfo(int dataVersion, String alias) {
        this.dataVersion = dataVersion;
        this.alias = alias;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public String getAlias() {
        return alias;
    }
}
