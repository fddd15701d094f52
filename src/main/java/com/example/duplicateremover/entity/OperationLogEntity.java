/*
 * JPA entity for one row of operation_log, recording which user ran which action, with details up
 * to 2000 characters and a time of creation.
 */
package com.example.duplicateremover.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

// Log entry of a Drive operation (refresh, ...) of a user
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "operation_log")
public class OperationLogEntity {
    /**
     * Generated by the database identity column on insert, so builders leave it null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String userId;
    private String action;
    @Column(length = 2000)
    private String details;
    /**
     * Not filled automatically; whoever builds the entry must set it.
     */
    private LocalDateTime createdAt;
}
