package com.example.duplicateremover.activation2;

import lombok.Data;

// DTO / Hilfsklasse für POST /offline/apply
@Data
public class OfflineRequest {
    /** Der vom Benutzer eingegebene Aktivierungscode */
    private String activationCode;
}
