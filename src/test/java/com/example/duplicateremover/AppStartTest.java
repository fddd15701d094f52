/*
 * Boots the backend against the GoogleStandIn server and checks, with a fresh cookie jar and so
 * signed out, that the health check answers 200, that the same page carrying the Google sign-in
 * link is served at the root and at each client route, and that the Drive API refuses with 401.
 */
package com.example.duplicateremover;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class AppStartTest extends StandInTestSupport {

    @Test
    void healthCheckAnswers200() throws Exception {
        HttpResponse<String> response = get("/public/health-check");

        assertThat(response.statusCode()).isEqualTo(200);
    }

    @Test
    void pageIsServedAtTheRootAndEveryForwardedRoute() throws Exception {
        for (String path : new String[]{"/", "/home", "/user-logged-in", "/scan-drives-details", "/user-drive-details"}) {
            HttpResponse<String> response = get(path);

            // as(path) names the route in a failure message, since every route runs in one test.
            assertThat(response.statusCode()).as(path).isEqualTo(200);
            assertThat(response.body()).as(path)
                    .contains("DRS Google Drive Duplicate Finder", "/oauth2/authorization/google");
        }
    }

    @Test
    void driveApiAnswers401WhenSignedOut() throws Exception {
        assertThat(get("/api/drive/user-info").statusCode()).isEqualTo(401);
        assertThat(post("/api/drive/refresh?sources=mydrive", null).statusCode()).isEqualTo(401);
    }
}
