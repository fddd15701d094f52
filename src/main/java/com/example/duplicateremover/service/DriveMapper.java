/*
 * Converts a Google Drive file, given as a raw attribute map with keys such as id, name, mimeType,
 * size, createdTime and owners, into a FileItemDto. It can then turn that into a DriveFileEntity
 * for storage. toEntity builds the DTO with toDto, copies its fields and adds the user id, source,
 * md5Checksum and an update time. guessExtension derives a lowercase type from the file name or
 * MIME type. bucketByMime maps the MIME type and extension to a group such as documents, photos,
 * video, audio, archive or other.
 */
package com.example.duplicateremover.service;

import com.example.duplicateremover.dto.FileItemDto;
import com.example.duplicateremover.entity.DriveFileEntity;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

public class DriveMapper {
    /**
     * ISO_OFFSET_DATE_TIME requires an offset, such as Z or +05:30, in createdTime and
     * modifiedTime; text without one throws DateTimeParseException.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    public static FileItemDto toDto(Map<String, Object> f) {
        // These casts assume String values; any other type under id, name or mimeType throws
        // ClassCastException.
        String id = (String) f.get("id");
        String name = (String) f.get("name");
        String mime = (String) f.get("mimeType");
        // Only an actual Boolean TRUE counts; a missing key or the string "true" gives false.
        boolean trashed = Boolean.TRUE.equals(f.get("trashed"));

        // parentId
        String parentId = null;
        Object parentsObj = f.get("parents");
        // Only the first parent is kept; a missing or empty parents list leaves parentId null.
        if (parentsObj instanceof List<?> parentsList && !parentsList.isEmpty())
            parentId = String.valueOf(parentsList.get(0));

        // --- size / date ---
        long bytes = 0;
        if (f.get("size") != null) {
            // String.valueOf followed by parseLong accepts the size as a number or as a string,
            // but a non-integer value throws NumberFormatException. A missing size leaves bytes at
            // 0, which is shown as "0 B".
            bytes = Long.parseLong(String.valueOf(f.get("size")));
        }
        String sizeStr = FileUtils.formatSize(bytes);

        String createdTime = (String) f.get("createdTime");
        String date = null;
        if (createdTime != null) {
            // Keeps only the calendar date in the timestamp's own offset, as yyyy-MM-dd text, and
            // drops the time and the offset.
            date = OffsetDateTime.parse(createdTime, ISO).toLocalDate().toString();
        }

        String ext = guessExtension(name, mime);
        // Every Drive file gets this same category; the finer grouping is held in subcategory.
        String category = "browse-file-groups";
        String subcategory = bucketByMime(mime, ext);

        String webViewLink = (String) f.get("webViewLink");
        String modifiedTimeStr = (String) f.get("modifiedTime");
        OffsetDateTime modifiedTime = null;
        if (modifiedTimeStr != null) {
            // Unlike date, modifiedTime keeps the full timestamp with its offset.
            modifiedTime = OffsetDateTime.parse(modifiedTimeStr, ISO);
        }

        // --- owner values ---
        String ownerEmail = null;
        String ownerName = null;
        String ownerPermissionId = null;

        Object ownersObj = f.get("owners");
        if (ownersObj instanceof List<?> owners && !owners.isEmpty()) {
            // Only the first owner is read; the cast throws ClassCastException if that element is
            // not a Map.
            Map<?, ?> ownerMap = (Map<?, ?>) owners.get(0);
            ownerEmail = (String) ownerMap.get("emailAddress");
            ownerName = (String) ownerMap.get("displayName");
            ownerPermissionId = (String) ownerMap.get("permissionId");
        }

        // contentHash and path are always null here, so toEntity stores null for both as well.
        return FileItemDto.builder()
                .id(id)
                .name(name)
                .size(sizeStr)
                .sizeBytes(bytes)
                .type(ext)
                .date(date)
                .category(category)
                .subcategory(subcategory)
                .trashed(trashed)
                .parentId(parentId)
                .mimeType(mime)
                .webViewLink(webViewLink)
                .modifiedTime(modifiedTime)
                .ownerEmail(ownerEmail)
                .ownerName(ownerName)
                .ownerPermissionId(ownerPermissionId)
                .contentHash(null)
                .path(null)
                .build();
    }

    public static DriveFileEntity toEntity(Map<String, Object> f, String userId, String source) {
        // Reusing toDto means the entity and the DTO derive size, extension, date and groups the
        // same way, and any parse or cast failure from toDto also stops toEntity.
        FileItemDto d = toDto(f);

        // md5Checksum is read from the raw map because the DTO does not carry it. updatedAt takes
        // the local time at mapping, and isEmpty is left null.
        return DriveFileEntity.builder()
                .fileId(d.getId()) // PK
                .userId(userId)
                .name(d.getName())
                .mimeType(f.get("mimeType") != null ? f.get("mimeType").toString() : null)
                .sizeBytes(d.getSizeBytes())
                .ext(d.getType())
                .date(d.getDate())
                .category(d.getCategory())
                .subcategory(d.getSubcategory())
                .parentId(d.getParentId())
                .trashed(d.isTrashed())
                .updatedAt(LocalDateTime.now())
                .md5Checksum(f.get("md5Checksum") != null ? f.get("md5Checksum").toString() : null)
                .contentHash(d.getContentHash())
                .webViewLink(d.getWebViewLink())
                .modifiedTime(d.getModifiedTime())
                .ownerEmail(d.getOwnerEmail())
                .ownerName(d.getOwnerName())
                .ownerPermissionId(d.getOwnerPermissionId())
                .isEmpty(null)
                .path(d.getPath())
                .source(source)

                .build();
    }

    // ===== Helpers =====

    public static String guessExtension(String name, String mime) {
        // The name wins over the MIME type. "report.final.PDF" gives "pdf" from the last dot, and
        // a name ending in a dot gives an empty string.
        if (name != null && name.contains(".")) {
            return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        }
        if (mime != null) {
            return switch (mime) {
                case "application/vnd.google-apps.document" -> "docx";    // Google Docs
                case "application/vnd.google-apps.spreadsheet" -> "xlsx"; // Google Sheets
                case "application/vnd.google-apps.presentation" -> "pptx";// Google Slides
                case "application/vnd.google-apps.form" -> "form";        // Google Forms
                case "application/vnd.google-apps.script" -> "gs";       // Google Apps Script
                default -> {
                    // For image, video and audio the MIME subtype is returned as it is, so
                    // "image/jpeg" gives "jpeg" and "video/quicktime" gives "quicktime". Other
                    // unmatched MIME types yield null.
                    String ext = null;
                    if (mime.startsWith("image/")) ext = mime.substring(6);        // jpg, png...
                    else if (mime.startsWith("video/")) ext = mime.substring(6);   // mp4, mkv...
                    else if (mime.startsWith("audio/")) ext = mime.substring(6);   // mp3, wav...
                    else if (mime.contains("pdf")) ext = "pdf";
                    else if (mime.contains("zip")) ext = "zip";
                    yield ext;
                }
            };
        }
        return null;
    }

    /**
     * The MIME type is checked before the extension. The extension decides only when mime is null
     * or matches none of the MIME rules below.
     */
    public static String bucketByMime(String mime, String ext) {
        if (mime != null) {
            // Google-native types & PDF -> treat as documents
            switch (mime) {
                case "application/vnd.google-apps.document",
                     "application/vnd.google-apps.spreadsheet",
                     "application/vnd.google-apps.presentation",
                     "application/vnd.google-apps.form",
                     "application/vnd.google-apps.script",
                     "application/pdf" -> {
                    return "documents";
                }
            }
            if (mime.startsWith("image/")) return "photos";
            if (mime.startsWith("video/")) return "video";
            if (mime.startsWith("audio/")) return "audio";
            // Matches any MIME type containing "zip", including "application/x-zip-compressed" and
            // "application/gzip".
            if (mime.contains("zip")) return "archive";
            // other application and text types are documents, unless the extension names another group
            if ((mime.startsWith("application/") || mime.startsWith("text/")) && "other".equals(bucketByMime(null, ext))) return "documents";
            // otherwise fall back to the extension
        }

        // This branch is reached for a null mime, for MIME types outside the rules above, or for
        // application and text types whose extension maps to a group. For example,
        // "application/octet-stream" with ext "mp4" gives "video", while with ext "bin" it already
        // returned "documents".
        if (ext != null) {
            // The extension is lowercased here, so mixed case such as "JPG" still gives "photos";
            // unknown extensions give "other".
            return switch (ext.toLowerCase()) {
                case "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "txt", "md", "csv" -> "documents";
                case "jpg", "jpeg", "png", "gif", "bmp", "heic", "webp" -> "photos";
                case "mp4", "mkv", "avi", "mov", "flv", "wmv" -> "video";
                case "mp3", "wav", "aac", "flac", "ogg", "m4a" -> "audio";
                case "zip", "rar", "7z", "tar", "gz", "bz2" -> "archive";
                case "gs", "form" -> "documents"; // Apps Script & Forms
                default -> "other";
            };
        }
        return "other";
    }
}
