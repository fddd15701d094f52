/*
 * JPA entity for the "license" table, with one row per license. The unique constraint rejects a
 * second row with the same orderId and activationKey pair. Each row holds the permission count,
 * license type, active flag, bound device id and activation time.
 */
package com.example.duplicateremover.activation2;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "license",
        uniqueConstraints = @UniqueConstraint(columnNames = {"orderId", "activationKey"}))
public class LicenseEntity {
    // The database identity column assigns the id, so it stays null until the entity is first
    // saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private int totalPermission;
    private String orderId;
    private String activationKey;
    private int licenseType;
    private boolean active;
    // Device ids longer than 300 characters do not fit this column.
    @Column(length = 300)
    private String deviceId;
    private LocalDateTime activatedAt;
}
