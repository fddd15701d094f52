/*
 * Shared base for the HTTP tests. A static initializer starts one GoogleStandIn server before
 * Spring asks for properties. The settings then point the backend's OAuth, Drive and licence URLs
 * at that server and give it an in-memory H2 database. Each test instance gets its own
 * cookie-keeping client, so a sign-in lasts for one test only.
 */
package com.example.duplicateremover;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.GoogleStandIn;

/**
 * Runs the backend on its port 8081 against the stand-in of stubs/, started in-process,
 * and talks to it over HTTP as the browser does (cookies, redirects).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
public abstract class StandInTestSupport {

    protected static final String APP = "http://localhost:8081";
    protected static final ObjectMapper JSON = new ObjectMapper();
    protected static final GoogleStandIn STAND_IN;

    static {
        try {
            // Port 0 lets the system pick a free port; baseUrl reads back the one chosen. A
            // failing start becomes an unchecked exception, since a static initializer can't throw
            // checked ones.
            STAND_IN = GoogleStandIn.start(Path.of("stubs/drive.json"), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An instance field: with JUnit's default lifecycle each test method gets a new instance, so
     * cookies start empty each time. Redirects are followed as a browser would, which signIn
     * relies on.
     */
    protected final HttpClient http = HttpClient.newBuilder()
            .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Registers the settings before the Spring context starts; DesktopLauncherTest passes the same
     * map as command-line arguments.
     */
    @DynamicPropertySource
    static void standInSettings(DynamicPropertyRegistry registry) {
        settings(STAND_IN.baseUrl()).forEach((key, value) -> registry.add(key, () -> value));
    }

    /** The settings that point the app at a stand-in, and a fresh in-memory database. */
    public static Map<String, String> settings(String base) {
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive when its last connection closes,
        // for the life of the JVM.
        return Map.of(
                "google.oauth.config-url", base + "/oauth/config.json",
                "google.oauth.user-info-uri", base + "/oauth2/v3/userinfo",
                "google.oauth.jwk-set-uri", base + "/oauth2/v3/certs",
                "google.drive.base-url", base + "/drive/v3",
                "license.server-url", base + "/license/activate",
                "spring.datasource.url", "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1");
    }

    /** Signs in through the stand-in's Google sign-in; answers the page the app lands on. */
    protected HttpResponse<String> signIn() throws Exception {
        return get("/oauth2/authorization/google");
    }

    protected HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(APP + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    protected HttpResponse<String> post(String path, Object body) throws Exception {
        // A null body sends an empty POST, still labelled JSON; any other body is serialized with
        // Jackson.
        return http.send(HttpRequest.newBuilder(URI.create(APP + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : JSON.writeValueAsString(body)))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static JsonNode json(HttpResponse<String> response) throws Exception {
        return JSON.readTree(response.body());
    }
}
