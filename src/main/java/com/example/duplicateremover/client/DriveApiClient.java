/*
 * Wraps blocking calls to the Google Drive REST API: it lists files and folders, checks whether a
 * file has no content, trashes, deletes, moves and restores files, reads permissions and quota,
 * and finds owned files whose parents cannot be reached. Every public call takes a bearer token
 * and blocks on a WebClient or JDK HTTP request. listFiles sets the license-based byte cap and
 * clears the cancel flag. It then runs one coordinator per source on sourceExecutor, which starts
 * worker loops on executor. Those loops pull folder ids from a shared queue and call
 * fetchFolderFiles, which appends file maps and queues subfolders. The cancel flag, the byte
 * counter and the license fields are instance state read by these workers and by fetchHiddenFiles,
 * and passing the cap sets the flag, which stops every loop that checks it.
 */
package com.example.duplicateremover.client;

import com.example.duplicateremover.activation2.LicenseService;
import com.example.duplicateremover.activation2.LicenseStatusResponse;
import com.example.duplicateremover.dto.FolderDto;
import com.example.duplicateremover.entity.DriveFileEntity;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

@Component
@RequiredArgsConstructor
@Slf4j
public class DriveApiClient {


    /**
     * Calls that pass a relative path such as /files/{id} resolve against this client's own base
     * URL, while the listing methods build absolute URIs from driveBaseUrl.
     */
    private final WebClient googleDriveClient;
    /**
     * Queried by listFiles and listTopLevelFolders to refresh activated, licenseType and
     * storageLimit before fetching.
     */
    private final LicenseService licenseService;

    /**
     * Prefix for every absolute URI built here: paged listings, shared drive and folder name
     * lookups, and the parent checks of the hidden scan.
     */
    @Value("${google.drive.base-url}")
    private String driveBaseUrl;

    /**
     * These three fields are overwritten on every listFiles and listTopLevelFolders call and hold
     * the values of the most recent one; storageLimit is the byte cap passed to the fetch helpers.
     */
    private boolean activated;
    private int licenseType;
    private long storageLimit;
    /**
     * Sum of the size fields of every file fetched since the last listing began; each listing
     * replaces it with a new counter at zero, and it is compared with storageLimit after each
     * file.
     */
    private AtomicLong totalSizeFetched;

    /**
     * Thread count of the pool that each fetchHiddenFiles call creates for parent-accessibility
     * checks.
     */
    private static final int MAX_PARENT_CONCURRENCY = 80;

    // Drive API
    private static final int PAGE_SIZE = 1000;
    /**
     * API_TIMEOUT bounds the hidden-scan page requests and parent checks; REQUEST_TIMEOUT bounds
     * paged listing requests, the shared-drive listing and the root id lookup.
     */
    private static final Duration API_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    /**
     * Parses listing pages straight from the response stream; unknown JSON properties are ignored
     * so extra fields from the API do not fail a page, and findAndRegisterModules adds any Jackson
     * modules found on the classpath.
     */
    private static final ObjectMapper SHARED_MAPPER =
            new ObjectMapper()
                    .findAndRegisterModules()
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);


    /**
     * Floor of 2 keeps the pool sizes sane on one-core hosts. With 8 cores the executor gets
     * min(64, 32) = 32 threads; with 20 cores it is capped at 64.
     */
    private final int availableCpu = Math.max(2, Runtime.getRuntime().availableProcessors());
    /**
     * Shared by every call: it runs the folder workers of listFiles and both the producer and the
     * consumers of fetchHiddenFiles.
     */
    private final ExecutorService executor =
            Executors.newFixedThreadPool(Math.min(64, availableCpu * 4));
    // one thread per scanned source: it waits for its folder workers, which run on executor
    private final ExecutorService sourceExecutor = Executors.newCachedThreadPool();



    // ================= CONFIG =================
    private static final int MAX_FETCH_RETRIES = 5;
    /**
     * Caps concurrent folder-page fetches across all sources and all listFiles calls: 2 cores give
     * max(16, 8) = 16 permits, 8 cores give 32, and 16 or more cores give 64.
     */
    private final Semaphore fetchConcurrency = new Semaphore(Math.min(64, Math.max(16, availableCpu * 4)));

    // ========== CANCEL SUPPORT FOR USER INTERRUPTION ==========
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);

    /**
     * Sets the one flag polled by the listFiles workers, fetchFolderFiles and both stages of
     * fetchHiddenFiles. It is also called internally when the fetched byte total passes
     * storageLimit.
     */
    public void requestCancel() {
        cancelRequested.set(true);
        log.warn("🛑 Cancel requested by user");
    }

    /**
     * Called only at the start of listFiles; fetchHiddenFiles and listTopLevelFolders leave the
     * flag as they find it.
     */
    public void resetCancel() {
        cancelRequested.set(false);
    }

    public boolean isCancelRequested() {
        return cancelRequested.get();
    }

    // ========== PERMISSIONS ==========
    public Map<String, Object> getFilePermissions(String token, String fileId) {
        try {
            // Asks only for emailAddress and role of each permission and blocks until the JSON
            // body arrives as a raw Map.
            Map<String, Object> response = googleDriveClient.get()
                    .uri(uri -> uri.path("/files/{id}/permissions")
                            .queryParam("fields", "permissions(emailAddress,role)")
                            .queryParam("supportsAllDrives", "true")
                            .build(fileId))
                    .header("Authorization", "Bearer " + token)
                    .retrieve()
                    .bodyToMono(Map.class)
                    .block();

            // Convert "permissions" array → Map<email, role>
            Map<String, Object> emailRoleMap = new HashMap<>();
            // Entries lacking either an email or a role are skipped, and if one email appears
            // twice the later role wins. Example: [{a@x, reader}, {a@x, writer}] yields
            // {a@x=writer}.
            if (response != null && response.containsKey("permissions")) {
                List<Map<String, Object>> permissions = (List<Map<String, Object>>) response.get("permissions");
                for (Map<String, Object> p : permissions) {
                    String email = (String) p.get("emailAddress");
                    String role = (String) p.get("role");
                    if (email != null && role != null) {
                        emailRoleMap.put(email, role);
                    }
                }
            }
            return emailRoleMap;
        } catch (WebClientResponseException e) {
            // Both HTTP and other failures return an empty immutable map, so a caller cannot tell
            // a failed request from a file with no listed permissions.
            log.warn("[PERMISSIONS] Failed fileId={} -> {}", fileId, e.getStatusCode());
            return Collections.emptyMap();
        } catch (Exception e) {
            log.error("[PERMISSIONS] Failed fileId={} -> {}", fileId, e.getMessage());
            return Collections.emptyMap();
        }
    }

    // ========== TRASH FILE ==========
    public void trashFile(String token, String fileId) {
        // Trashing is done in two blocking requests, a PATCH that sets trashed=true followed by a
        // GET of only the trashed field, so a request that returns success but does not trash the
        // file is still reported as a failure.
        try {
            Map<String, Object> body = Map.of("trashed", true);

            // Step 1: Send PATCH request to move to trash
            googleDriveClient.patch()
                    .uri(uri -> uri.path("/files/{id}")
                            .queryParam("supportsAllDrives", "true")
                            .build(fileId))
                    .header("Authorization", "Bearer " + token)
                    .bodyValue(body)
                    .retrieve()
                    .bodyToMono(Map.class)
                    .block();

            // Step 2: GET metadata to verify trashed=true
            Map<String, Object> verifyResponse = googleDriveClient.get()
                    .uri(uri -> uri.path("/files/{id}")
                            .queryParam("fields", "trashed")
                            .queryParam("supportsAllDrives", "true")
                            .build(fileId))
                    .header("Authorization", "Bearer " + token)
                    .retrieve()
                    .bodyToMono(Map.class)
                    .block();

            // Boolean.TRUE.equals treats a null body, a missing field or a false value alike as
            // not trashed.
            boolean isActuallyTrashed = verifyResponse != null
                    && Boolean.TRUE.equals(verifyResponse.get("trashed"));

            if (!isActuallyTrashed) {
                // This exception is caught by the generic handler below and rethrown wrapped, with
                // the message prefixed by "Failed to trash file: ".
                throw new RuntimeException("File not actually trashed (permission or ownership issue)");
            }

            log.info("[TRASH] ✅ FileId={} successfully moved to trash (verified)", fileId);

        } catch (WebClientResponseException e) {
            log.warn("[TRASH] ❌ Failed fileId={} -> status={} message={}",
                    fileId, e.getStatusCode(), e.getMessage());
            // HTTP errors are rethrown unchanged so the caller can inspect the status code.
            throw e;
        } catch (Exception e) {
            log.error("[TRASH] ❌ Failed fileId={} -> {}", fileId, e.getMessage());
            throw new RuntimeException("Failed to trash file: " + e.getMessage(), e);
        }
    }

    // ========== DOWNLOAD / EXPORT ==========
    public InputStream downloadFileStream(String token, String fileId) {
        try {
            // Buffers the entire file in memory. Each DataBuffer is copied into a byte array, the
            // chunks are joined pairwise by concat, and the result is wrapped in a
            // ByteArrayInputStream. An empty body makes the reduce emit nothing, so block()
            // returns null.
            return googleDriveClient.get()
                    .uri(uriBuilder -> uriBuilder.path("/files/{id}")
                            .queryParam("acknowledgeAbuse", "true")
                            .queryParam("alt", "media")
                            .queryParam("supportsAllDrives", "true")
                            .build(fileId))
                    .header("Authorization", "Bearer " + token)
                    .retrieve()
                    .bodyToFlux(DataBuffer.class)
                    .map(dataBuffer -> {
                        // Copying and then releasing each buffer returns pooled memory to Netty; a
                        // buffer that is not released stays allocated.
                        byte[] bytes = new byte[dataBuffer.readableByteCount()];
                        dataBuffer.read(bytes);
                        DataBufferUtils.release(dataBuffer);
                        return bytes;
                    })
                    .reduce(this::concat)
                    .map(ByteArrayInputStream::new)
                    .block();
        } catch (WebClientResponseException.Forbidden |
                 WebClientResponseException.NotFound e) {
            // A 403 or 404 returns null just as other failures do, so callers must null-check the
            // stream.
            log.warn("[DOWNLOAD] Skipping fileId={} -> {}", fileId, e.getStatusCode());
            return null;
        } catch (Exception e) {
            log.error("[DOWNLOAD] Failed fileId={} -> {}", fileId, e.getMessage());
            return null;
        }
    }

    public InputStream exportFileStream(String token, String fileId, String mimeType) {
        // Unlike downloadFileStream, chunks are written into one growing buffer as they arrive. An
        // empty export therefore yields an empty stream rather than null.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            googleDriveClient.get()
                    .uri(uriBuilder -> uriBuilder.path("/files/{id}/export")
                            .queryParam("mimeType", mimeType)
                            .queryParam("supportsAllDrives", "true")
                            .build(fileId))
                    .header("Authorization", "Bearer " + token)
                    .retrieve()
                    .bodyToFlux(DataBuffer.class)
                    .doOnNext(dataBuffer -> {
                        try {
                            byte[] bytes = new byte[dataBuffer.readableByteCount()];
                            dataBuffer.read(bytes);
                            out.write(bytes);
                            DataBufferUtils.release(dataBuffer);
                        } catch (IOException ex) {
                            // OutputStream.write declares IOException, so it is rethrown unchecked
                            // to fail the Flux and reach the generic catch below.
                            throw new RuntimeException(ex);
                        }
                    })
                    .blockLast();
            // Returns everything received; blockLast only waits for the stream to complete.
            return new ByteArrayInputStream(out.toByteArray());
        } catch (WebClientResponseException.Forbidden |
                 WebClientResponseException.NotFound e) {
            log.warn("[EXPORT] Skipping fileId={} -> {}", fileId, e.getStatusCode());
            return null;
        } catch (Exception e) {
            log.error("[EXPORT] Failed fileId={} -> {}", fileId, e.getMessage());
            return null;
        }
    }

    /**
     * Builds a new array of a followed by b. Example: lengths 3 and 2 give a 5-byte array with b
     * starting at index 3.
     */
    private byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    // ================= UNIVERSAL EMPTY FILE CHECK (STREAMING + FAST) =================
    public boolean isFileEmpty(String token, DriveFileEntity f) {

        // documents that are parsed need the whole file; for the rest the first 500 bytes tell
        final int MAX_READ = f.getMimeType() != null && (f.getMimeType().equals("application/pdf")
                || f.getMimeType().startsWith("application/vnd.openxmlformats-officedocument.")) ? Integer.MAX_VALUE : 500;
        // MAX_READ is Integer.MAX_VALUE for PDF and every OOXML type (docx, xlsx, pptx), whose
        // parsers need the whole file, and 500 for all other types.
        log.info("[EMPTY-CHECK-START] file={} id={} mime={} sizeBytes={}",
                f.getName(), f.getFileId(), f.getMimeType(), f.getSizeBytes());
        try {

            // Any parse or export failure sets corrupted, which forces the final answer to
            // non-empty regardless of result.
            boolean corrupted = false;
            boolean result = false;
            String mime = f.getMimeType();

            /* ================= GOOGLE DOCS ================= */
            if (isGoogleDoc(mime)) {

                try {
                    // Google-native files have no binary content, so they are exported as plain
                    // text. take(1) keeps only the first received chunk, so only the text in that
                    // chunk is examined, and any export failure marks the file corrupted.
                    String text = googleDriveClient.get()
                            .uri(uriBuilder -> uriBuilder.path("/files/{id}/export")
                                    .queryParam("mimeType", "text/plain")
                                    .queryParam("supportsAllDrives", "true")
                                    .build(f.getFileId()))
                            .header("Authorization", "Bearer " + token)
                            .retrieve()
                            .bodyToFlux(DataBuffer.class)
                            .take(1)
                            .map(db -> {
                                byte[] arr = new byte[db.readableByteCount()];
                                db.read(arr);
                                DataBufferUtils.release(db);
                                return new String(arr, StandardCharsets.UTF_8);
                            })
                            .reduce("", String::concat)
                            .block();

                    // The reduce is seeded with an empty string, so an export with no body already
                    // yields "" here.
                    if (text == null) text = "";

                    // String.trim only strips characters up to U+0020, so these invisible
                    // characters would otherwise make a blank document look non-empty.
                    text = text.replace("\u200B", "")   // zero width space
                            .replace("\uFEFF", "")   // byte order mark
                            .trim();

                    result = text.isEmpty();

                } catch (Exception ex) {
                    corrupted = true;
                }
            }

            /* ================= NORMAL FILES ================= */
            else {

                /* ================= DOWNLOAD THE FIRST MAX_READ BYTES ================= */
                ByteArrayOutputStream baos = new ByteArrayOutputStream(550);

                // Each chunk is truncated to MAX_READ bytes and appended to baos; takeUntil ends
                // the download once baos holds MAX_READ bytes, so small-limit types fetch little
                // more than 500 bytes. Because the reduce is seeded with baos, an empty file
                // yields a zero-length stream, not null.
                InputStream is = googleDriveClient.get()
                        .uri(uriBuilder -> uriBuilder
                                .path("/files/{id}")
                                .queryParam("alt", "media")
                                .queryParam("supportsAllDrives", "true")
                                .build(f.getFileId()))
                        .header("Authorization", "Bearer " + token)
                        .retrieve()
                        .bodyToFlux(DataBuffer.class)
                        .map(db -> {
                            int n = Math.min(db.readableByteCount(), MAX_READ);
                            byte[] out = new byte[n];
                            db.read(out);
                            DataBufferUtils.release(db);
                            return out;
                        })
                        .takeUntil(bytes -> baos.size() >= MAX_READ)
                        .reduce(baos, (stream, chunk) -> {
                            try {
                                stream.write(chunk);
                            } catch (Exception ignored) {
                            }
                            return stream;
                        })
                        .map(s -> new ByteArrayInputStream(s.toByteArray()))
                        .block();
                // Only a null result from block() ends the check here, and it returns false, which
                // counts as not empty.
                if (is == null) return false;

                // Trims the buffer to MAX_READ. For the 500-byte types, buffer.length < MAX_READ
                // later means the whole file was read: a 300-byte file of spaces can be empty,
                // while a 600-byte one gives 500 bytes and stays non-empty.
                byte[] buffer = is.readNBytes(MAX_READ);
                is.close();

                /* ================= DOCX ================= */
                if (mime.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                    // XWPFDocument parses the DOCX from memory, and XWPFWordExtractor returns its
                    // text. The file is empty only when that text is null or whitespace, and a
                    // parse failure marks it corrupted.
                    try (org.apache.poi.xwpf.usermodel.XWPFDocument doc =
                                 new org.apache.poi.xwpf.usermodel.XWPFDocument(
                                         new ByteArrayInputStream(buffer))) {

                        String text = new org.apache.poi.xwpf.extractor.XWPFWordExtractor(doc).getText();
                        result = (text == null || text.trim().isEmpty());
                    } catch (Exception ex) {
                        corrupted = true; // mark but continue
                    }
                }

                /* ================= PDF ================= */
                else if (mime.equals("application/pdf")) {
                    try (org.apache.pdfbox.pdmodel.PDDocument pdf =
                                 org.apache.pdfbox.pdmodel.PDDocument.load(
                                         new ByteArrayInputStream(buffer))) {

                        // A PDF with zero pages is marked corrupted, so it is kept as non-empty.
                        if (pdf.getNumberOfPages() == 0) {
                            corrupted = true;
                            result = false; // unreadable pdf but still valid content
                        } else {
                            String text = new org.apache.pdfbox.text.PDFTextStripper()
                                    .getText(pdf).trim();

                            // A PDF counts as empty only if it has no extractable text and is
                            // under 10,000 bytes. Example: a 50 KB scanned PDF with no text layer
                            // stays non-empty.
                            result = buffer.length < 10_000 && text.isEmpty();
                        }

                    } catch (Exception e) {
                        corrupted = true; // continue processing
                    }
                }

                /* ================= TEXT FILES ================= */
                else if (isTextLikeMime(mime)) {
                    try {
                        String snippet = new String(buffer, StandardCharsets.UTF_8).trim();
                        // Whitespace-only content counts as empty only if the whole file fit in
                        // the buffer. Decoding as UTF-8 replaces malformed bytes rather than
                        // throwing.
                        result = snippet.isEmpty() && buffer.length < MAX_READ;
                    } catch (Exception e) {
                        corrupted = true;
                    }
                }

                /* ================= EXCEL ================= */
                else if (mime.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                    // Scans every sheet, row and cell and stops at the first non-BLANK cell whose
                    // text is not whitespace. A workbook whose sheets contain no such cell counts
                    // as empty.
                    try (org.apache.poi.ss.usermodel.Workbook wb =
                                 org.apache.poi.ss.usermodel.WorkbookFactory.create(
                                         new ByteArrayInputStream(buffer))) {

                        boolean noContent = true;
                        outer:
                        for (var s : wb) {
                            for (var r : s) {
                                for (var c : r) {
                                    if (c.getCellType() != org.apache.poi.ss.usermodel.CellType.BLANK &&
                                            !c.toString().trim().isEmpty()) {
                                        noContent = false;
                                        break outer;
                                    }
                                }
                            }
                        }
                        result = noContent;

                    } catch (Exception e) {
                        corrupted = true; // continue processing
                    }
                }

                /* ================= PPTX ================= */
                else if (mime.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                    try (org.apache.poi.xslf.usermodel.XMLSlideShow ppt =
                                 new org.apache.poi.xslf.usermodel.XMLSlideShow(
                                         new ByteArrayInputStream(buffer))) {

                        // A presentation is empty when it has no slides or every slide has no
                        // shapes; one empty placeholder shape on any slide makes it non-empty.
                        result = ppt.getSlides().isEmpty() ||
                                ppt.getSlides().stream().allMatch(s -> s.getShapes().isEmpty());

                    } catch (Exception e) {
                        corrupted = true;
                    }
                }

                /* ================= MAIL FILES ================= */
                else if (mime.equals("application/vnd.ms-outlook") ||
                        mime.equals("message/rfc822")) {

                    try {
                        // Mail files use the same whitespace-and-whole-file rule as text files.
                        result = new String(buffer, StandardCharsets.UTF_8).trim().isEmpty() && buffer.length < MAX_READ;
                    } catch (Exception e) {
                        corrupted = true;
                    }
                }

                /* ================= BUFFER/DB/UNKNOWN ================= */
                else {
                    // Fallback for all other types: empty only when every byte read is zero and
                    // the file is shorter than MAX_READ. Example: a zero-byte file gives length 0
                    // < 500 and is empty, while 800 zero bytes read as 500 and stay non-empty.
                    boolean allZero = true;
                    for (byte b : buffer) {
                        if (b != 0) {
                            allZero = false;
                            break;
                        }
                    }
                    result = allZero && buffer.length < MAX_READ; // only zeros, and the whole file was read
                }
            }

            /* ================= CORRUPTED FILE RULE ================= */
            if (corrupted) {
                // treat as NON-empty so we never delete
                result = false;
            }

            log.info("[EMPTY-CHECK-RESULT] file={} id={} isEmpty={}",
                    f.getName(), f.getFileId(), result);

            return result;

        } catch (Exception e) {
            // Any failure outside the per-format handlers, including a download error or a null
            // MIME type, answers false so the file is never reported empty.
            return false;
        }
    }

    // ================= HELPERS  =================
    private static final Set<String> TEXT_MIME_TYPES = Set.of(
            "text/plain",
            "application/rtf",
            "text/rtf",
            "text/html",
            "application/json",
            "application/xml",
            "text/csv",
            "text/css",
            "text/javascript",

            // OpenDocument formats
            "application/vnd.oasis.opendocument.text",
            "application/vnd.oasis.opendocument.spreadsheet",
            "application/vnd.oasis.opendocument.presentation"
    );


    private boolean isTextLikeMime(String mimeType) {
        if (mimeType == null) return false;

        if (mimeType.startsWith("text/")) return true;

        if (TEXT_MIME_TYPES.contains(mimeType)) return true;

        return false;
    }


    /**
     * Only these five native types take the export path in isFileEmpty; other native types, such
     * as folders, go through the binary download path.
     */
    private boolean isGoogleDoc(String mimeType) {
        if (mimeType == null) return false;
        return Set.of(
                "application/vnd.google-apps.document",
                "application/vnd.google-apps.spreadsheet",
                "application/vnd.google-apps.presentation",
                "application/vnd.google-apps.drawing",
                "application/vnd.google-apps.form"
        ).contains(mimeType);
    }

    /**
     * Maps a native Google type to the format it is exported as: documents, sheets and slides to
     * their OOXML equivalents and drawings to PNG. Null and every unlisted type fall back to PDF.
     */
    public String getExportMimeType(String mimeType) {
        if (mimeType == null) return "application/pdf";
        return switch (mimeType) {
            case "application/vnd.google-apps.document" ->
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "application/vnd.google-apps.spreadsheet" ->
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "application/vnd.google-apps.presentation" ->
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "application/vnd.google-apps.drawing" -> "image/png";
            case "application/vnd.google-apps.form" -> "application/pdf";
            case "application/vnd.google-apps.script" -> "application/vnd.google-apps.script+json";
            case "application/vnd.google-apps.site" -> "text/html";
            case "application/vnd.google-apps.map" -> "application/vnd.google-earth.kml+xml";
            case "application/vnd.google-apps.jam" -> "application/pdf";
            default -> "application/pdf";
        };
    }

    public String fetchSharedDriveNameById(String driveId, String token) throws IOException {
        // Uses HttpURLConnection rather than the WebClient, so the absolute URL is built from
        // driveBaseUrl. Network failures propagate as the declared IOException.
        String url = driveBaseUrl + "/drives/" + driveId;

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Accept", "application/json");

        // Any status other than 200 logs a warning and returns the placeholder "Shared Drive"
        // instead of failing.
        if (conn.getResponseCode() == 200) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()))) {

                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }

                ObjectMapper mapper = new ObjectMapper();
                JsonNode json = mapper.readTree(response.toString());
                // path() yields a missing node when "name" is absent, and asText with a default
                // then returns "Shared Drive".
                return json.path("name").asText("Shared Drive");
            }
        } else {
            log.warn("[PATH] Shared Drive API returned {} for id={}", conn.getResponseCode(), driveId);
            return "Shared Drive";
        }
    }


    /**
     * Fetch folder name by ID
     */
    public String fetchFolderNameById(String folderId, String token) {
        try {
            // folderId is concatenated into the URL unencoded and only the name field is
            // requested.
            String url = driveBaseUrl + "/files/" + folderId + "?fields=name";

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Authorization", "Bearer " + token)
                    .GET()
                    .build();

            // Creates a new JDK HttpClient for each lookup and reads the body as a String.
            HttpResponse<String> response =
                    HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                Map<String, Object> json = new ObjectMapper().readValue(response.body(), Map.class);
                // A 200 response without a name key returns "Unnamed Folder"; a non-200 status or
                // any exception falls through to return null.
                return (String) json.getOrDefault("name", "Unnamed Folder");
            } else {
                log.warn("[DRIVE] Folder name fetch failed (status={}) for id={}", response.statusCode(), folderId);
            }

        } catch (Exception e) {
            log.error("[DRIVE] Error fetching folder name for id={} → {}", folderId, e.getMessage());
        }
        return null;
    }

    private long getStorageLimitBytes(boolean activated, int licenseType) {
        // Caps are in bytes: 100 GiB is 107,374,182,400. An inactive license, license type 1 and
        // any unknown type all get this cap.
        if (!activated) {
            return 100L * 1024 * 1024 * 1024; // ✅ 100GB for unactivated
        }

        return switch (licenseType) {
            case 1 -> 100L * 1024 * 1024 * 1024; // ✅ 100GB
            // 250 GiB is 268,435,456,000 bytes.
            case 2 -> 250L * 1024 * 1024 * 1024; // ✅ 250GB
            case 3 -> 500L * 1024 * 1024 * 1024; // ✅ 500GB
            // Long.MAX_VALUE means the running total cannot pass the cap in practice, so the limit
            // check never fires for type 4.
            case 4 -> Long.MAX_VALUE;            // ✅ UNLIMITED
            default -> 100L * 1024 * 1024 * 1024;
        };
    }





    // ========== LIST FILES ==========
    public Map<String, Object> listFiles(String token, String pageToken, int pageSize, List<String> sources) {
        log.info("[FRONTEND] listFiles called → sources={}", sources);

// ✅ Activation check
        LicenseStatusResponse status = licenseService.isActivated();
        // License fields are set before any source starts because the fetch helpers receive
        // storageLimit and compare totalSizeFetched against it; a non-activated status forces
        // licenseType 0.
        this.activated = status.isActivated();
        this.licenseType = activated ? status.getLicenseType() : 0;
        this.storageLimit = getStorageLimitBytes(activated, licenseType);
        // A new counter per listing, so bytes from an earlier listing do not count against this
        // one.
        this.totalSizeFetched = new AtomicLong(0);
        // Clears any earlier stop, including one set by reaching the license cap, so this listing
        // can run.
        resetCancel();

        try {
            // 1) Accumulate across all sources
            ConcurrentLinkedQueue<Map<String, Object>> allFilesAcc = new ConcurrentLinkedQueue<>();
            // One future per source. Every source runs at the same time, and they all share
            // fetchConcurrency, totalSizeFetched and the cancel flag.
            List<CompletableFuture<Void>> allSourceTasks = new ArrayList<>();

            for (String source : sources) {
                // Each source's coordinator runs on sourceExecutor and blocks on its latch while
                // its folder workers run on executor.
                allSourceTasks.add(CompletableFuture.runAsync(() -> {
                    // Per-source work queue of folder ids; fetchFolderFiles offers subfolders into
                    // it while workers poll it.
                    Queue<String> foldersToScan = new ConcurrentLinkedQueue<>();

                    // Initialize root
                    if (source.equalsIgnoreCase("mydrive")) {
                        // "mydrive" is matched without regard to case and starts from the root
                        // alias.
                        foldersToScan.add("root");
                    } else if (source.equalsIgnoreCase("sharedwithme")) {
                        // Shared-with-me items are listed flat in one query and added as they are;
                        // only the folders among them are queued for recursive scanning. Their
                        // sizes already count toward the cap.
                        List<Map<String, Object>> sharedItems = fetchSharedWithMeFiles(token, totalSizeFetched, storageLimit);
                        if (sharedItems != null && !sharedItems.isEmpty()) {
                            allFilesAcc.addAll(sharedItems);
                            for (Map<String, Object> f : sharedItems) {
                                if ("application/vnd.google-apps.folder".equals(f.get("mimeType"))) {
                                    foldersToScan.add((String) f.get("id"));
                                }
                            }
                        }
                    } else if (source.startsWith("folder:")) {
                        // "folder:" is matched case-sensitively; "folder:abc" scans from folder id
                        // abc.
                        foldersToScan.add(source.substring("folder:".length()));
                    } else {
                        // Any other source string is used directly as the parent id in the "in
                        // parents" query.
                        foldersToScan.add(source); // driveId
                    }

                    // Counts folders taken from the queue and still being fetched. Together with
                    // an empty queue, a count of zero means no more subfolders can appear.
                    AtomicInteger activeTasks = new AtomicInteger(0);
                    // One count: the first countDown releases the coordinator. It comes from a
                    // worker that found no work left, stopped on cancel, or failed.
                    CountDownLatch latch = new CountDownLatch(1);
                    // Holds an exception from a failed worker; after the wait it is rethrown
                    // wrapped, which makes this source's future fail.
                    AtomicReference<Exception> failure = new AtomicReference<>();

                    // Same formula as the executor's size, so a single source can submit enough
                    // workers to occupy every executor thread.
                    int threads = Math.min(availableCpu * 4, 64);

                    
                    // A cancel already set skips starting workers; for sharedwithme the flat items
                    // added above remain in the result.
                    if (isCancelRequested()) {
                        return;
                    }

                    Runnable worker = () -> {
                        try {
                            while (true) {
                                String folderId;
                                boolean finished;
                                // Polling and incrementing under one lock keeps another worker
                                // from seeing an empty queue and a zero count while this folder is
                                // taken but not yet counted.
                                synchronized (foldersToScan) { // take a folder and count it as one step
                                    folderId = foldersToScan.poll();
                                    if (folderId != null) activeTasks.incrementAndGet();
                                    // True only when nothing is queued and no folder is being
                                    // fetched by any worker of this source.
                                    finished = folderId == null && activeTasks.get() == 0;
                                }
                                if (folderId != null) {
                                    try {
                                        // Breaking here still runs the finally block, which
                                        // decrements the count for the folder just taken.
                                        if (isCancelRequested()) {
                                            break;
                                        }
                                        // Holding a permit for the whole folder fetch, all of its
                                        // pages included, bounds concurrent Drive listing calls
                                        // across sources.
                                        fetchConcurrency.acquire();
                                        try {
                                            // Subfolders are offered before the count is
                                            // decremented in finally, so the finish test cannot
                                            // pass while children are about to be queued. An
                                            // IllegalStateException after retries escapes to the
                                            // outer catch.
                                            fetchFolderFiles(token, folderId, allFilesAcc, foldersToScan, totalSizeFetched, storageLimit);
                                        } finally {
                                            fetchConcurrency.release();
                                        }
                                    } catch (InterruptedException ie) {
                                        // The folder is dropped unfetched and the interrupt flag
                                        // stays set.
                                        Thread.currentThread().interrupt();
                                        log.warn("[LIST] Interrupted while acquiring fetch semaphore");
                                    } finally {
                                        activeTasks.decrementAndGet();
                                    }
                                } else if (finished) {
                                    latch.countDown();
                                    break;
                                } else {
                                    // An idle worker waits briefly because workers still fetching
                                    // may yet queue subfolders.
                                    try { Thread.sleep(50); } catch (InterruptedException ignored) {}
                                }
                            }
                            latch.countDown(); // final safe countdown
                        } catch (Exception ex) {
                            log.error("[WORKER] Unexpected error: {}", ex.getMessage(), ex);
                            failure.set(ex);
                            latch.countDown();
                        }
                    };


                    // All submitted workers share the same queue, counter and latch; the first to
                    // observe completion releases the coordinator.
                    for (int i = 0; i < threads; i++) {
                        executor.submit(worker);
                    }

                    try {
                        // On timeout only a warning is logged, and the coordinator continues with
                        // whatever has been accumulated.
                        if (!latch.await(5, TimeUnit.MINUTES)) {
                            log.warn("[TIMEOUT] Folder scan for source={} did not finish in 5 minutes", source);
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        log.warn("[AWAIT] Interrupted while waiting for source={}", source);
                    }
                    // A recorded worker failure turns into an exceptional future; the join below
                    // then throws, and the outer catch reports the whole listing as failed.
                    if (failure.get() != null) {
                        throw new IllegalStateException("Listing of source " + source + " failed", failure.get());
                    }
                }, sourceExecutor));
            }

            // Wait for all sources to finish scanning
            CompletableFuture.allOf(allSourceTasks.toArray(new CompletableFuture[0])).join();

            // Copies a snapshot of the accumulator into a synchronized list.
            List<Map<String, Object>> allFiles = Collections.synchronizedList(new ArrayList<>(allFilesAcc.size()));
            allFiles.addAll(allFilesAcc);

            log.info("[DRIVE-API] ✅ Total files fetched = {}", allFiles.size());

            // The response holds only "files": raw Drive file maps with the fields requested by
            // the fetch helpers, folders included.
            Map<String, Object> response = new HashMap<>();
            response.put("files", allFiles);
            return response;

        } catch (Exception e) {
            log.error("[DRIVE-API] listFiles failed → {}", e.getMessage(), e);
            // Any failure of any source, including a rethrown client error from the shared-with-me
            // listing, aborts the whole call with this exception.
            throw new IllegalStateException("Drive listing failed", e);
        }
    }


    // ========== FETCH FILES PER FOLDER ==========
    private void fetchFolderFiles(
            String token,
            String folderId,
            ConcurrentLinkedQueue<Map<String, Object>> accumulator,
            Queue<String> foldersToScan,
            AtomicLong totalSizeFetched,
            long storageLimit
    ) {
        // Null means the first page; each later pass sends the token returned by the previous
        // page.
        String nextPageToken = null;

        do {
            // The retry budget resets per page, so each page gets up to MAX_FETCH_RETRIES
            // attempts.
            int retries = 0;
            boolean success = false;

            while (!success && retries < MAX_FETCH_RETRIES) {
                try {
                    if (isCancelRequested()) return;

                    // The query asks for all direct children of folderId across all drives, with
                    // no trashed filter; the trashed field is requested for each file. folderId is
                    // inserted into the query unescaped.
                    var builder = UriComponentsBuilder
                            .fromUriString(driveBaseUrl + "/files")
                            .queryParam("pageSize", PAGE_SIZE)
                            .queryParam("fields",
                                    "nextPageToken,files(" +
                                            "id,name,size,mimeType,md5Checksum,createdTime,modifiedTime,parents," +
                                            "trashed," +
                                            "owners(displayName,emailAddress,permissionId)," +
                                            "webViewLink" +
                                            ")")
                            .queryParam("supportsAllDrives", true)
                            .queryParam("includeItemsFromAllDrives", true)
                            .queryParam("corpora", "allDrives")
                            .queryParam("q", "'" + folderId + "' in parents");

                    if (nextPageToken != null && !nextPageToken.isBlank()) {
                        if (isCancelRequested()) return;
                        builder.queryParam("pageToken", nextPageToken);
                    }

                    // The body is taken as a Resource so Jackson parses it from the stream; a
                    // body-less response becomes an IOException and is retried.
                    Resource resource =
                            googleDriveClient.get()
                                    .uri(uri -> builder.build().toUri())
                                    .header("Authorization", "Bearer " + token)
                                    .accept(MediaType.APPLICATION_JSON)
                                    .retrieve()
                                    .bodyToMono(Resource.class)
                                    .timeout(REQUEST_TIMEOUT)
                                    .blockOptional()
                                    .orElseThrow(() -> new IOException("Empty response from Drive API"));

                    try (InputStream is = resource.getInputStream()) {
                        JsonNode root = SHARED_MAPPER.readTree(is);
                        JsonNode filesNode = root.get("files");

                        // Checked after each page arrives so a cancel set elsewhere stops before
                        // any of this page is added.
                        if (isCancelRequested()) return;

                        if (filesNode != null && filesNode.isArray()) {
                            for (JsonNode fileNode : filesNode) {

                                Map<String, Object> fileMap =
                                        SHARED_MAPPER.convertValue(fileNode, Map.class);

                                // ================= SIZE + LIMIT CHECK =================
                                long fileSize = fileMap.get("size") != null
                                        ? Long.parseLong(fileMap.get("size").toString())
                                        : 0L;

                                // Google-native files carry no size field and add 0. The API sends
                                // size as a JSON string, hence toString and parseLong.
                                long newTotal = totalSizeFetched.addAndGet(fileSize);

                                // Example: with a 100 GiB cap, a total of 107,374,182,000 plus a
                                // 1,000-byte file reaches 107,374,183,000, which passes the cap.
                                // The crossing file and the rest of the page are not added, but
                                // its bytes stay in the counter and the cancel flag stops every
                                // worker.
                                if (newTotal > storageLimit) {
                                    log.warn("⛔ License limit reached → stopping further fetch");
                                    requestCancel();
                                    return;
                                }

                                accumulator.add(fileMap);

                                // Folders are both added to the results and queued, so they appear
                                // in the listing and their contents are scanned.
                                if ("application/vnd.google-apps.folder"
                                        .equals(fileMap.get("mimeType"))) {
                                    foldersToScan.offer((String) fileMap.get("id"));
                                }
                            }
                        }

                        // A missing or null token ends the page loop after this page.
                        nextPageToken =
                                root.has("nextPageToken")
                                        ? root.get("nextPageToken").asText(null)
                                        : null;
                    }

                    success = true;
                    // Cancel is honored only after the page is fully processed and success is
                    // recorded.
                    if (isCancelRequested()) return;

                } catch (Exception ex) {
                    retries++;
                    // Delay doubles from 1 s: retry 1 waits 1,000 ms, retry 2 waits 2,000, retry 3
                    // waits 4,000, and retries 4 and 5 are capped at 5,000. The fifth failure
                    // still sleeps before the loop gives up.
                    long backoff =
                            Math.min(5000L, (long) Math.pow(2, retries) * 500L);

                    log.warn("[RETRY] fetchFolderFiles(folderId={}) failed (retry={}) → {}, backoff={}ms",
                            folderId, retries, ex.getMessage(), backoff);

                    try {
                        Thread.sleep(backoff);
                    } catch (InterruptedException ie) {
                        // The interrupt is restored, so any later sleep in this loop throws at
                        // once and the remaining retries run without a delay.
                        Thread.currentThread().interrupt();
                        log.warn("[RETRY] Interrupted during backoff for folder {}", folderId);
                    }
                }
            }

            if (!success) {
                log.error("[FETCH] Folder {} failed after {} retries", folderId, MAX_FETCH_RETRIES);
                // A page that fails every attempt aborts the folder and propagates to the worker,
                // which fails the whole source.
                throw new IllegalStateException("Folder " + folderId + " could not be listed");
            }

            if (isCancelRequested()) return;

        } while (nextPageToken != null);
    }



    // ========== FETCH SHARED WITH ME ==========
    private List<Map<String, Object>> fetchSharedWithMeFiles(
            String token,
            AtomicLong totalSizeFetched,
            long storageLimit
    ) {
        // Only one thread fills this queue; the method returns it as a new ArrayList.
        ConcurrentLinkedQueue<Map<String, Object>> result = new ConcurrentLinkedQueue<>();
        String nextPageToken = null;
        // Used only for the per-page debug log.
        AtomicInteger totalFiles = new AtomicInteger(0);

        do {
            int retries = 0;
            boolean success = false;

            while (!success && retries < MAX_FETCH_RETRIES) {
                try {
                    // A single flat query for every non-trashed item shared with the user, folders
                    // included; nothing here checks the cancel flag, so it runs until the last
                    // page or the cap.
                    var builder = UriComponentsBuilder
                            .fromUriString(driveBaseUrl + "/files")
                            .queryParam("pageSize", PAGE_SIZE)
                            .queryParam("fields",
                                    "nextPageToken,files(" +
                                            "id,name,size,mimeType,md5Checksum,createdTime,modifiedTime,parents," +
                                            "trashed," +
                                            "owners(displayName,emailAddress,permissionId)," +
                                            "webViewLink" +
                                            ")")
                            .queryParam("supportsAllDrives", true)
                            .queryParam("includeItemsFromAllDrives", true)
                            .queryParam("corpora", "allDrives")
                            .queryParam("q", "sharedWithMe=true and trashed=false");

                    if (nextPageToken != null && !nextPageToken.isBlank()) {
                        builder.queryParam("pageToken", nextPageToken);
                    }

                    Resource resource =
                            googleDriveClient.get()
                                    .uri(uri -> builder.build().toUri())
                                    .header("Authorization", "Bearer " + token)
                                    .accept(MediaType.APPLICATION_JSON)
                                    .retrieve()
                                    .bodyToMono(Resource.class)
                                    .timeout(REQUEST_TIMEOUT)
                                    .blockOptional()
                                    .orElseThrow(() -> new IOException("Empty response from Drive API"));

                    try (InputStream is = resource.getInputStream()) {
                        JsonNode root = SHARED_MAPPER.readTree(is);
                        JsonNode filesNode = root.get("files");

                        if (filesNode != null && filesNode.isArray()) {
                            for (JsonNode fileNode : filesNode) {

                                Map<String, Object> fileMap =
                                        SHARED_MAPPER.convertValue(fileNode, Map.class);

                                long fileSize = fileMap.get("size") != null
                                        ? Long.parseLong(fileMap.get("size").toString())
                                        : 0L;

                                long newTotal = totalSizeFetched.addAndGet(fileSize);

                                // On passing the cap, cancel is set and the items gathered before
                                // the crossing file are returned.
                                if (newTotal > storageLimit) {
                                    log.warn("⛔ License limit reached → stopping further fetch for sharedWithMe");
                                    requestCancel();
                                    return new ArrayList<>(result);
                                }

                                result.add(fileMap);
                            }

                            int count = filesNode.size();
                            totalFiles.addAndGet(count);

                            log.debug("[SHARED-WITH-ME] ✅ Page fetched: {} files (total={})",
                                    count, totalFiles.get());
                        }

                        nextPageToken = root.has("nextPageToken")
                                ? root.get("nextPageToken").asText(null)
                                : null;
                    }

                    success = true;

                } catch (WebClientResponseException ex) {

                    // A 403 or 429 is treated as rate limiting and a 5xx as a server error; both
                    // are retried with the same backoff as fetchFolderFiles. Any other status,
                    // such as 400 or 401, is rethrown at once.
                    retries++;
                    int status = ex.getRawStatusCode();
                    long backoff = Math.min(5000L, (long) Math.pow(2, retries) * 500L);

                    if (status == 403 || status == 429) {
                        log.warn("[SHARED-WITH-ME] Rate limit hit ({}). Retry {}/{} after {}ms",
                                status, retries, MAX_FETCH_RETRIES, backoff);
                        try { Thread.sleep(backoff); } catch (InterruptedException ignored) {}

                    } else if (status >= 500) {
                        log.warn("[SHARED-WITH-ME] Server error ({}). Retry {}/{} after {}ms",
                                status, retries, MAX_FETCH_RETRIES, backoff);
                        try { Thread.sleep(backoff); } catch (InterruptedException ignored) {}

                    } else {
                        log.error("[SHARED-WITH-ME] Client error {} → {}",
                                status, ex.getResponseBodyAsString());
                        throw ex;
                    }

                } catch (Exception ex) {

                    retries++;
                    long backoff = Math.min(5000L, (long) Math.pow(2, retries) * 500L);

                    log.warn("[SHARED-WITH-ME] Retry {}/{} after {}ms → {}",
                            retries, MAX_FETCH_RETRIES, backoff, ex.getMessage());

                    try { Thread.sleep(backoff); } catch (InterruptedException ignored) {}
                }
            }

            if (!success) {
                log.error("[SHARED-WITH-ME] ❌ Failed after {} retries", MAX_FETCH_RETRIES);
                // Exhausting the retries on any page throws, so no partial shared-with-me list is
                // returned.
                throw new IllegalStateException("Shared-with-me files could not be listed");
            }

        } while (nextPageToken != null);

        log.info("[SHARED-WITH-ME] ✅ Total shared-with-me files fetched = {}", result.size());
        return new ArrayList<>(result);
    }

    // ================= TURBO HIDDEN FILE SCANNER =================
    public List<Map<String, Object>> fetchHiddenFiles(String token) {

        log.info("🚀 [HIDDEN-SCAN] TurboScan STARTED...");

        // Connects the single page-listing producer to the many consumer workers.
        BlockingQueue<Map<String, Object>> queue = new LinkedBlockingQueue<>();
        ConcurrentLinkedQueue<Map<String, Object>> hidden = new ConcurrentLinkedQueue<>();
        // One future per parent id, so each parent is checked once per scan no matter how many
        // files share it.
        ConcurrentHashMap<String, CompletableFuture<Boolean>> parentCache = new ConcurrentHashMap<>();

        // A new pool for each call, shut down once all consumers finish.
        ExecutorService parentPool = Executors.newFixedThreadPool(MAX_PARENT_CONCURRENCY);
        // Set in finally so consumers can stop even if the producer ends early or throws.
        AtomicBoolean listingOver = new AtomicBoolean(false);

        /* ========= STAGE 1: PRODUCER ========= */
        CompletableFuture<Void> listingTask = CompletableFuture.runAsync(() -> {
            String next = null;
            try {
                do {
                    if (isCancelRequested()) return;
                    // Lists only files the user owns that are not trashed and not folders. Their
                    // parents are what the consumers check.
                    var builder = UriComponentsBuilder.fromUriString(driveBaseUrl + "/files")
                            .queryParam("pageSize", PAGE_SIZE)
                            .queryParam("fields", "nextPageToken, files(id,name,parents,webViewLink,modifiedTime,size)")
                            .queryParam("q", "'me' in owners and trashed=false and mimeType!='application/vnd.google-apps.folder'");

                    if (next != null) builder.queryParam("pageToken", next);

                    // Errors and timeouts beyond 10 s become an empty result, so r is null. A
                    // failed page ends the listing quietly, and files on later pages are not
                    // scanned.
                    Map<String, Object> r = googleDriveClient.get()
                            .uri(builder.build().toUri())
                            .header("Authorization", "Bearer " + token)
                            .retrieve()
                            .bodyToMono(Map.class)
                            .timeout(API_TIMEOUT)
                            .onErrorResume(e -> Mono.empty())
                            .block();
                    // Checked again after the page arrives so a cancel set during the request
                    // stops before enqueueing.
                    if (isCancelRequested()) return;
                    if (r == null) return;
                    List<Map<String, Object>> files = (List<Map<String, Object>>) r.get("files");
                    if (files != null) queue.addAll(files);
                    next = (String) r.get("nextPageToken");
                } while (next != null);
            } finally {
                listingOver.set(true);
            }
        }, executor);

        /* ========= STAGE 2: CONSUMERS ========= */
        Runnable worker = () -> {
            try {
                while (!isCancelRequested()) {
                    // Short poll so a worker notices both cancellation and the end of the listing
                    // quickly.
                    Map<String, Object> f = queue.poll(5, TimeUnit.MILLISECONDS);
                    if (f == null) {
                        // A worker stops only when the producer is done and the queue is drained;
                        // an empty queue alone may just mean the next page is still loading.
                        if (listingOver.get() && queue.isEmpty()) break;
                        continue;
                    }

                    List<String> parents = (List<String>) f.get("parents");
                    // A file with no parents cannot be reached through any folder and is counted
                    // as hidden without a check.
                    if (parents == null || parents.isEmpty()) {
                        hidden.add(f);
                        continue;
                    }

                    // A file is visible if any one of its parents is accessible; checking stops at
                    // the first accessible parent.
                    boolean accessible = false;
                    for (String pid : parents) {
                        if (isCancelRequested()) return;
                        // computeIfAbsent starts at most one check per parent id. A check that
                        // throws resolves to true, which matches checkParent's rule that unknown
                        // errors count as accessible.
                        CompletableFuture<Boolean> fut =
                                parentCache.computeIfAbsent(pid, id ->
                                        CompletableFuture.supplyAsync(() -> checkParent(id, token), parentPool)
                                                .exceptionally(ex -> true));

                        // Use a finished result if available, otherwise wait for the check
                        if (fut.getNow(false)) { accessible = true; break; }
                        // Otherwise blocks this consumer until the check finishes on parentPool.
                        if (fut.join()) { accessible = true; break; }
                    }
                    // Cancellation returns out of the loop above, so a file being examined when
                    // cancel arrives is left unclassified.
                    if (!accessible) hidden.add(f);
                }
            } catch (Exception ignored) {}
        };

        // Example: 2 cores give max(24, 32) = 32 workers, 8 cores give 96, and 20 cores give 240,
        // which is capped to 200. Only as many as the executor has threads run at once; the rest
        // wait in its queue.
        int workers = Math.min(Math.max(availableCpu * 12, 32), 200);
        List<CompletableFuture<Void>> workerCF = new ArrayList<>();
        for (int i = 0; i < workers; i++)
            workerCF.add(CompletableFuture.runAsync(worker, executor));

        // Producer failures are ignored here; listingOver is already set in its finally block, so
        // consumers still finish.
        try { listingTask.join(); } catch (Exception ignored) {}
        CompletableFuture.allOf(workerCF.toArray(new CompletableFuture[0])).join();
        // All cached checks have been joined by consumers by now, so shutting down only releases
        // the pool threads.
        parentPool.shutdownNow();

        List<Map<String, Object>> result = new ArrayList<>(hidden);
        log.info("🏁 [HIDDEN-SCAN] DONE → {} hidden files found 🚨", result.size());
        return result;
    }



    private boolean checkParent(String pid, String token) {
        try {
            // Fetches only the id of the parent: any 2xx answer means it is reachable.
            googleDriveClient.get()
                    .uri(driveBaseUrl + "/files/{id}?fields=id", pid)
                    .header("Authorization", "Bearer " + token)
                    .retrieve()
                    .bodyToMono(Map.class)
                    .timeout(API_TIMEOUT)
                    .block();
            return true;
        } catch (WebClientResponseException e) {
            // Only 403 and 404 mean the parent is unreachable. Other HTTP errors, such as 500 or
            // 429, count as reachable, so transient errors never mark a file hidden.
            return !(e.getRawStatusCode() == 403 || e.getRawStatusCode() == 404);
        } catch (Exception e) {
            return true; // unknown errors count as accessible
        }
    }


    public List<Map<String, String>> listSharedDrives(String token) {
        // Synchronized list, though it is filled from this thread only.
        List<Map<String, String>> drives = Collections.synchronizedList(new ArrayList<>());
        String nextPageToken = null;
        log.info("[DRIVES] Fetching all shared drives...");

        do {
            boolean success = false;
            // The retry budget resets for each page of drives.
            int retries = 0;

            while (!success && retries < MAX_FETCH_RETRIES) {
                try {
                    var builder = UriComponentsBuilder
                            .fromUriString(driveBaseUrl + "/drives")
                            .queryParam("pageSize", 100)
                            .queryParam("fields", "nextPageToken, drives(id,name)");

                    if (nextPageToken != null) {
                        builder.queryParam("pageToken", nextPageToken);
                    }

                    // block with a timeout throws on expiry, and that failure is retried through
                    // the generic catch.
                    Map<String, Object> response = googleDriveClient.get()
                            .uri(uri -> builder.build().toUri())
                            .header("Authorization", "Bearer " + token)
                            .retrieve()
                            .bodyToMono(Map.class)
                            .block(REQUEST_TIMEOUT);

                    // A response without a drives key ends pagination even if it carried a page
                    // token.
                    if (response != null && response.get("drives") != null) {
                        List<Map<String, Object>> driveList =
                                (List<Map<String, Object>>) response.get("drives");

                        driveList.forEach(d -> {
                            Map<String, String> map = new HashMap<>();
                            map.put("id", (String) d.get("id"));
                            map.put("name", (String) d.get("name"));
                            drives.add(map);
                        });

                        nextPageToken = (String) response.get("nextPageToken");
                        log.debug("[DRIVES] Fetched {} shared drives (total so far={})", driveList.size(), drives.size());
                    } else {
                        nextPageToken = null;
                    }

                    success = true;

                } catch (WebClientResponseException ex) {
                    retries++;
                    // Both catch branches retry alike through handleBackoff.
                    handleBackoff("[DRIVES]", retries, ex);
                } catch (Exception ex) {
                    retries++;
                    handleBackoff("[DRIVES]", retries, ex);
                }
            }

            if (!success) {
                log.error("[DRIVES] Failed to fetch drives after {} retries. Skipping remaining pages.", retries);
                // Unlike the file listings, exhausting the retries does not throw; the drives from
                // earlier pages are returned.
                break;
            }

        } while (nextPageToken != null);

        log.info("[DRIVES] ✅ Total shared drives fetched = {}", drives.size());
        return drives;
    }


    // ================= ONLY MAIN + SHARED FOLDERS =================
    public List<FolderDto> listTopLevelFolders(String token) {
        // Results come in order: My Drive top-level folders, then shared drives as root entries,
        // then folders shared with the user.
        List<FolderDto> result = new ArrayList<>();

        // ---------------- My Drive folders ----------------
        String query = "'root' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false";
        // fetchFolderLevel has no retry; its failures propagate out of this method.
        result.addAll(fetchFolderLevel(token, query));

        // ---------------- Shared Drives ----------------
        List<Map<String, String>> sharedDrives = listSharedDrives(token);
        if (sharedDrives != null) {
            for (Map<String, String> sd : sharedDrives) {
                // Shared drives appear as folders with a null parent, using the drive id as the
                // folder id.
                FolderDto driveRoot = new FolderDto(
                        sd.get("id"),
                        sd.get("name"),   // no [Shared Drive] prefix
                        null
                );
                result.add(driveRoot);
            }
        }

// 🔐 License
        LicenseStatusResponse status = licenseService.isActivated();
        // License fields and the counter are refreshed here because fetchSharedWithMeFiles
        // enforces the byte cap. The sizes of every shared item count, not only folders, and
        // passing the cap sets the cancel flag, which this method never clears.
        this.activated = status.isActivated();
        this.licenseType = activated ? status.getLicenseType() : 0;
        this.storageLimit = getStorageLimitBytes(activated, licenseType);
        this.totalSizeFetched = new AtomicLong(0);

// ---------------- Shared with Me folders ----------------
        List<Map<String, Object>> sharedWithMe =
                fetchSharedWithMeFiles(token, totalSizeFetched, storageLimit);

        // Only folders are kept from the shared-with-me items; files among them are dropped.
        if (sharedWithMe != null) {
            sharedWithMe.stream()
                    .filter(f -> "application/vnd.google-apps.folder".equals(f.get("mimeType")))
                    .forEach(f -> {
                        FolderDto folder = new FolderDto(
                                (String) f.get("id"),
                                (String) f.get("name"), // no prefix added
                                null
                        );
                        result.add(folder);
                    });
        }


        return result;
    }


    // ================= SUBFOLDERS ONLY (ALL DRIVES) =================
    public List<FolderDto> listSubFolders(String token, String parentId) {
        // Direct child folders of parentId across all drives, excluding trashed ones; parentId is
        // inserted into the query unescaped.
        String query = "'" + parentId + "' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false";
        return fetchFolderLevel(token, query);
    }

    // ================= INTERNAL FETCHER =================
    private List<FolderDto> fetchFolderLevel(String token, String query) {
        // Runs one request per page with no retry and no timeout, following page tokens until none
        // is returned.
        List<FolderDto> result = new ArrayList<>();
        String nextPageToken = null;

        do {
            var builder = UriComponentsBuilder
                    .fromUriString(driveBaseUrl + "/files")
                    .queryParam("pageSize", PAGE_SIZE)
                    .queryParam("fields", "nextPageToken,files(id,name,parents,mimeType)")
                    .queryParam("supportsAllDrives", true)
                    .queryParam("includeItemsFromAllDrives", true)
                    .queryParam("corpora", "allDrives")
                    .queryParam("q", query);

            if (nextPageToken != null) builder.queryParam("pageToken", nextPageToken);

            // HTTP errors from this request propagate unwrapped, since only the parsing below is
            // inside the try.
            Resource resource = googleDriveClient.get()
                    .uri(uri -> builder.build().toUri())
                    .header("Authorization", "Bearer " + token)
                    .accept(MediaType.APPLICATION_JSON)
                    .retrieve()
                    .bodyToMono(Resource.class)
                    .block();

            // A null Resource fails inside the try-with-resources header and is wrapped like any
            // parse failure.
            try (InputStream is = resource.getInputStream()) {
                JsonNode root = SHARED_MAPPER.readTree(is);
                JsonNode files = root.path("files");

                if (files.isArray()) {
                    for (JsonNode node : files) {
                        // The parent is the first entry of parents, or null when the field is
                        // absent; a missing id or name becomes an empty string.
                        FolderDto folder = new FolderDto(
                                node.path("id").asText(),
                                node.path("name").asText(),
                                node.has("parents") ? node.get("parents").get(0).asText() : null
                        );
                        folder.setChildren(new ArrayList<>());  // folders may have children
                        result.add(folder);
                    }
                }

                nextPageToken = root.has("nextPageToken")
                        ? root.get("nextPageToken").asText(null)
                        : null;

            } catch (Exception ex) {
                throw new IllegalStateException("Folder listing failed", ex);
            }

        } while (nextPageToken != null);

        return result;
    }

    public String getRootFolderId(String token) {
        try {
            // Resolves the root alias to the actual id of the user's My Drive root.
            Map<String, Object> response = googleDriveClient.get()
                    .uri(uri -> uri.path("/files/root")
                            .queryParam("fields", "id")
                            .build())
                    .header("Authorization", "Bearer " + token)
                    .retrieve()
                    .bodyToMono(Map.class)
                    .block(REQUEST_TIMEOUT);

            // This exception is caught by the generic handler below and rethrown wrapped with the
            // same message as HTTP failures.
            if (response == null || !response.containsKey("id")) {
                throw new IllegalStateException("Root folder ID missing in response");
            }

            return response.get("id").toString();

        } catch (WebClientResponseException e) {
            log.error("[ROOT] Failed to fetch root folder → status={} msg={}",
                    e.getStatusCode(), e.getMessage());
            throw new RuntimeException("Failed to fetch root folder ID", e);
        } catch (Exception e) {
            log.error("[ROOT] Unexpected error fetching root folder → {}", e.getMessage());
            throw new RuntimeException("Failed to fetch root folder ID", e);
        }
    }


    // ========== Utility Backoff ==========
    private void handleBackoff(String tag, int retries, Exception ex) {
        // Delay is 2^retries seconds with no cap: retry 1 waits 2,000 ms and retry 5 waits 32,000
        // ms, 62 s in all for five failures. An interrupt ends the sleep early and is not
        // restored.
        long backoff = (long) Math.pow(2, retries) * 1000;
        log.warn("{} Retry {}/{} after {}ms → {}", tag, retries, MAX_FETCH_RETRIES, backoff, ex.getMessage());
        try {
            Thread.sleep(backoff);
        } catch (InterruptedException ignored) {
        }
    }

    public Map<String, Object> getAbout(String token) {
        try {
            // Asks only for the storage quota block; the map is returned as parsed, and any
            // failure yields an empty immutable map.
            String fields = "storageQuota(limit,usage,usageInDrive,usageInDriveTrash)";
            Map<String, Object> response = googleDriveClient.get()
                    .uri(uri -> uri.path("/about")
                            .queryParam("fields", fields)
                            .queryParam("supportsAllDrives", "true")
                            .build())
                    .header("Authorization", "Bearer " + token)
                    .retrieve()
                    .bodyToMono(Map.class)
                    .block();
            return response != null ? response : Collections.emptyMap();
        } catch (WebClientResponseException e) {
            log.error("[ABOUT] Failed -> status={} msg={}", e.getStatusCode(), e.getMessage());
            return Collections.emptyMap();
        } catch (Exception e) {
            log.error("[ABOUT] Unexpected error -> {}", e.getMessage(), e);
            return Collections.emptyMap();
        }
    }

    public boolean deleteFile(String token, String fileId) {
        try {
            // A DELETE request removes the file permanently rather than moving it to the trash;
            // supportsAllDrives lets it address files on shared drives.
            googleDriveClient.delete()
                    .uri(uriBuilder -> uriBuilder.path("/files/{id}")
                            .queryParam("supportsAllDrives", "true") // allow shared drives & shared-with-me
                            .build(fileId))
                    .header("Authorization", "Bearer " + token)
                    .retrieve()
                    .toBodilessEntity()
                    .block();

            log.info("[DELETE] File deleted attempt succeeded fileId={}", fileId);
            // Any 2xx counts as success; every failure path, by status or otherwise, returns false
            // and no exception escapes.
            return true;
        } catch (WebClientResponseException.Forbidden e) {
            log.warn("[DELETE] Permission denied fileId={} -> {}", fileId, e.getResponseBodyAsString());
        } catch (WebClientResponseException.NotFound e) {
            log.warn("[DELETE] File not found fileId={}", fileId);
        } catch (WebClientResponseException e) {
            log.error("[DELETE] Failed fileId={} -> status={} msg={}", fileId, e.getStatusCode(), e.getResponseBodyAsString());
        } catch (Exception e) {
            log.error("[DELETE] Unexpected error fileId={} -> {}", fileId, e.getMessage(), e);
        }
        return false;
    }

    public void moveFile(String token, String fileId, String addParentId, String removeParentId) {
        try {
            // addParents is always sent. removeParents is added only when removeParentId is
            // neither null nor blank, so a missing old parent leaves the existing parents in
            // place.
            WebClient.RequestBodySpec request = googleDriveClient.patch()
                    .uri(uriBuilder -> {
                        uriBuilder
                                .path("/files/{id}")
                                .queryParam("addParents", addParentId) // new parent (target folder)
                                .queryParam("supportsAllDrives", "true") // support shared drives / shared-with-me
                                .queryParam("spaces", "drive");

                        // Only include removeParents if provided (old parent)
                        if (removeParentId != null && !removeParentId.isBlank()) {
                            uriBuilder.queryParam("removeParents", removeParentId);
                        }

                        return uriBuilder.build(fileId);
                    })
                    .header("Authorization", "Bearer " + token)
                    .header("Content-Type", "application/json");

            // Empty JSON body
            Map<String, Object> body = Map.of();

            Map<String, Object> response = request
                    .bodyValue(body)
                    .retrieve()
                    .bodyToMono(Map.class)
                    .block();

            log.info("[MOVE] FileId={} moved to parent={} response={}", fileId, addParentId, response);

        } catch (WebClientResponseException e) {
            log.error("[MOVE] Failed fileId={} -> status={} msg={}", fileId, e.getStatusCode(), e.getResponseBodyAsString());
            // HTTP errors are rethrown unchanged; other failures are wrapped with the message
            // prefixed by "Failed to move file: ".
            throw e;
        } catch (Exception e) {
            log.error("[MOVE] Unexpected error fileId={} -> {}", fileId, e.getMessage(), e);
            throw new RuntimeException("Failed to move file: " + e.getMessage(), e);
        }
    }

    public List<FolderDto> listFolders(String token) {
        try {
            // Reads a single response page with no page token requested or followed. The query has
            // no trashed filter, so trashed folders may be included.
            Map<String, Object> response = googleDriveClient.get()
                    .uri(uri -> uri.path("/files")
                            .queryParam("q", "mimeType='application/vnd.google-apps.folder'")
                            .queryParam("fields", "files(id,name,parents)")
                            .queryParam("supportsAllDrives", "true")
                            .queryParam("includeItemsFromAllDrives", "true")
                            .build())
                    .header("Authorization", "Bearer " + token)
                    .retrieve()
                    .bodyToMono(Map.class)
                    .block();

            if (response == null || !response.containsKey("files")) {
                return Collections.emptyList();
            }

            List<Map<String, Object>> files = (List<Map<String, Object>>) response.get("files");
            List<FolderDto> folders = new ArrayList<>();
            for (Map<String, Object> f : files) {
                String id = (String) f.get("id");
                String name = (String) f.get("name");
                List<String> parents = (List<String>) f.get("parents");
                // Only the first parent is kept; folders with no parents get a null parentId.
                String parentId = (parents != null && !parents.isEmpty()) ? parents.get(0) : null;
                folders.add(new FolderDto(id, name, parentId));
            }
            return folders;

        } catch (WebClientResponseException e) {
            log.error("[FOLDERS] Failed -> status={} msg={}", e.getStatusCode(), e.getMessage());
            return Collections.emptyList();
        } catch (Exception e) {
            log.error("[FOLDERS] Unexpected error -> {}", e.getMessage(), e);
            return Collections.emptyList();
        }
    }


    public boolean restoreFile(String token, String fileId) {
        try {
            // Clears the trashed flag with one PATCH; unlike trashFile, no follow-up GET checks
            // the result.
            googleDriveClient.patch()
                    .uri("/files/{id}", fileId)
                    .header("Authorization", "Bearer " + token)
                    .bodyValue(Collections.singletonMap("trashed", false))
                    .retrieve()
                    .bodyToMono(Void.class)
                    .block();
            log.info("[RESTORE] Restored fileId={}", fileId);
            // True means the PATCH returned a 2xx; any failure is logged and turned into false.
            return true;
        } catch (WebClientResponseException e) {
            log.warn("[RESTORE] Failed fileId={} -> status={} message={}", fileId, e.getStatusCode(), e.getMessage());
        } catch (Exception e) {
            log.error("[RESTORE] Unexpected error restoring fileId={} -> {}", fileId, e.getMessage(), e);
        }
        return false;
    }
}
