/*
 * Spring configuration with three beans: the security filter chain, an authorized client manager
 * and a WebClient for Drive calls. Requests under /api/drive/ need a signed-in user, and all
 * others are open. Unauthenticated /api/ calls get a 401 status instead of a redirect to the login
 * page. After OAuth2 login the browser always lands on /user-logged-in. The manager can both
 * authorize and refresh clients, and the WebClient takes its base URL from configuration.
 */
package com.example.duplicateremover.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientProviderBuilder;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizedClientRepository;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Wiring of the backend: security (Google sign-in, /api/drive/** signed in only),
 * the authorized client manager that refreshes access tokens, and the Drive WebClient.
 */
@Configuration
public class AppConfig {

    /**
     * Matchers are checked in order, so the /api/drive/ rule must stay before anyRequest, or it
     * would never apply.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http
                .csrf(csrf -> csrf.disable()) // the page posts JSON
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers("/api/drive/**").authenticated()
                        .anyRequest().permitAll())
                .exceptionHandling(ex -> ex.defaultAuthenticationEntryPointFor(
                        new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED),
                        request -> request.getRequestURI().startsWith("/api/")))
                .oauth2Login(login -> login.defaultSuccessUrl("/user-logged-in", true));
        return http.build();
    }

    /**
     * Providers are tried in the order built: the authorization code provider serves clients not
     * yet authorized, and the refresh token provider renews an expired access token when a refresh
     * token is stored.
     */
    @Bean
    public OAuth2AuthorizedClientManager authorizedClientManager(
            ClientRegistrationRepository clientRegistrationRepository,
            OAuth2AuthorizedClientRepository authorizedClientRepository
    ) {
        DefaultOAuth2AuthorizedClientManager manager =
                new DefaultOAuth2AuthorizedClientManager(clientRegistrationRepository, authorizedClientRepository);
        manager.setAuthorizedClientProvider(OAuth2AuthorizedClientProviderBuilder.builder()
                .authorizationCode()
                .refreshToken()
                .build());
        return manager;
    }

    /**
     * The buffer limit is 32 × 1024 × 1024 = 33,554,432 bytes, instead of Spring's default of 256
     * KB; larger responses fail with DataBufferLimitException.
     */
    @Bean
    public WebClient googleDriveClient(WebClient.Builder builder, @Value("${google.drive.base-url}") String baseUrl) {
        return builder
                .baseUrl(baseUrl)
                .codecs(codecs -> codecs.defaultCodecs().maxInMemorySize(32 * 1024 * 1024)) // 1000-file list pages
                .build();
    }
}
