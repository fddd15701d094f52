/*
 * Fetches a client-secret style JSON document over HTTP once at bean creation. It copies the
 * fields under its "web" object into a GoogleOAuthConfig, which other beans read through
 * getConfig.
 */
package com.example.duplicateremover.CredentialsSetUp;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class RemoteGoogleOAuthConfigLoader {

    private static final String CONFIG_URL =
            "https://www.config-host.example/json-one/google-drive-duplicate-remover.json";

    /**
     * The google.oauth.config-url property overrides the URL; the constant is only the fallback.
     */
    @Value("${google.oauth.config-url:" + CONFIG_URL + "}")
    private String configUrl;

    private GoogleOAuthConfig config;

    @PostConstruct
    public void load() {
        try {
            RestTemplate restTemplate = new RestTemplate();

            JsonNode root =
                    restTemplate.getForObject(configUrl, JsonNode.class);

            JsonNode web = root.get("web");
            // Only "web" is checked. A missing child field makes get return null and the following
            // asText throw, and the catch below turns that into the same startup failure.
            if (web == null || web.isMissingNode()) {
                throw new IllegalStateException("Missing 'web' node in OAuth config");
            }

            this.config = new GoogleOAuthConfig();
            config.setClientId(web.get("client_id").asText());
            config.setClientSecret(web.get("client_secret").asText());
            config.setAuthUri(web.get("auth_uri").asText());
            config.setTokenUri(web.get("token_uri").asText());
            // Only the first entry of redirect_uris is used.
            config.setRedirectUri(
                    web.get("redirect_uris").get(0).asText()
            );

            System.out.println("✅ Google OAuth config loaded from remote URL");

        } catch (Exception e) {
            // Rethrowing from @PostConstruct fails bean creation, so the application context does
            // not start.
            throw new RuntimeException("❌ Failed to load Google OAuth config", e);
        }
    }

    public GoogleOAuthConfig getConfig() {
        return config;
    }
}
