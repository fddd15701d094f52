/*
 * Spring Data JPA repository for OperationLogEntity rows keyed by Long ids, offering only the
 * inherited CRUD methods.
 */
package com.example.duplicateremover.repository;

import com.example.duplicateremover.entity.OperationLogEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OperationLogRepository extends JpaRepository<OperationLogEntity, Long> {
}
