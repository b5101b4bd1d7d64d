/*
 * Names the two roles allowed privileged console actions and checks a STOMP message's sender
 * against them. The check reads the Authentication that the handshake stored in the session
 * attributes, because the STOMP Principal holds only a session UUID.
 */
package sw.programme.endecloudserver.type;

import java.util.Map;

import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

import sw.programme.endecloudserver.constant.GeneralDefines;

public enum UserRole {
    ROLE_ADMIN,
    ROLE_MANAGER;

    /**
     * Reads the login kept in the connection's session attributes at handshake.
     */
    public static boolean isAdminOrManagerRole(SimpMessageHeaderAccessor headerAccessor) {
        Map<String, Object> attributes = headerAccessor.getSessionAttributes();
        // A missing attribute map, a connection without a login, or a stored principal that is not
        // an Authentication each give false.
        if (attributes == null || !(attributes.get(GeneralDefines.SESSION_KEY_LOGIN_USER_OBJ) instanceof Authentication)) {
            return false;
        }

        Authentication authentication = (Authentication) attributes.get(GeneralDefines.SESSION_KEY_LOGIN_USER_OBJ);
        for (GrantedAuthority authority : authentication.getAuthorities()) {
            // Authorities are compared by exact name: "ROLE_ADMIN" matches, but "ADMIN" and
            // "role_admin" do not.
            if (ROLE_ADMIN.name().equals(authority.getAuthority()) || ROLE_MANAGER.name().equals(authority.getAuthority())) {
                return true;
            }
        }
        return false;
    }
}
