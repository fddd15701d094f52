package com.example.duplicateremover.controller;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

// Health check the DesktopLauncher waits for before it opens the browser
@RestController
public class HealthCheckController {
    @GetMapping("/public/health-check")
    public ResponseEntity<String> healthCheck() {
        // Answers without a sign-in, as AppStartTest checks while signed out; the launcher waits
        // for this 200.
        return ResponseEntity.ok("OK");
    }
}
