/*
 * Holds the shared token and bridges to a native library for token generation, checksums and
 * per-frame processing. The library is loaded once when the class initializes, and getInstance
 * calls native initialize with the local app data directory until it returns 0.
 */
package sw.programme.endecloudserver.manager;

import javax.websocket.Session;

import sw.programme.endecloudserver.model.LocalAppData;

public final class RCDataManager {

    static {
        System.loadLibrary("edcrcdtm-x64");
    }

    private static final RCDataManager INSTANCE = new RCDataManager();
    /**
     * Stays false after a non-zero initialize result, so the next getInstance call tries again;
     * the instance is returned either way.
     */
    private static boolean initialized;

    /**
     * Null until setRcToken runs, and while it is null both endpoints reject every connection.
     */
    private String rcToken;

    private RCDataManager() {}

    public static synchronized RCDataManager getInstance() {

        if(!initialized) {

            LocalAppData localAppData = new LocalAppData();
            int error = INSTANCE.initialize(localAppData.getPath().toString());
            if(error == 0) {
                initialized = true;
            }
        }

        return INSTANCE;
    }

    public native int initialize(String appDirPath);
    public native String generateRCToken(String model, String serialNumber, long timeMillis);
    public native String generateRCChecksum(String rcToken);
    public native boolean processDeviceFrame(Session session, byte[] rcFrameBytes, String token, RCSessionManager rcSessionManager);
    public native boolean processBrowserFrame(Session session, byte[] rcFrameBytes, String token, RCSessionManager rcSessionManager);

    public String getRcToken() {
        return rcToken;
    }

    public void setRcToken(String rcToken) {
        this.rcToken = rcToken;
    }
}
