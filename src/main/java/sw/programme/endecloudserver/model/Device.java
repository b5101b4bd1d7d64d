/*
 * Holds one device record: identity, OS and agent details, battery and Wi-Fi readings, status,
 * profile, timestamps, network address, a feature bit mask and an alias. Serial number, model,
 * checksum, ip, feature mask and alias are final and set only through a constructor. The other
 * fields have setters, so the same record can be updated in place. The short constructor leaves
 * the id, createTimeMillis and both dates empty, and isRemoteControlSupported combines the feature
 * mask with the ip to decide whether remote control can be offered.
 */
package sw.programme.endecloudserver.model;

import java.util.Date;

import sw.programme.endecloudserver.type.DeviceStatus;
import sw.programme.endecloudserver.type.FeatureSupport;

public class Device {
    /**
     * Stays 0 when built with the short constructor until setId assigns it.
     */
    private int id;
    private final String serialNumber;
    private final String model;
    private String osName;
    private String osVersion;
    private String osCustomBuild;
    private String agentVersion;
    private int batteryCapacity;
    private int wifiSignal;
    private DeviceStatus status;
    private int profileId;
    private final String checksum;
    /**
     * Kept beside createTime but set separately; nothing here keeps the two in step.
     */
    private long createTimeMillis;
    private Date createTime;
    private Date updateTime;
    private final String ip;
    /**
     * Bit mask of supported features, read by AND-ing with FeatureSupport constants rather than by
     * comparing whole values.
     */
    private final long featureSupport;
    private final String alias;

    public Device(String serialNumber, String model, String osName, String osVersion, String osCustomBuild,
            String agentVersion, int batteryCapacity, int wifiSignal, DeviceStatus status, int profileId,
            String checksum, String ip, long featureSupport, String alias) {
        // Delegates with id 0, createTimeMillis 0 and null createTime and updateTime, so a caller
        // must fill these in later through the setters.
        this(0, serialNumber, model, osName, osVersion, osCustomBuild, agentVersion, batteryCapacity, wifiSignal,
                status, profileId, checksum, 0, null, null, ip, featureSupport, alias);
    }

    public Device(int id, String serialNumber, String model, String osName, String osVersion, String osCustomBuild,
                  String agentVersion, int batteryCapacity, int wifiSignal, DeviceStatus status, int profileId,
                  String checksum, long createTimeMillis, Date createTime, Date updateTime, String ip,
                  long featureSupport, String alias) {
        this.id = id;
        this.serialNumber = serialNumber;
        this.model = model;
        this.osName = osName;
        this.osVersion = osVersion;
        this.osCustomBuild = osCustomBuild;
        this.agentVersion = agentVersion;
        this.batteryCapacity = batteryCapacity;
        this.wifiSignal = wifiSignal;
        this.status = status;
        this.profileId = profileId;
        this.checksum = checksum;
        this.createTimeMillis = createTimeMillis;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.ip = ip;
        this.featureSupport = featureSupport;
        this.alias = alias;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsCustomBuild() {
        return osCustomBuild;
    }

    public void setOsCustomBuild(String osCustomBuild) {
        this.osCustomBuild = osCustomBuild;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public int getBatteryCapacity() {
        return batteryCapacity;
    }

    public void setBatteryCapacity(int batteryCapacity) {
        this.batteryCapacity = batteryCapacity;
    }

    public int getWifiSignal() {
        return wifiSignal;
    }

    public void setWifiSignal(int wifiSignal) {
        this.wifiSignal = wifiSignal;
    }

    public DeviceStatus getStatus() {
        return status;
    }

    public void setStatus(DeviceStatus status) {
        this.status = status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public String getChecksum() {
        return checksum;
    }

    public long getCreateTimeMillis() {
        return createTimeMillis;
    }

    public void setCreateTimeMillis(long createTimeMillis) {
        this.createTimeMillis = createTimeMillis;
    }

    public String getIp() {
        return ip;
    }

    public long getFeatureSupport() {
        return featureSupport;
    }

    public boolean isRemoteControlSupported() {
        // True only when the REMOTE_CONTROL_CLRC bit is set in the mask and the ip is non-empty; a
        // mask with that bit set but an empty ip still gives false.
        return (featureSupport & FeatureSupport.REMOTE_CONTROL_CLRC) > 0 && !ip.isEmpty();
    }

    public String getAlias() {
        return alias;
    }
}
