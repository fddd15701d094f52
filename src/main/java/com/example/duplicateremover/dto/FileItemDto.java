/*
 * Holds one file's metadata as a mutable record; Lombok also supplies a builder and both
 * constructors, so callers may build it fluently or fill fields one by one.
 */
package com.example.duplicateremover.dto;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data // getters, setters, equals/hashCode, toString
@Builder // builder factory
@AllArgsConstructor
@NoArgsConstructor
public class FileItemDto {
    private String id; // Drive file id
    private String name; // file name
    /**
     * Kept separately from sizeBytes; nothing here keeps the two consistent.
     */
    private String size;
    private long sizeBytes; // raw bytes
    private String mimeType;
    private String type;
    private String date;

    // org
    private String category;
    private String subcategory;
    /**
     * Defaults to false when left unset.
     */
    private boolean trashed;

    private String parentId;

    /**
     * Included in the generated equals, so matching hashes alone never make two items equal.
     */
    private String contentHash;

    // view/download
    private String webViewLink;
    private OffsetDateTime modifiedTime;

    //owner
    private String ownerEmail;
    private String ownerName;
    private String ownerPermissionId;

    //path
    private String path;
}
