/*
 * Immutable pair of a device's profile id and checksum, built by
 * EnDeCloudDataManager.getDeviceCheck from the stored device row.
 */
package sw.programme.endecloudserver.model;

public class DeviceCheck {
    private final int profileId;
    private final String checksum;

    public DeviceCheck(int profileId, String checksum) {
        this.profileId = profileId;
        this.checksum = checksum;
    }

    public int getProfileId() {
        return profileId;
    }

    public String getChecksum() {
        return checksum;
    }
}
