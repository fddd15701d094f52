/*
 * Exposes the drive-cleanup operations as REST endpoints under /api/drive. Most handlers first
 * resolve the caller's id, and often email, through CurrentUser and fetch an OAuth access token
 * from DriveService. They then pass those values and the request parameters to one DriveService
 * method and return its result unchanged. Most handlers wrap the service call in a try block that
 * logs the error and answers 500 with an "error" map, but the four subcategory-based "all" actions
 * have no try block, so their failures propagate. Progress is streamed as server-sent events
 * through ProgressService, and /cancel routes a cancel request to DriveService or to
 * DriveApiClient depending on its type.
 */
package com.example.duplicateremover.controller;

import com.example.duplicateremover.client.DriveApiClient;
import com.example.duplicateremover.dto.FileItemDto;
import com.example.duplicateremover.dto.FileQuery;
import com.example.duplicateremover.dto.FileSummaryDto;
import com.example.duplicateremover.dto.FilterDto;
import com.example.duplicateremover.dto.FilterResponse;
import com.example.duplicateremover.dto.FolderDto;
import com.example.duplicateremover.dto.MoveFilesDto;
import com.example.duplicateremover.dto.PageResponse;
import com.example.duplicateremover.dto.StorageSummaryDto;
import com.example.duplicateremover.security.CurrentUser;
import com.example.duplicateremover.service.DriveService;
import com.example.duplicateremover.service.ProgressService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.validation.Valid;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;

@Slf4j
@RestController
@RequestMapping("/api/drive")
@RequiredArgsConstructor
public class DriveController {

    /**
     * Does nearly all the work, including token lookup; each endpoint is a thin adapter over one
     * of its methods.
     */
    private final DriveService service;
    /**
     * Turns the injected Authentication into the user id and email passed to the service; the
     * Authentication is handed over exactly as Spring supplied it.
     */
    private final CurrentUser currentUser;
    /**
     * Used only by the /progress endpoint, which registers each SSE subscriber's sink with it.
     */
    private final ProgressService progressService;
    /**
     * Referenced only from /cancel when type is "drive-fetch".
     */
    private final DriveApiClient apiClient;   // Used to cancel the refresh scan

   // ------------------- Auth & User Info -------------------
    @GetMapping("/getAccessToken")
    public ResponseEntity<String> getAccessToken(OAuth2AuthenticationToken authentication) {
        // The authentication parameter is not read; the token comes entirely from
        // service.getAccessToken().
        try {
            return ResponseEntity.ok(service.getAccessToken());
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace, unlike most other
            // handlers in this class.
            log.error("Access token fetch failed: {}", e.getMessage());
            // Any failure, whatever its cause, is reported as 404 with a plain-text body rather
            // than a JSON map.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body("No access token available");
        }
    }

    /**
     * Mirrors getAccessToken: the result comes from the service, and any exception becomes a 404
     * plain-text reply.
     */
    @GetMapping("/getRefreshToken")
    public ResponseEntity<String> getRefreshToken(OAuth2AuthenticationToken authentication) {
        try {
            return ResponseEntity.ok(service.getRefreshToken());
        } catch (Exception e) {
            log.error("Refresh token fetch failed: {}", e.getMessage());
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body("No refresh token available");
        }
    }

    @GetMapping("/user-info")
    public ResponseEntity<Map<String, String>> getUserInfo(OAuth2AuthenticationToken authentication) {
        try {
            // A null token means Spring had no OAuth2 login for the request; the service is not
            // called in that case, and the reply is 401.
            if (authentication != null) {
                return new ResponseEntity<>(service.getUserInfo(), HttpStatus.OK);
            } else {
                return new ResponseEntity<>(Collections.singletonMap("error", "User not authenticated"), HttpStatus.UNAUTHORIZED);
            }
        } catch (Exception e) {
            log.error("Error retrieving user info: {}", e.getMessage(), e);
            return new ResponseEntity<>(Collections.singletonMap("error", "Failed to fetch user info"), HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    @PostMapping("/logout")
    public ResponseEntity<?> logout(Authentication auth, HttpServletRequest request) {
        try {
            // Service-side logout runs only for an authenticated caller, but the session is still
            // invalidated below when auth is null.
            if (auth != null) {
                // Use CurrentUser to get userId
                String userId = currentUser.userId(auth);
                service.logout(userId);
            }

            // Passing false returns null instead of creating a fresh session just to invalidate
            // it.
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }

            // Returned even when there was neither an authentication nor a session, so logout is
            // idempotent from the client's view.
            return ResponseEntity.ok(Map.of("status", "success", "message", "Logout completed"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Logout failed"));
        }
    }



    // ------------------- Storage / Cache -------------------
    /** Storage summary for selected sources */
    @GetMapping("/storage/summary")
    public ResponseEntity<?> summary(
            Authentication auth,
            @RequestParam(required = false) String sources
    ) {
        // Get userId from auth
        String userId = currentUser.userId(auth);

        // The user id, the email and the token on the next line are resolved outside the try
        // block, so an exception from them escapes this handler's catch and its 500 response.
        String userEmail = currentUser.email(auth);

        // OAuth access token
        String token = service.getAccessToken();

        try {
            log.info("[SUMMARY-CONTROLLER] userId={} sources={}", userId, sources);

            // sources is optional and passed as the raw query string, so the service receives null
            // when the parameter is absent.
            StorageSummaryDto summary = service.getStorageSummary(token, userId, userEmail, sources);

            return ResponseEntity.ok(summary);
        } catch (Exception e) {
            log.error("[SUMMARY-ERROR] userId={} sources={} -> {}", userId, sources, e.getMessage(), e);
            // The error body echoes the requested sources and the exception message back to the
            // client.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Failed to fetch storage summary for sources=" + sources + " : " + e.getMessage()));
        }
    }


    /** Refresh/Rehydrate cache */
    @PostMapping("/refresh")
    public ResponseEntity<?> refresh(
            Authentication auth,
            @RequestParam(required = false) String sources,
            @RequestParam(required = false) String driveId,
            @RequestParam(required = false) String folderId
    ) {
        // As in summary, the user id and token are resolved before the try, so only refreshCache
        // failures are turned into the 500 below.
        String userId = currentUser.userId(auth);
        String token = service.getAccessToken();

        try {
            // Each of sources, driveId and folderId may be null; the service decides what a
            // missing value means for the rescan.
            service.refreshCache(token, userId, sources, driveId, folderId);
            // The fixed "ok" body is sent only after refreshCache returns, so the request waits
            // for the whole refresh.
            return ResponseEntity.ok(Map.of("status", "ok"));
        } catch (Exception e) {
            log.error("[REFRESH-ERROR] userId={} -> {}", userId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Failed to refresh cache: " + e.getMessage()));
        }
    }


    /** File listing with filters/pagination */
    @GetMapping("/files")
    public ResponseEntity<?> files(
            Authentication auth,
            @RequestParam(required = false) String sources,
            @RequestParam(required = false) String driveId,
            @RequestParam(required = false) String folderId,
            @RequestParam(required = false) String categoryId,
            @RequestParam(required = false) String subcategoryId,
            @RequestParam(required = false) String type,
            @RequestParam(required = false) Long minSizeMb,
            @RequestParam(required = false) Integer olderThanYears,
            @RequestParam(required = false) String startDate,
            @RequestParam(required = false) String endDate,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "100") int size,
            @RequestParam(defaultValue = "false") boolean forceRefresh
    ) {
        // Identity and token are resolved before the try block, as in the other listing endpoints.
        String userId = currentUser.userId(auth);
        String userEmail = currentUser.email(auth);
        String token = service.getAccessToken();

        try {
            // Packs every query parameter into one FileQuery; unset filters stay null, and the
            // paging defaults apply, e.g. a bare /files request gives page 0, size 100,
            // forceRefresh false.
            FileQuery q = FileQuery.builder()
                    .sources(sources)
                    .driveId(driveId)
                    .folderId(folderId)
                    .categoryId(categoryId)
                    .subcategoryId(subcategoryId)
                    .type(type)
                    .minSizeMb(minSizeMb)
                    .olderThanYears(olderThanYears)
                    .startDate(startDate)
                    .endDate(endDate)
                    .page(page)
                    .size(size)
                    .forceRefresh(forceRefresh)
                    .build();

            // The page of items and any paging metadata come from the service unchanged.
            PageResponse<FileItemDto> response = service.listFiles(token, userId, userEmail, q);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            log.error("[FILES-ERROR] userId={} -> {}", userId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Failed to list files: " + e.getMessage()));
        }
    }



    // ------------------- Delete Actions -------------------

    /** Delete all files for a specific category/subcategory */
    @PostMapping("/delete/all")
    public ResponseEntity<?> deleteAllFiltered(Authentication auth, @RequestBody FileQuery query) throws JsonProcessingException {
        // This handler and the other three "all" handlers have no try block, so service or
        // serialisation exceptions propagate to Spring's error handling instead of becoming a 500
        // map.
        String userId = currentUser.userId(auth);
        String userEmail = currentUser.email(auth);
        String token = service.getAccessToken();

        // categoryId is logged but never passed to the service; only subcategoryId and keep select
        // the files.
        log.info("[DELETE-ALL] Request by user={} email={} for category={} sub={}",
                userId, userEmail, query.getCategoryId(), query.getSubcategoryId());

        // A null, empty or whitespace-only subcategory skips the delete and falls through to the
        // 400 below, e.g. "  " is rejected.
        if (query.getSubcategoryId() != null && !query.getSubcategoryId().isBlank()) {
            // keep is forwarded untouched, including null; the service decides which matching
            // files it excludes from the permanent delete.
            Map<String, String> result = service.bulkPermanentDeleteStreamed(
                    token, userId, userEmail, query.getSubcategoryId(), query.getKeep()
            );
            // The request is serialised for logging only after the service call, with a new
            // ObjectMapper each time; a JsonProcessingException here surfaces through the method's
            // throws clause.
            log.info("🛰️ [FRONTEND] bulkPermanentDeleteStreamed called → {}",
                    new ObjectMapper().writeValueAsString(query));
            return ResponseEntity.ok(result);
        }

        // Reached only when the subcategory check above fails.
        return ResponseEntity.badRequest()
                .body(Map.of("error", "Subcategory is required for map-based delete"));
    }



    /** Trash all files for a specific category/subcategory */
    @PostMapping("/trash/all")
    public ResponseEntity<?> moveAllToTrash(Authentication auth, @RequestBody FileQuery query) throws JsonProcessingException {
        // Same flow as deleteAllFiltered, but the files matching the subcategory are sent to
        // bulkTrashStreamed instead of being deleted permanently.
        String userId = currentUser.userId(auth);
        String userEmail = currentUser.email(auth);
        String token = service.getAccessToken();

        log.info("[TRASH-ALL] Request by user={} email={} for category={} sub={}",
                userId, userEmail, query.getCategoryId(), query.getSubcategoryId());

        // Blank or missing subcategory leads to the 400 at the end, without calling the service.
        if (query.getSubcategoryId() != null && !query.getSubcategoryId().isBlank()) {
            Map<String, String> result = service.bulkTrashStreamed(
                    token, userId, userEmail, query.getSubcategoryId(), query.getKeep()
            );
            // Logged after the service returns, so a failed trash call leaves no such log line.
            log.info("🛰️ [FRONTEND] bulkTrashStreamed called → {}",
                    new ObjectMapper().writeValueAsString(query));
            return ResponseEntity.ok(result);
        }

        return ResponseEntity.badRequest()
                .body(Map.of("error", "Subcategory is required for trash operation"));
    }

    /** Move filtered files to another folder */
    @PostMapping("/move/all")
    public ResponseEntity<?> moveAllFiltered(Authentication auth, @RequestBody FileQuery query) throws JsonProcessingException {
        // Use userId for service calls
        String userId = currentUser.userId(auth);
        // The target folder comes from the request body's toParentId, not from a query parameter.
        String userEmail = currentUser.email(auth);
        String token = service.getAccessToken();

        // toParentId is logged before it is checked, so a null target still shows in the log.
        log.info("[MOVE-ALL] Request by user={} email={} for category={} sub={} targetParent={}",
                userId, userEmail, query.getCategoryId(), query.getSubcategoryId(), query.getToParentId());

        // The subcategory is checked before the target: a body missing both fields gets the
        // "Subcategory is required" error, not the toParentId one.
        if (query.getSubcategoryId() != null && !query.getSubcategoryId().isBlank()) {
            // A blank target is refused before any file is touched.
            if (query.getToParentId() == null || query.getToParentId().isBlank()) {
                return ResponseEntity.badRequest().body(Map.of("error", "Target folder (toParentId) is required"));
            }

            // Argument order matters: keep comes before the target folder id in this call.
            Map<String, String> result = service.bulkMoveStreamed(
                    token,
                    userId,
                    userEmail,
                    query.getSubcategoryId(),
                    query.getKeep(),
                    query.getToParentId()
            );
            // Logged only after bulkMoveStreamed returns.
            log.info("🛰️ [FRONTEND] bulkMoveStreamed called → {}",
                    new ObjectMapper().writeValueAsString(query));
            return ResponseEntity.ok(result);
        }

        return ResponseEntity.badRequest()
                .body(Map.of("error", "Subcategory is required for map-based move"));
    }

    /** Restore all files for a specific category/subcategory */
    @PostMapping("/restore/all")
    public ResponseEntity<?> restoreAllFiles(Authentication auth, @RequestBody FileQuery query) throws JsonProcessingException {
        // Same flow as the other "all" actions, but routed to bulkRestoreStreamed.
        String userId = currentUser.userId(auth);
        String userEmail = currentUser.email(auth);
        String token = service.getAccessToken();

        log.info("[RESTORE-ALL] Request by user={} email={} for category={} sub={}",
                userId, userEmail, query.getCategoryId(), query.getSubcategoryId());

        // Without a non-blank subcategory no restore happens and the request gets a 400.
        if (query.getSubcategoryId() != null && !query.getSubcategoryId().isBlank()) {
            Map<String, String> result = service.bulkRestoreStreamed(
                    token,
                    userId,
                    userEmail,
                    query.getSubcategoryId(),
                    query.getKeep()
            );
            // Serialised for the log after the restore call returns.
            log.info("🛰️ [FRONTEND] bulkRestoreStreamed called → {}",
                    new ObjectMapper().writeValueAsString(query));
            return ResponseEntity.ok(result);
        }

        return ResponseEntity.badRequest()
                .body(Map.of("error", "Subcategory is required for restore operation"));
    }


    /** Bulk delete files (permanent delete) */
    @PostMapping("/delete/bulk")
    public ResponseEntity<?> bulkDelete(Authentication auth, @RequestBody List<String> ids) {
        // Unlike trash and move, this path sends no email to the service, only the user id, token
        // and raw ids.
        String userId = currentUser.userId(auth);
        String token = service.getAccessToken();

        try {
            // The body is a bare JSON array of file ids; the per-id result map is returned as the
            // service builds it.
            Map<String, String> results = service.bulkDelete(token, userId, ids);
            return ResponseEntity.ok(results);
        } catch (Exception e) {
            log.error("[BULK-DELETE-ERROR] userId={} -> {}", userId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Failed to bulk delete: " + e.getMessage()));
        }
    }


    /** Move selected files to trash */
    @PostMapping("/trash")
    public ResponseEntity<?> trashFiles(Authentication auth, @RequestBody List<String> fileIds) {
        // Use userId for service calls
        String userId = currentUser.userId(auth);
        // The email is resolved here and passed on, unlike bulkDelete.
        String userEmail = currentUser.email(auth);
        String token = service.getAccessToken();

        try {
            // The body is a plain JSON array of ids, e.g. ["a","b"]; nothing here checks it for
            // null, emptiness or duplicates.
            Map<String, String> results = service.moveFilesToTrash(token, userId, userEmail, fileIds);
            return ResponseEntity.ok(results);
        } catch (Exception e) {
            log.error("[TRASH-ERROR] userId={} -> {}", userId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Failed to trash files: " + e.getMessage()));
        }
    }



    /** Move selected files by IDs */
    @PostMapping("/move")
    public ResponseEntity<?> move(
            Authentication auth,
            @Valid @RequestBody MoveFilesDto body
    ) {
        // Use userId for service call
        String userId = currentUser.userId(auth);
        // Identity and token are fetched before the try, so only the move call itself is covered
        // by the 500 handler.
        String userEmail = currentUser.email(auth);
        String token = service.getAccessToken();

        try {
            // The body has already passed Bean Validation through @Valid; a failed constraint
            // makes Spring reject the request before this method runs.
            Map<String, String> results = service.moveFiles(
                    token,
                    userId,
                    userEmail,
                    body.getFileIds(),
                    body.getToParentId()
            );

            // Returned as the service builds it, a String-to-String result map.
            return ResponseEntity.ok(results);
        } catch (Exception e) {
            log.error("[MOVE-ERROR] userId={} -> {}", userId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Failed to move files: " + e.getMessage()));
        }
    }



    // ------------------- Folders -------------------

    /** Folder Tree */
    @GetMapping("/folders")
    public ResponseEntity<?> getFolders(Authentication auth) {
        // Builds the whole tree in one call; the /folders/top and /folders/{parentId}/sub
        // endpoints below load it lazily level by level instead.
        String userId = currentUser.userId(auth);
        String token = service.getAccessToken();
        try {
            // The service receives both the token and the user id for this call.
            List<FolderDto> folders = service.getFolderTree(token, userId);
            return ResponseEntity.ok(folders);
        } catch (Exception e) {
            log.error("[FOLDER-ERROR] userId={} -> {}", userId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Failed to fetch folders: " + e.getMessage()));
        }
    }


    // ------------------- Filter Files -------------------

    @PostMapping("/files/filter")
    public ResponseEntity<?> filterFiles(
            Authentication auth,
            @RequestBody FilterDto filter,
            @RequestParam(required = false) String sources
    ) {
        // Filters arrive in the JSON body while sources stays a query parameter, so both must be
        // sent.
        String userId = currentUser.userId(auth);
        String token = service.getAccessToken();

        try {
            log.info("[FILTER-CONTROLLER] userId={} sources={}", userId, sources);

            // Returns a FilterResponse rather than the PageResponse used by GET /files.
            FilterResponse response = service.listFilesWithFullFilter(token, userId, filter, sources);
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            log.error("[FILTER-ERROR] userId={} sources={} -> {}", userId, sources, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Failed to filter files for sources=" + sources + " : " + e.getMessage()));
        }
    }

    /**
     * Unlike most endpoints here, no access token is fetched; the service works from the user id
     * and the filter strings alone.
     */
    @GetMapping("/files/summary/multi-source")
    public ResponseEntity<?> getFileSummary(
            Authentication auth,
            @RequestParam(required = false) String category,
            @RequestParam(required = false) String subcategory,
            @RequestParam(required = false) String sources
    ) {
        // The user id is the only identity value needed; all three filters are optional and may
        // reach the service as null.
        String userId = currentUser.userId(auth);

        try {
            log.info("[SUMMARY-CONTROLLER] category={}, subcategory={}, sources={}", category, subcategory, sources);

            // The argument order differs from other calls: the category and subcategory come
            // first, then the user id, then the sources.
            List<FileSummaryDto> result = service.getFileSummary(category, subcategory, userId, sources);

            return ResponseEntity.ok(result);
        } catch (Exception e) {
            log.error("[SUMMARY-ROW-ERROR] userId={} -> {}", userId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Failed to fetch file summary: " + e.getMessage()));
        }
    }


    // ------------------- File Open Action -------------------

    @GetMapping("/file/{id}/open")
    public ResponseEntity<?> openFileInDrive(@PathVariable String id) {
        // No Authentication parameter is taken here; the path id goes straight to the service,
        // which resolves the link without a token or user id from this method.
        try {
            // Fetch the file's webViewLink from the service
            String webViewLink = service.getFileWebViewLink(id);

            // A null or blank link is treated as "not found" and returns 404, not 500.
            if (webViewLink == null || webViewLink.isBlank()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(Map.of("error", "No webViewLink available for file: " + id));
            }

            // The link is returned in a JSON map; the server does not redirect to it.
            return ResponseEntity.ok(Map.of("webViewLink", webViewLink));
        } catch (Exception e) {
            log.error("[WEBVIEW-ERROR] fileId={} -> {}", id, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Failed to get file webViewLink: " + e.getMessage()));
        }
    }
    /**
     * Restore selected files from trash
     */

    @PostMapping("/restore")
    public ResponseEntity<?> restoreFiles(
            Authentication auth,
            @RequestBody List<String> fileIds
    ) {
        // The user id and token are resolved before the try block, as in the other selection
        // endpoints.
        String userId = currentUser.userId(auth);
        String token = service.getAccessToken();

        try {
            // Unlike the other action endpoints, this result maps each id to a Boolean instead of
            // a String.
            Map<String, Boolean> results = service.restoreFiles(token, userId, fileIds);
            return ResponseEntity.ok(results);
        } catch (Exception e) {
            log.error("[RESTORE-ERROR] userId={} -> {}", userId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Failed to restore files: " + e.getMessage()));
        }
    }

    // ------------------- Shared Drives -------------------
    @GetMapping("/shared-drives")
    public ResponseEntity<?> getSharedDrives(Authentication auth) {
        // The user id is used only in the log lines; the service call below takes just the token.
        String userId = currentUser.userId(auth);
        String token = service.getAccessToken();

        try {
            log.info("[SHARED-DRIVES] userId={}", userId);

            // Each drive is a String-to-String map as built by the service; its size is what the
            // next log reports.
            List<Map<String, String>> drives = service.getSharedDrives(token);

            log.info("[SHARED-DRIVES] userId={} -> {} drives fetched", userId, drives.size());

            return ResponseEntity.ok(drives);
        } catch (Exception e) {
            log.error("[SHARED-DRIVES-ERROR] userId={} -> {}", userId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Failed to fetch shared drives: " + e.getMessage()));
        }
    }

    // ------------------- Lazy Folder Loading APIs -------------------

    /**
     * Top-level folders
     */
    @GetMapping("/folders/top")
    public ResponseEntity<?> getTopLevelFolders(Authentication auth) {
        // The user id appears only in logs; listing depends on the token alone.
        String userId = currentUser.userId(auth);
        String token = service.getAccessToken();

        try {
            // Returns only the first level of folders; children are fetched per parent through the
            // /folders/{parentId}/sub endpoint.
            List<FolderDto> folders = service.listTopLevelFoldersFast(token);
            log.info("[TOP-FOLDERS] user={} → {} items", userId, folders.size());
            return ResponseEntity.ok(folders);
        } catch (Exception e) {
            log.error("[TOP-FOLDERS-ERROR] userId={} → {}", userId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Failed to fetch top-level folders: " + e.getMessage()));
        }
    }

    /**
     * Subfolders for a given parentId
     */
    @GetMapping("/folders/{parentId}/sub")
    public ResponseEntity<?> getSubFolders(
            @PathVariable String parentId,
            Authentication auth
    ) {
        // The user id is again only for logging.
        String userId = currentUser.userId(auth);
        String token = service.getAccessToken();

        try {
            // parentId comes from the path and is passed without checking; an empty result is
            // returned as an empty JSON array.
            List<FolderDto> subFolders = service.listSubFoldersFast(token, parentId);
            log.info("[SUB-FOLDERS] user={} parent={} → {} items", userId, parentId, subFolders.size());
            return ResponseEntity.ok(subFolders);
        } catch (Exception e) {
            log.error("[SUB-FOLDERS-ERROR] userId={} parent={} → {}", userId, parentId, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(Map.of("error", "Failed to fetch subfolders: " + e.getMessage()));
        }
    }
    /**
     * Each GET opens a long-lived text/event-stream connection.
     */
    @GetMapping(value = "/progress", produces = "text/event-stream")
    public Flux<ServerSentEvent<Map<String, Object>>> getProgress() {
        // Flux.create gives this subscriber its own FluxSink, and registerSink hands it to
        // ProgressService, which emits the events; this controller never writes to the stream
        // itself.
        return Flux.create(sink -> progressService.registerSink(sink));
    }



/**
 * The body's "type" field picks which operation is cancelled; the answer is always 200.
 */
@PostMapping("/cancel")
public ResponseEntity<Map<String, Object>> cancelOperation(Authentication auth, @RequestBody Map<String, String> body) {
    // A body without "type" defaults to cancelling the user's drive action.
    String type = body.getOrDefault("type", "drive-action");

    switch (type) {
        case "drive-action" -> {
            // This cancel is requested for the calling user's id.
            service.requestCancel(currentUser.userId(auth)); // Cancel the user's drive action
            log.warn("🛑 Drive action cancel requested");
        }
        case "drive-fetch" -> {
            // Called without any user id, unlike the drive-action branch.
            apiClient.requestCancel(); // Cancel refresh scan
            log.warn("🛑 Refresh scan cancel requested");
        }
        // An unrecognised type still falls through to the success reply below.
        default -> log.warn("⚠ Unknown cancel type={} → Doing nothing", type);
    }

    // success is true whenever the switch completes, including the unknown-type case, so it does
    // not confirm that anything was cancelled.
    Map<String, Object> response = new HashMap<>();
    response.put("success", true);
    response.put("cancelType", type);

    return ResponseEntity.ok(response);
}
}
