/*
 * Spring Data derives each query from its method name. Every lookup returns an empty Optional when
 * no row matches.
 */
package com.example.duplicateremover.activation2;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LicenseRepository extends JpaRepository<LicenseEntity, Long> {
    Optional<LicenseEntity> findByOrderIdAndActivationKey(String orderId, String activationKey);
    /**
     * If several rows are active, only the first one found is returned.
     */
    Optional<LicenseEntity> findFirstByActiveTrue();
    Optional<LicenseEntity> findByOrderIdAndActivationKeyAndDeviceId(String orderId, String activationKey, String deviceId);

}
