package sw.programme.endecloudserver.configuration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

import sw.programme.endecloudserver.constant.GeneralDefines;

@Configuration
public class CustomServerConfiguration {

    /**
     * The host name or address that devices and browsers use to reach this server.
     */
    @Value("${endecloud.server.address}")
    private String serverAddress;

    @Autowired
    private Environment environment;

    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * The port the HTTP server listens on, once it has started.
     */
    public int getServerPort() {
        return environment.getProperty("local.server.port", Integer.class, GeneralDefines.DEFAULT_SERVER_PORT);
    }
}
