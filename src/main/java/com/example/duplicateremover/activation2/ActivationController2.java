/*
 * Exposes license activation over REST under /api and accepts cross-origin calls from any origin.
 * Each endpoint passes its parameters to LicenseService and wraps the returned value in an HTTP
 * 200 response. Online activation takes an order id and an activation key. Offline activation
 * takes two calls: first download an info file built from the email and order data, then post back
 * the activation code obtained for it. The startup time comes from the BackendStartupInfo bean.
 */
package com.example.duplicateremover.activation2;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@AllArgsConstructor
@RestController
@RequestMapping("/api")
@CrossOrigin(origins = "*")
public class ActivationController2 {

    private static final Logger logger = LoggerFactory.getLogger(ActivationController2.class);


    private final LicenseService service;
    private final LicenseRepository repo;
    private final  BackendStartupInfo startupInfo;

    @GetMapping("/startup")
    public long startupTime() {
        // The value is the epoch milliseconds recorded when BackendStartupInfo was constructed, so
        // it stays fixed for the life of that bean.
        return startupInfo.getStartupTime();  // Startzeitpunkt in ms
    }



    @GetMapping("/online")
    public ResponseEntity<Integer> online(
            @RequestParam String orderId, @RequestParam String activationKey) {
        // Both query parameters are required by default, so Spring rejects a request that lacks
        // either with 400 before the service runs. The integer result of activate is passed
        // through unchanged.
        return ResponseEntity.ok(service.activate(orderId, activationKey));
    }

    @GetMapping("/deactivate")
    public ResponseEntity<Integer> deactivate() {
        int result = service.deactivate();
        return ResponseEntity.ok(result);
    }



    @GetMapping("/status")
    public ResponseEntity<LicenseStatusResponse> status() {
        return ResponseEntity.ok(service.isActivated());
    }

    @GetMapping("/usage")
    public ResponseEntity<LicenseUsageResponse> usage() {
        return ResponseEntity.ok(service.getLicenseUsage());
    }


    @GetMapping("/offline/info")
    public void downloadOfflineInfo(
            @RequestParam String email,
            @RequestParam String orderTF,
            HttpServletResponse response) throws IOException {

        // 1) Inhalt erzeugen
        String content = service.generateOfflineInfo(email, orderTF);

        // 2) Header für den Datei-Download setzen
        response.setContentType("text/plain");
        // Headers must be set before anything is written, because writing can commit the response
        // and later headers would then be ignored. The attachment disposition makes browsers save
        // the body as OfflineInfo.info.
        response.setHeader(
                HttpHeaders.CONTENT_DISPOSITION,
                "attachment; filename=OfflineInfo.info"
        );

        // 3) Mit Writer und StandardCharsets.UTF_16 (verwendet Big-Endian + BOM)
        try (Writer writer = new OutputStreamWriter(
                response.getOutputStream(),
                StandardCharsets.UTF_16
        )) {
            // Java's UTF_16 encoder writes a byte order mark followed by big-endian code units.
            // The content type names no charset, so readers rely on that mark. Closing the writer
            // in try-with-resources flushes it and closes the response stream.
            writer.write(content);
        }
    }

    /**
     * Import des Offline-Aktivierungscodes.
     * Aufgerufen mit einem JSON-Body wie:
     * { "activationCode": "…" }
     *
     * Ruft LicenseService.applyOfflineCode(...) auf und antwortet mit HTTP 200 + Status.
     */
    @PostMapping("/offline/apply")
    public ResponseEntity<Integer> applyOffline(@RequestBody OfflineRequest body) {
        // Jackson fills OfflineRequest from the JSON body, and only its activationCode reaches the
        // service.
        return ResponseEntity.ok(service.applyOfflineCode(body.getActivationCode()));
    }






}
