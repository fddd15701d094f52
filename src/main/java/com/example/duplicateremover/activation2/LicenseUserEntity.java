/*
 * JPA entity mapped to table license_user: LicenseService adds one row for each new sign-in email
 * that is not already stored, ignoring case.
 */
package com.example.duplicateremover.activation2;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

// Online-Lizenzbenutzer: jede angemeldete E-Mail-Adresse einmal
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "license_user")
public class LicenseUserEntity {
    /**
     * Assigned by the database identity column on insert, null before the first save.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored as given; this mapping has no unique constraint, so duplicates are held off only by
     * the lookup before insert.
     */
    private String userEmail;
}
