/*
 * Callbacks that RCSessionManager fires after device or browser entries are set or cleared.
 */
package sw.programme.endecloudserver.listener;

public interface RCEventListener {

    void onDeviceSessionEstablished();
    void onBrowserSessionEstablished();
    void onDeviceSessionClosed();
    void onBrowserSessionClosed();
}
