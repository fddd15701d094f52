package com.example.duplicateremover.activation2;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository für die Verwaltung von Online-Lizenzbenutzern (LicenseUserEntity).
 */
@Repository
public interface LicenseUserRepository extends JpaRepository<LicenseUserEntity, Long> {

    /**
     * Prüft, ob eine E-Mail-Adresse bereits in der Datenbank existiert.
     * @param userEmail Die zu prüfende E-Mail-Adresse.
     * @return true, wenn die E-Mail existiert, andernfalls false.
     */
    boolean existsByUserEmailIgnoreCase(String userEmail);
}
