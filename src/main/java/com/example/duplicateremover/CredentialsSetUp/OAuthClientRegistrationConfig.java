/*
 * Builds the one Google client registration that Spring Security's OAuth2 login uses. It combines
 * the values fetched by RemoteGoogleOAuthConfigLoader with the user-info and JWK-set URIs taken
 * from application properties.
 */
package com.example.duplicateremover.CredentialsSetUp;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.oauth2.client.CommonOAuth2Provider;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;

@Configuration
public class OAuthClientRegistrationConfig {

    @Bean
    public ClientRegistrationRepository clientRegistrationRepository(
            RemoteGoogleOAuthConfigLoader loader,
            @Value("${google.oauth.user-info-uri}") String userInfoUri,
            @Value("${google.oauth.jwk-set-uri}") String jwkSetUri
    ) {

        GoogleOAuthConfig cfg = loader.getConfig();

        // Starts from Spring's Google defaults and overrides each endpoint. The auth URI gets
        // prompt=consent and access_type=offline appended, so Google asks for consent and issues a
        // refresh token. The query string is joined with '?', which assumes the fetched auth_uri
        // carries no query of its own.
        ClientRegistration google =
                CommonOAuth2Provider.GOOGLE.getBuilder("google")
                .clientId(cfg.getClientId())
                .clientSecret(cfg.getClientSecret())
                .scope(
                        "openid",
                        "email",
                        "profile",
                        "https://www.googleapis.com/auth/drive"
                )
                .authorizationUri(
                        cfg.getAuthUri() +
                        "?prompt=consent" +
                        "&access_type=offline" +
                        "&include_granted_scopes=false"
                )
                .tokenUri(cfg.getTokenUri())
                .userInfoUri(userInfoUri)
                .jwkSetUri(jwkSetUri)
                .redirectUri(cfg.getRedirectUri())
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .build();

        // Holds only the registration id "google", the id the OAuth2 login flow is keyed on.
        return new InMemoryClientRegistrationRepository(google);
    }
}
