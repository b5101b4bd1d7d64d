/*
 * Sets up STOMP messaging over WebSocket for devices and console users. Both endpoints share one
 * handshake path. The interceptor stores a fresh UUID, and the HTTP login principal when there is
 * one, in the session attributes. The handshake handler then turns that UUID into the connection's
 * Principal. Because the user name is that UUID, a /user/... destination reaches exactly one
 * connection, and SessionManager finds a device on disconnect by the same name.
 */
package sw.programme.endecloudserver.configuration;

import java.security.Principal;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.server.HandshakeInterceptor;
import org.springframework.web.socket.server.support.DefaultHandshakeHandler;

import sw.programme.endecloudserver.constant.GeneralDefines;

/**
 * Every connection is named by a new random "sessionId" session attribute, and a logged-in
 * connection keeps its login under SESSION_KEY_LOGIN_USER_OBJ.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfiguration implements WebSocketMessageBrokerConfigurer {

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // The in-memory simple broker serves /topic destinations for broadcasts and /queue
        // destinations for per-user replies, while frames sent to /app are routed to
        // @MessageMapping methods instead.
        registry.enableSimpleBroker("/topic", "/queue");
        registry.setApplicationDestinationPrefixes("/app");
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        registry.addEndpoint(GeneralDefines.WS_ENDPOINT_DEVICE, GeneralDefines.WS_ENDPOINT_CONSOLE_USER)
                .addInterceptors(new HandshakeInterceptor() {
                    @Override
                    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response,
                            WebSocketHandler wsHandler, Map<String, Object> attributes) {
                        // A new random id per handshake, so two connections from the same
                        // logged-in user still get distinct names.
                        attributes.put("sessionId", UUID.randomUUID().toString());
                        if (request.getPrincipal() != null) {
                            // The login is stored apart from the connection's Principal because
                            // determineUser replaces that Principal with the session id;
                            // UserRole.isAdminOrManagerRole reads the login back from here.
                            attributes.put(GeneralDefines.SESSION_KEY_LOGIN_USER_OBJ, request.getPrincipal());
                        }
                        // Returning true lets every handshake go on; who may reach each endpoint
                        // is decided by the security chain.
                        return true;
                    }

                    @Override
                    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response,
                            WebSocketHandler wsHandler, Exception exception) {
                    }
                })
                .setHandshakeHandler(new DefaultHandshakeHandler() {
                    @Override
                    protected Principal determineUser(ServerHttpRequest request, WebSocketHandler wsHandler,
                            Map<String, Object> attributes) {
                        // The interceptor runs before the handshake handler, so beforeHandshake
                        // has already put this attribute.
                        String sessionId = (String) attributes.get("sessionId");
                        // getName() on this Principal returns the session id, which makes it the
                        // user name that /user destinations resolve to.
                        return () -> sessionId;
                    }
                });
    }
}
