/*
 * Response body for /api/status, reporting activation state and license type.
 */
package com.example.duplicateremover.activation2;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class LicenseStatusResponse {
    private boolean activated;
    private int licenseType;
}
