/*
 * JPA entity for one cached Drive file or folder, tagged with user, source and drive root. The
 * primary key is the file id alone, so saving the same id again updates the same row whatever user
 * or source it came from. Long text columns are widened for name, link and path.
 */
package com.example.duplicateremover.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

// One cached Drive file or folder of a user, as listed from one source
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "drive_file")
public class DriveFileEntity {
    @Id
    private String fileId;

    private String userId;
    private String source;
    private String driveRootId;

    @Column(length = 1000)
    private String name;
    private String mimeType;
    private long sizeBytes;
    private String ext;
    private String date;
    private String category;
    private String subcategory;
    private String parentId;
    private boolean trashed;

    /**
     * Checksum and content hash are kept apart, so files can be matched by either value.
     */
    private String md5Checksum;
    private String contentHash;
    /**
     * Boolean wrapper, so null means emptiness has not been determined, unlike false.
     */
    private Boolean isEmpty;

    @Column(length = 1000)
    private String webViewLink;
    private OffsetDateTime modifiedTime;

    private String ownerEmail;
    private String ownerName;
    private String ownerPermissionId;

    /**
     * Stored path up to 4000 characters; longer values exceed the column length.
     */
    @Column(length = 4000)
    private String path;
    private LocalDateTime updatedAt;
}
