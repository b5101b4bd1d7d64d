/*
 * Builds the HTTP security rules and the user store. Rules are matched in order and the first
 * match wins, so the device endpoint's permitAll must stay ahead of anyRequest().authenticated(),
 * which would otherwise catch it. Users who are not logged in get Spring's generated login form.
 * prePostEnabled lets method-level pre/post authorization annotations take effect.
 */
package sw.programme.endecloudserver.configuration;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.provisioning.JdbcUserDetailsManager;
import org.springframework.security.provisioning.UserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

import sw.programme.endecloudserver.constant.GeneralDefines;

/**
 * Devices connect without a login; everything else needs one of the users in the store.
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfiguration {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http.authorizeRequests()
                .antMatchers(GeneralDefines.WS_ENDPOINT_DEVICE).permitAll()
                .anyRequest().authenticated()
                .and()
                .formLogin();
        return http.build();
    }

    @Bean
    public UserDetailsManager userDetailsManager(DataSource dataSource) {
        // Users and their authorities are read from this DataSource with JdbcUserDetailsManager's
        // default SQL queries.
        return new JdbcUserDetailsManager(dataSource);
    }
}
