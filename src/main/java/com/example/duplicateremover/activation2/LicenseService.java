/*
 * Keeps one license record per order and key, and tracks which signed-in emails have used the app.
 * Online activation posts the order id, key and device id to the configured server. Offline
 * activation checks a code signed by the vendor against the embedded RSA key and this device's id.
 * Both paths end in saveActive, which upserts the record and marks it active. Status and usage
 * read the first active record, and usage also counts the stored user emails. The device id is
 * computed on first use and then cached, and the same value goes into requests, offline info and
 * stored records.
 */
package com.example.duplicateremover.activation2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Lizenzverwaltung: Online-Aktivierung beim Lizenzserver, Offline-Aktivierung
 * mit einem vom Hersteller signierten Code, Deaktivierung, Status und Nutzung.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class LicenseService {

    // Öffentlicher Schlüssel des Herstellers (X.509, Base64): prüft die Offline-Codes
    private static final String VENDOR_PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqnbsrQ9i4GhnwoBT/9usghFGM2pQUZzQJtx44TIjxiRfiN8FNL+Qy6APUBFtLeN3MxkqzQgDDATIhLdK2wEWOVdHsQ6vAfaROZG6vpbKTbj4CtwjU6ThoxCndIc5YR0CFkJKLASfWQK6Lnbg+B2be3Dw++qe86n95FGecFpr1sZHX6r6GAA8P083oi1yp6mYi94T0cYZ1+7LGzh8iVeFPJ3WPJymgbDkI0vI04Rzq2F60YVGPUv5AgTbxLAdFJpY3/gR0FIq2iPqIqgoypAarFp6HzMdq6e+1Pri3QTY0uw762/X2LkmzEloHAQbChy0A18+n7wztScV+llZ43JIBQIDAQAB";

    /**
     * One shared mapper, used here only to parse offline payloads; reading trees with an
     * unconfigured ObjectMapper from several threads is supported by Jackson.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Final fields filled by the Lombok-generated constructor, so Spring injects both repositories
     * through it.
     */
    private final LicenseRepository repo;
    private final LicenseUserRepository userRepo;

    /**
     * Set by Spring after construction and used as the complete POST target; no path is appended.
     */
    @Value("${license.server-url}")
    private String licenseServerUrl;

    private volatile String currentUserEmail;
    /**
     * Null until getDeviceId first runs, then holds the 64-character lowercase hex hash for the
     * life of this service.
     */
    private volatile String deviceId;

    /**
     * Online-Aktivierung: fragt den Lizenzserver mit Bestellnummer, Schlüssel und Geräte-ID.
     * @return 1 wenn der Server bestätigt, sonst 0
     */
    public int activate(String orderId, String activationKey) {
        // Every failure, including timeouts, HTTP error statuses and unreadable JSON, is logged
        // and turned into 0, so callers never see an exception.
        try {
            // A new factory and RestTemplate are built per call, with 10-second connect and read
            // limits so an unreachable server cannot block the caller indefinitely.
            SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
            factory.setConnectTimeout(10_000);
            factory.setReadTimeout(10_000);
            // Map.of rejects null values, so a null orderId or activationKey throws here and the
            // method returns 0 without contacting the server.
            JsonNode answer = new RestTemplate(factory).postForObject(licenseServerUrl,
                    Map.of("orderId", orderId, "activationKey", activationKey, "deviceId", getDeviceId()),
                    JsonNode.class);

            // A missing or non-boolean "activated" field falls back to false, so only an explicit
            // positive answer activates.
            if (answer == null || !answer.path("activated").asBoolean(false)) {
                log.warn("[LICENSE] Activation refused for orderId={}", orderId);
                return 0;
            }
            // asInt gives 0 for absent fields, so a reply without licenseType or totalPermission
            // stores 0 for it.
            saveActive(orderId, activationKey, answer.path("licenseType").asInt(), answer.path("totalPermission").asInt());
            return 1;
        } catch (Exception e) {
            log.warn("[LICENSE] Activation failed for orderId={} -> {}", orderId, e.getMessage());
            return 0;
        }
    }

    /** Deaktiviert die aktive Lizenz: 1, ohne aktive Lizenz 0. */
    public int deactivate() {
        // Only the first active record is switched off; if several are active, the others stay
        // active.
        return repo.findFirstByActiveTrue().map(license -> {
            license.setActive(false);
            repo.save(license);
            return 1;
        }).orElse(0);
    }

    /**
     * With no active record the response reports not activated and license type 0.
     */
    public LicenseStatusResponse isActivated() {
        return repo.findFirstByActiveTrue()
                .map(license -> new LicenseStatusResponse(true, license.getLicenseType()))
                .orElse(new LicenseStatusResponse(false, 0));
    }

    public LicenseUsageResponse getLicenseUsage() {
        // Counted before the license lookup so both the active and the inactive response carry the
        // same user count.
        long usedUsers = userRepo.count();
        return repo.findFirstByActiveTrue()
                .map(license -> new LicenseUsageResponse(license.getTotalPermission(), usedUsers, true, license.getLicenseType()))
                .orElse(new LicenseUsageResponse(0, usedUsers, false, 0));
    }

    /** Merkt sich den angemeldeten Benutzer und zählt seine E-Mail einmal. */
    public void setCurrentUserEmail(String email) {
        // The field is updated even for null or blank values, but only a non-blank, not yet known
        // email adds a row.
        this.currentUserEmail = email;
        if (email == null || email.isBlank() || userRepo.existsByUserEmailIgnoreCase(email)) return;
        LicenseUserEntity user = new LicenseUserEntity();
        user.setUserEmail(email);
        userRepo.save(user);
    }

    /** Inhalt von OfflineInfo.info: E-Mail, Bestellung und Geräte-ID für den Hersteller. */
    public String generateOfflineInfo(String email, String orderTF) {
        // Three newline-terminated lines; a null email or order is written as the text "null".
        return "Email: " + email + "\n"
                + "Order: " + orderTF + "\n"
                + "DeviceId: " + getDeviceId() + "\n";
    }

    /**
     * Offline-Aktivierung: der Code ist "Base64(JSON).Base64(Signatur)", vom Hersteller
     * mit SHA256withRSA signiert, und muss dieses Gerät nennen.
     * @return 1 wenn gültig, sonst 0
     */
    public int applyOfflineCode(String code) {
        // A null code throws on trim and ends in the catch, returning 0.
        try {
            // Standard Base64 has no '.', so a valid code splits into exactly two parts; "a.b.c"
            // gives three and "a." gives one, since split drops trailing empty strings, and both
            // return 0.
            String[] parts = code.trim().split("\\.");
            if (parts.length != 2) return 0;
            // Uses the standard alphabet; URL-safe characters such as '-' or '_' make decode
            // throw, which returns 0.
            byte[] payload = Base64.getDecoder().decode(parts[0]);

            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(VENDOR_PUBLIC_KEY)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            // The signature covers the decoded JSON bytes, not the Base64 text, so the signer must
            // sign the raw payload.
            verifier.update(payload);
            if (!verifier.verify(Base64.getDecoder().decode(parts[1]))) {
                log.warn("[LICENSE] Offline code signature invalid");
                return 0;
            }

            // Parsed only after the signature check, so unsigned content never reaches saveActive.
            JsonNode json = MAPPER.readTree(payload);
            // A missing deviceId becomes the empty string, which never equals the 64-character
            // hash, so such codes are refused.
            if (!getDeviceId().equals(json.path("deviceId").asText())) {
                log.warn("[LICENSE] Offline code is for another device");
                return 0;
            }
            saveActive(json.path("orderId").asText(), json.path("activationKey").asText(),
                    json.path("licenseType").asInt(), json.path("totalPermission").asInt());
            return 1;
        } catch (Exception e) {
            log.warn("[LICENSE] Offline code rejected -> {}", e.getMessage());
            return 0;
        }
    }

    /**
     * Reuses the record with the same order id and key, otherwise creates one; type, permission,
     * device, time and active flag are always overwritten, and other active records are left
     * unchanged.
     */
    private void saveActive(String orderId, String activationKey, int licenseType, int totalPermission) {
        LicenseEntity license = repo.findByOrderIdAndActivationKey(orderId, activationKey).orElseGet(LicenseEntity::new);
        license.setOrderId(orderId);
        license.setActivationKey(activationKey);
        license.setLicenseType(licenseType);
        license.setTotalPermission(totalPermission);
        license.setDeviceId(getDeviceId());
        // Local time of the machine, without a zone.
        license.setActivatedAt(LocalDateTime.now());
        license.setActive(true);
        repo.save(license);
        log.info("[LICENSE] Activated orderId={} type={}", orderId, licenseType);
    }

    // Geräte-ID: SHA-256 über Rechnername, Betriebssystem, Benutzer und MAC-Adressen
    private String getDeviceId() {
        if (deviceId == null) {
            StringBuilder sb = new StringBuilder();
            try {
                // If the host name cannot be resolved, that part stays empty and the hash is built
                // from the rest.
                sb.append(InetAddress.getLocalHost().getHostName());
            } catch (Exception ignored) {
            }
            // A missing system property is appended as "null"; the '|' separators keep each part
            // in its position.
            sb.append('|').append(System.getProperty("os.name")).append('|').append(System.getProperty("user.name"));
            try {
                // A sorted set removes duplicates and fixes the order, so "aa01..." and "0b02..."
                // always join as "0b02...,aa01..." whatever order the interfaces are listed in.
                Set<String> macs = new TreeSet<>();
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    byte[] mac = ni.getHardwareAddress();
                    // Interfaces without a hardware address, and loopback ones, add nothing.
                    if (mac != null && !ni.isLoopback()) macs.add(HexFormat.of().formatHex(mac));
                }
                // If listing interfaces fails, neither the '|' nor any MAC is appended, which
                // gives a different hash than an empty MAC list would.
                sb.append('|').append(String.join(",", macs));
            } catch (Exception ignored) {
            }
            try {
                deviceId = HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // SHA-256 is required on every Java platform, so this branch is not expected to
                // run.
                throw new IllegalStateException("SHA-256 missing", e);
            }
        }
        return deviceId;
    }
}
