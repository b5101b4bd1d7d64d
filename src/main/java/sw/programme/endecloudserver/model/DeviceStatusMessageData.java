/*
 * Device status report with descriptive field names. It has getters only and no constructor
 * arguments, so whatever fills it must set the private fields directly. Fields left unset keep
 * Java defaults: the strings are null, and batteryCapacity, wifiSignal and profileId are 0.
 */
package sw.programme.endecloudserver.model;

public class DeviceStatusMessageData {
    private String model;
    private String serialNumber;
    private String osName;
    private String osVersion;
    private String osCustomBuild;
    private String agentVersion;
    private int batteryCapacity;
    private int wifiSignal;
    private String checksum;
    private int profileId;

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getOsCustomBuild() {
        return osCustomBuild;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public int getBatteryCapacity() {
        return batteryCapacity;
    }

    public int getWifiSignal() {
        return wifiSignal;
    }

    public String getChecksum() {
        return checksum;
    }

    public int getProfileId() {
        return profileId;
    }
}
