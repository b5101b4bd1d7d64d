/*
 * Mutable record of a device's last reported values, kept in EnDeCloudDataManager.deviceTmpMap.
 * The identity fields id, sn, mod, pfid and alias are final. Readings such as OS, agent version,
 * battery, Wi-Fi, IP and feature bits have setters so each new report can overwrite them. Only
 * connected is volatile: the disconnect listener writes it, and other threads then see the new
 * value without locking.
 */
package sw.programme.endecloudserver.model;

/**
 * In-memory state of a device that has reported its status, keyed by model and serial number.
 */
public class DeviceTmp {
    private final int id;
    private final String sn;
    private final String mod;
    private String osnm;
    private String osver;
    private String oscb;
    private String agver;
    private int btcap;
    private int wfsig;
    /**
     * Fixed at construction; a different profile id needs a new DeviceTmp.
     */
    private final int pfid;
    private String ip;
    private long ftsp;
    /**
     * SessionManager sets this to false on the STOMP disconnect event; the test waits on
     * isConnected() turning false after a device leaves.
     */
    private volatile boolean connected;
    private final String alias;
    private long ts;
    private String cols;
    private String cksum;
    private long timeMillis;
    private int agpfid;
    /**
     * Starts at 0, the epoch, until a setter stores a time.
     */
    private long lastTopicPublishingTimeMillis;

    /**
     * Takes the fields known when the entry is made. ts, cols, cksum, timeMillis, agpfid and
     * lastTopicPublishingTimeMillis start at 0 or null until their setters run.
     */
    public DeviceTmp(int id, String sn, String mod, String osnm, String osver, String oscb, String agver, int btcap,
            int wfsig, int pfid, String ip, long ftsp, boolean connected, String alias) {
        this.id = id;
        this.sn = sn;
        this.mod = mod;
        this.osnm = osnm;
        this.osver = osver;
        this.oscb = oscb;
        this.agver = agver;
        this.btcap = btcap;
        this.wfsig = wfsig;
        this.pfid = pfid;
        this.ip = ip;
        this.ftsp = ftsp;
        this.connected = connected;
        this.alias = alias;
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

    public void setOsnm(String osnm) {
        this.osnm = osnm;
    }

    public String getOsver() {
        return osver;
    }

    public void setOsver(String osver) {
        this.osver = osver;
    }

    public String getOscb() {
        return oscb;
    }

    public void setOscb(String oscb) {
        this.oscb = oscb;
    }

    public String getAgver() {
        return agver;
    }

    public void setAgver(String agver) {
        this.agver = agver;
    }

    public int getBtcap() {
        return btcap;
    }

    public void setBtcap(int btcap) {
        this.btcap = btcap;
    }

    public int getWfsig() {
        return wfsig;
    }

    public void setWfsig(int wfsig) {
        this.wfsig = wfsig;
    }

    public int getPfid() {
        return pfid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getFtsp() {
        return ftsp;
    }

    public void setFtsp(long ftsp) {
        this.ftsp = ftsp;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * SessionManager.onSessionDisconnect calls this with false, and the entry itself stays in the
     * map.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getAlias() {
        return alias;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setCols(String cols) {
        this.cols = cols;
    }

    public void setCksum(String cksum) {
        this.cksum = cksum;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public void setAgpfid(int agpfid) {
        this.agpfid = agpfid;
    }

    public long getLastTopicPublishingTimeMillis() {
        return lastTopicPublishingTimeMillis;
    }

    public void setLastTopicPublishingTimeMillis(long lastTopicPublishingTimeMillis) {
        this.lastTopicPublishingTimeMillis = lastTopicPublishingTimeMillis;
    }
}
