/*
 * Response body for /api/usage, with allowed and used user counts.
 */
package com.example.duplicateremover.activation2;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LicenseUsageResponse {
    private int allowedUsers;
    private long usedUsers;
    /**
     * Lombok strips the "is" prefix, so the accessors are isActive() and setActive(), and Jackson
     * names the property "active".
     */
    private boolean isActive;
    private int licence;
}
