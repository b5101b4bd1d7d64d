/*
 * Boots the Spring application context and, through @EnableScheduling, lets scheduled methods on
 * beans in this package tree run.
 */
package sw.programme.endecloudserver;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class EnDeCloudServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(EnDeCloudServerApplication.class, args);
    }
}
