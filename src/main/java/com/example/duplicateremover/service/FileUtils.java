/*
 * Static helpers that turn a file extension or MIME type into labels: a category name, a readable
 * type name looked up in a fixed map, and a human-readable size string. The map is filled once in
 * the static initializer and is only read after that. These categories are separate from the
 * lowercase groups in DriveMapper.bucketByMime and differ slightly. For example, heif and svg
 * count as Photos here but are "other" there, and jar is Compressed here but "other" there.
 */
package com.example.duplicateremover.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileUtils {

        /**
         * Keys are lowercase extensions, which matches the lowercasing that toDisplayName does
         * before its lookups.
         */
        private static final Map<String, String> typeMap = new HashMap<>();

        static {
            // Documents
            typeMap.put("pdf", "PDF (Portable Document Format)");
            typeMap.put("doc", "Microsoft Word");
            typeMap.put("docx", "Microsoft Word");
            typeMap.put("txt", "Text File(s)");
            typeMap.put("xls", "Microsoft Excel");
            typeMap.put("xlsx", "Microsoft Excel");
            typeMap.put("ppt", "Microsoft PowerPoint");
            typeMap.put("pptx", "Microsoft PowerPoint");
            typeMap.put("csv", "CSV (Comma Separated Values)");
            typeMap.put("md", "Markdown");

            // Images
            typeMap.put("jpg", "JPG Image");
            typeMap.put("jpeg", "JPEG Image");
            typeMap.put("png", "PNG Image");
            typeMap.put("gif", "GIF Image");
            typeMap.put("bmp", "Bitmap Image");
            typeMap.put("heic", "HEIC Image");
            typeMap.put("heif", "HEIF Image");
            typeMap.put("svg", "SVG Image");
            typeMap.put("webp", "WebP Image");

            // Videos
            typeMap.put("mp4", "MP4 Video");
            typeMap.put("mkv", "MKV Video");
            typeMap.put("avi", "AVI Video");
            typeMap.put("mov", "MOV Video");
            typeMap.put("flv", "FLV Video");
            typeMap.put("wmv", "WMV Video");

            // Audio
            typeMap.put("mp3", "MP3 Audio");
            typeMap.put("wav", "WAV Audio");
            typeMap.put("aac", "AAC Audio");
            typeMap.put("flac", "FLAC Audio");
            typeMap.put("ogg", "OGG Audio");
            typeMap.put("m4a", "M4A Audio");

            // Archives
            typeMap.put("zip", "ZIP Archive");
            typeMap.put("rar", "RAR Archive");
            typeMap.put("7z", "7z Archive");
            typeMap.put("tar", "TAR Archive");
            typeMap.put("gz", "GZip Archive");
            typeMap.put("bz2", "BZip2 Archive");
            typeMap.put("jar", "Java Archive");

            // Code / Config
            typeMap.put("java", "Java Source Code");
            typeMap.put("class", "Java Class File(s)");
            typeMap.put("xml", "XML File(s)");
            typeMap.put("json", "JSON File(s)");
            typeMap.put("sql", "SQL File(s)");
            typeMap.put("properties", "Properties File(s)");
            typeMap.put("cmd", "Windows Command Script");
            typeMap.put("iml", "IntelliJ Module File(s)");
        }

    /* ============================================================
       Map extension → category
       ============================================================ */
    public static String mapToCategory(String ext) {
        // null gives "Others". Input is lowercased first, so "PDF" gives "Documents".
        if (ext == null) return "Others";

        ext = ext.toLowerCase();

        // Each List.of is built again on every call. No extension appears in two lists, so the
        // order of the checks does not change the result.
        if (List.of("pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "txt", "csv", "md").contains(ext))
            return "Documents";

        if (List.of("jpg", "jpeg", "png", "gif", "bmp", "heic", "webp", "heif", "svg").contains(ext))
            return "Photos";

        if (List.of("mp4", "mkv", "avi", "mov", "flv", "wmv").contains(ext))
            return "Videos";

        if (List.of("mp3", "wav", "aac", "flac", "ogg", "m4a").contains(ext))
            return "Audio";

        if (List.of("zip", "rar", "7z", "tar", "gz", "bz2", "jar").contains(ext))
            return "Compressed";

        return "Others";
    }

    /* ============================================================
       Higher-level readable name
       Examples:
       - mime = "pdf", "jpg", "mp4" (most common case)
       - or full mime like "application/pdf", "image/jpeg", etc.
       ============================================================ */
    public static String toDisplayName(String extOrMime) {
        // Null or blank input returns an empty string, not null.
        if (extOrMime == null || extOrMime.isBlank()) return "";

        String key = extOrMime.toLowerCase();

        // Lookup order is the whole key, then the MIME subtype, then an uppercase fallback. For
        // example, "DOCX" gives "Microsoft Word", and "application/pdf" gives "PDF (Portable
        // Document Format)" through the subtype "pdf". "image/x-icon" gives "X-ICON", and "psd"
        // gives "PSD".
        if (typeMap.containsKey(key))
            return typeMap.get(key);

        if (key.contains("/")) {
            String subtype = key.substring(key.indexOf("/") + 1);
            if (typeMap.containsKey(subtype))
                return typeMap.get(subtype);
            return subtype.toUpperCase();
        }

        return key.toUpperCase();
    }

    /* ============================================================
       Size formatter
       ============================================================ */
    public static String formatSize(double sizeBytes) {
        // Units step by 1024. 512 gives "512 B", 1536 gives "1.50 KB" and 5,000,000 gives "4.77
        // MB", while sizes of 1024 GB or more stay in GB. String.format uses the default locale,
        // so the decimal separator can be a comma.
        if (sizeBytes < 1024) return String.format("%.0f B", sizeBytes);

        double kb = sizeBytes / 1024;
        if (kb < 1024) return String.format("%.2f KB", kb);

        double mb = kb / 1024;
        if (mb < 1024) return String.format("%.2f MB", mb);

        double gb = mb / 1024;
        return String.format("%.2f GB", gb);
    }
}
