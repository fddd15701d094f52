/*
 * Checks the licence endpoints while the licence server refuses every activation. Online
 * activation, and an offline code signed by a key other than the vendor's, both answer 0 and leave
 * the app not activated. The offline info file carries the email, the order and a 64-hex-digit
 * device id. A signed-in user counts once in usage, and /api/startup reports a recent start time.
 */
package com.example.duplicateremover;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class LicenseJobsTest extends StandInTestSupport {

    @Test
    void onlineActivationIsRefusedByTheLicenceServer() throws Exception {
        HttpResponse<String> response = get("/api/online?orderId=ORD-1&activationKey=KEY-1");

        assertThat(response.body()).isEqualTo("0");
        assertThat(json(get("/api/status")).path("activated").asBoolean()).isFalse();
    }

    @Test
    void offlineInfoNamesEmailOrderAndDevice() throws Exception {
        String info = offlineInfo();

        assertThat(info).contains("alice@example.com", "ORD-7").containsPattern("DeviceId: [0-9a-f]{64}");
    }

    @Test
    void offlineCodeNotSignedByTheVendorIsRefused() throws Exception {
        // Reads the device id out of the downloaded info, so the payload below matches this
        // machine.
        Matcher device = Pattern.compile("DeviceId: (\\w+)").matcher(offlineInfo());
        assertThat(device.find()).isTrue();
        byte[] payload = JSON.writeValueAsBytes(Map.of("orderId", "ORD-7", "activationKey", "KEY-7",
                "deviceId", device.group(1), "licenseType", 4, "totalPermission", 10));
        // A well-formed code is a Base64 payload and a Base64 SHA256withRSA signature joined by a
        // dot. Signing it with a freshly generated key gets it refused for its signature rather
        // than its shape; not-a-code covers the bad shape.
        KeyPair otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(otherKey.getPrivate());
        signer.update(payload);
        String code = Base64.getEncoder().encodeToString(payload) + "." + Base64.getEncoder().encodeToString(signer.sign());

        assertThat(post("/api/offline/apply", Map.of("activationCode", code)).body()).isEqualTo("0");
        assertThat(post("/api/offline/apply", Map.of("activationCode", "not-a-code")).body()).isEqualTo("0");
        assertThat(json(get("/api/status")).path("activated").asBoolean()).isFalse();
    }

    @Test
    void usageCountsASignedInUserOnce() throws Exception {
        // Two requests by the same signed-in user still count as one used user, and allowedUsers
        // stays zero.
        signIn();
        get("/api/drive/user-info");
        get("/api/drive/user-info");

        assertThat(json(get("/api/usage")).path("usedUsers").asLong()).isEqualTo(1);
        assertThat(json(get("/api/usage")).path("allowedUsers").asInt()).isZero();
    }

    @Test
    void deactivateWithNothingActiveAnswers0() throws Exception {
        assertThat(get("/api/deactivate").body()).isEqualTo("0");
    }

    @Test
    void startupTimeIsTheBackendsStart() throws Exception {
        long startup = Long.parseLong(get("/api/startup").body());

        // The startup time must fall within the last 600,000 ms, ten minutes, before now.
        assertThat(startup).isBetween(System.currentTimeMillis() - 600_000, System.currentTimeMillis());
    }

    private String offlineInfo() throws Exception {
        HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(
                URI.create(APP + "/api/offline/info?email=alice@example.com&orderTF=ORD-7")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // The info arrives as a downloadable attachment with a fixed file name.
        assertThat(response.headers().firstValue("Content-Disposition")).hasValue("attachment; filename=OfflineInfo.info");
        // The body is UTF-16 text, so decoding it with another charset would break the contains
        // checks.
        return new String(response.body(), StandardCharsets.UTF_16);
    }
}
