/*
 * Spring Data JPA repository for DriveFileEntity rows keyed by a String file id. Most methods are
 * derived queries whose filters come from their names, such as userId, source, category and
 * fileId. Two explicit deletes remove a set of file ids for one user and source. One is written in
 * JPQL. The other is native SQL against the drive_file table and returns the affected row count,
 * which DriveDbService logs for each batch.
 */
package com.example.duplicateremover.repository;

import com.example.duplicateremover.entity.DriveFileEntity;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DriveFileRepository extends JpaRepository<DriveFileEntity, String> {
    List<DriveFileEntity> findByUserId(String userId);

    List<DriveFileEntity> findByFileIdIn(List<String> ids);

    List<DriveFileEntity> findByOwnerEmail(String ownerEmail);

    Optional<DriveFileEntity> findByFileId(String fileId);

    /**
     * Category matching here ignores case, while deleteByUserIdAndCategory compares the category
     * exactly.
     */
    List<DriveFileEntity> findByUserIdAndCategoryIgnoreCase(String userId, String category);

    void deleteByUserIdAndFileId(String userId, String fileId);

    void deleteByUserId(String userId);

    List<DriveFileEntity> findByUserIdAndSource(String userId, String source);

    /**
     * JPQL bulk delete that runs as a single statement without loading entities, so entity
     * lifecycle callbacks do not fire.
     */
    @Modifying
    @Query("DELETE FROM DriveFileEntity f WHERE f.userId = :userId AND f.source = :source AND f.fileId IN :fileIds")
    void deleteByUserIdAndSourceAndFileIdIn(@Param("userId") String userId, @Param("source") String source,
            @Param("fileIds") Set<String> fileIds);

    @Modifying
    @Query(value = """
            DELETE FROM drive_file
            WHERE user_id = :userId
              AND source = :source
              AND file_id IN (:fileIds)
            """, nativeQuery = true)
    int deleteBatchNative(@Param("userId") String userId, @Param("source") String source,
            @Param("fileIds") List<String> fileIds);

    List<DriveFileEntity> findBySource(String source);

    /**
     * Returns the number of rows for one user and source as a long.
     */
    long countByUserIdAndSource(String userId, String source);

    void deleteByUserIdAndSource(String userId, String source);

    void deleteByUserIdAndCategory(String userId, String category);
}
