/*
 * Immutable, getter-only view of one device. Its short field names become the JSON keys the
 * console reads, and the test reads sn, pfName, groupName and rcSupported from it. Stored columns
 * sit next to derived values: a profile name, a group name and a remote-control yes/no flag in
 * place of raw feature bits.
 */
package sw.programme.endecloudserver.model;

/**
 * A device row for the console, published on /topic/console/device/status.
 */
public class DeviceJS {
    private final int id;
    private final String sn;
    private final String mod;
    private final String osnm;
    private final String osver;
    private final String oscb;
    private final String agver;
    private final int btcap;
    private final int wfsig;
    /**
     * A plain int, not a DeviceStatus, so it serializes as a number.
     */
    private final int status;
    private final int pfid;
    /**
     * Profile name next to its id; the test expects "Default" for a reported device.
     */
    private final String pfName;
    /**
     * Carried as text rather than a timestamp.
     */
    private final String updateTime;
    private final String ip;
    /**
     * A single yes/no for the console; the bit-level feature word is not sent.
     */
    private final boolean rcSupported;
    private final String alias;
    /**
     * The test expects "Warehouse" for device SN003.
     */
    private final String groupName;

    public DeviceJS(int id, String sn, String mod, String osnm, String osver, String oscb, String agver, int btcap,
            int wfsig, int status, int pfid, String pfName, String updateTime, String ip, boolean rcSupported,
            String alias, String groupName) {
        this.id = id;
        this.sn = sn;
        this.mod = mod;
        this.osnm = osnm;
        this.osver = osver;
        this.oscb = oscb;
        this.agver = agver;
        this.btcap = btcap;
        this.wfsig = wfsig;
        this.status = status;
        this.pfid = pfid;
        this.pfName = pfName;
        this.updateTime = updateTime;
        this.ip = ip;
        this.rcSupported = rcSupported;
        this.alias = alias;
        this.groupName = groupName;
    }

    public int getId() {
        return id;
    }

    public String getSn() {
        return sn;
    }

    public String getMod() {
        return mod;
    }

    public String getOsnm() {
        return osnm;
    }

    public String getOsver() {
        return osver;
    }

    public String getOscb() {
        return oscb;
    }

    public String getAgver() {
        return agver;
    }

    public int getBtcap() {
        return btcap;
    }

    public int getWfsig() {
        return wfsig;
    }

    public int getStatus() {
        return status;
    }

    public int getPfid() {
        return pfid;
    }

    public String getPfName() {
        return pfName;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getIp() {
        return ip;
    }

    public boolean isRcSupported() {
        return rcSupported;
    }

    public String getAlias() {
        return alias;
    }

    public String getGroupName() {
        return groupName;
    }
}
