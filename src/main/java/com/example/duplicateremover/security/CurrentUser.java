/*
 * Resolves identifiers for the signed-in user from a Spring Security Authentication whose
 * principal is an OAuth2User. userId prefers the "sub" attribute, then "email", and returns fixed
 * marker strings when neither exists. email returns only the email attribute, or null.
 */
package com.example.duplicateremover.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Component;

@Component
public class CurrentUser {

    public String userId(Authentication auth) {
        // A null Authentication gives "anonymous". A principal of another type, or an OAuth2User
        // with no sub or email, gives "unknown", so callers can tell the two cases apart.
        if (auth == null) return "anonymous";

        Object principal = auth.getPrincipal();
        if (principal instanceof OAuth2User oauthUser) {
            // Get "sub" safely; fall back to email if missing
            Object sub = oauthUser.getAttribute("sub");
            Object email = oauthUser.getAttribute("email");
            return sub != null ? sub.toString()
                    : (email != null ? email.toString() : "unknown");
        }
        return "unknown";
    }

    public String email(Authentication auth) {
        if (auth == null) return null;

        Object principal = auth.getPrincipal();
        if (principal instanceof OAuth2User oauthUser) {
            Object email = oauthUser.getAttribute("email");
            return email != null ? email.toString() : null;
        }
        return null;
    }
}
