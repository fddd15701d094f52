package com.example.duplicateremover.activation2;

import org.springframework.stereotype.Component;

/**
 * Singleton bean, so the timestamp is taken once per application start.
 */
@Component
public class BackendStartupInfo {
    private final long startupTime;

    public BackendStartupInfo() {
        // Speichert beim Instanziieren den aktuellen Zeitstempel in ms
        this.startupTime = System.currentTimeMillis();
    }

    public long getStartupTime() {
        return startupTime;
    }
}
