/*
 * Immutable holder of a host, port, uri, time string and token: the class is final, every field is
 * final and set once by the constructor, and there are getters only.
 */
package sw.programme.endecloudserver.model;

public final class RCInfo {
    private final String host;
    private final int port;
    private final String uri;
    private final String time;
    private final String token;

    public RCInfo(String host, int port, String uri, String time, String token) {
        this.host = host;
        this.port = port;
        this.uri = uri;
        this.time = time;
        this.token = token;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUri() {
        return uri;
    }

    public String getTime() {
        return time;
    }

    public String getToken() {
        return token;
    }
}
