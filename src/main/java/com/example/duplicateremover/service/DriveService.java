/*
 * Mirrors a user's Google Drive listing into DriveFileEntity rows, derives cleanup views from
 * those rows and runs bulk delete, trash, move and restore calls against Drive. refreshCache pages
 * through the Drive API, builds folder paths and saves only new or changed rows; listFiles filters
 * the rows and records each shown file's subcategory per user in subcategoryMap. The *Streamed
 * bulk methods pick their targets from that map, so a listFiles call for the same subcategory must
 * come first. Bulk work runs on the shared EXECUTOR under per-call semaphores and stops between
 * steps once requestCancel has flagged the user.
 */
package com.example.duplicateremover.service;

import com.example.duplicateremover.activation2.LicenseService;
import com.example.duplicateremover.client.DriveApiClient;
import com.example.duplicateremover.dto.FileItemDto;
import com.example.duplicateremover.dto.FileQuery;
import com.example.duplicateremover.dto.FileSummaryDto;
import com.example.duplicateremover.dto.FilterDto;
import com.example.duplicateremover.dto.FilterResponse;
import com.example.duplicateremover.dto.FolderDto;
import com.example.duplicateremover.dto.PageResponse;
import com.example.duplicateremover.dto.StorageSummaryDto;
import com.example.duplicateremover.entity.DriveFileEntity;
import com.example.duplicateremover.entity.OperationLogEntity;
import com.example.duplicateremover.repository.DriveFileRepository;
import com.example.duplicateremover.repository.OperationLogRepository;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.reactive.function.client.WebClientResponseException;

@Service
@RequiredArgsConstructor
@Slf4j
public class DriveService {

    /**
     * Every Drive API call made in this class goes through this client: the about and quota call,
     * paged listings, hidden-file listing, export, download, delete, trash, move, restore,
     * permission lookups and folder listings.
     */
    private final DriveApiClient client;
    private final DriveFileRepository fileRepo;
    private final OperationLogRepository logRepo;
    private final ProgressService progressService;
    /**
     * Used only for the two bulk row deletions, deleteMissingFilesSafe during a refresh and
     * batchDeleteByIds after permanent deletes; every other file-row read and write goes straight
     * to fileRepo.
     */
    private final DriveDbService dbService;
    private final LicenseService licenseService;
    /**
     * authorizedClientService only reads the stored client (getRefreshToken), while
     * authorizedClientManager is what getAccessToken goes through, so that the manager's
     * configured providers get the chance to authorize again or renew the access token.
     */
    private final OAuth2AuthorizedClientService authorizedClientService;
    private final OAuth2AuthorizedClientManager authorizedClientManager;

    // users who asked to cancel their running bulk action
    private final Set<String> cancelRequested = ConcurrentHashMap.newKeySet();
    /**
     * One flag for the whole service, not one per user: refreshCache sets it for any user and the
     * hidden branch of listFiles clears it after a live fetch, so one user's refresh makes the
     * next hidden listing of any user bypass the cached hidden rows.
     */
    boolean needRefresh = false;
    // userId -> (fileId -> subcategory of the user's last listing) (thread-safe)
    private final Map<String, Map<String, String>> subcategoryMap = new ConcurrentHashMap<>();

    // Centralized constants
    private static final int MAX_CONCURRENT_OPS = 32;   // Drive API concurrency
    /**
     * Used two ways: the subcategory-based *Streamed methods (except restore) process files in
     * chunks of this size and join each chunk before the next, while bulkRestoreStreamed and the
     * list-based methods only sleep API_PAUSE_MS after every 250 submitted tasks.
     */
    private static final int BATCH_SIZE = 250;          // files per batch
    /**
     * Slice size for DB writes after Drive calls and for runBackgroundEmptyCheck's updates; 450
     * queued ids become three calls of 200, 200 and 50.
     */
    private static final int BATCH_DB_FLUSH = 200;      // DB flush chunk size
    /**
     * Sleep taken at each chunk boundary, or after every BATCH_SIZE submissions; in a *Streamed
     * run that is not cancelled it is also taken after the last chunk.
     */
    private static final int API_PAUSE_MS = 300;        // pause between batches
    /**
     * Counts total attempts, not extra retries: withRetry calls the supplier at most twice and
     * sleeps once between them, 2^1 * 150 = 300 ms.
     */
    private static final int MAX_RETRIES = 2;           // retry attempts
    /**
     * Shared by all users and by bulk, empty-check and hash-persist tasks. With a bounded queue,
     * ThreadPoolExecutor adds threads beyond the 32 core ones only once 10,000 tasks are already
     * waiting, up to 128 in all; when both limits are reached, CallerRunsPolicy runs the task on
     * the submitting thread, which slows that submit loop instead of rejecting work. Threads above
     * the core count end after 60 idle seconds.
     */
    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(
            MAX_CONCURRENT_OPS,               // core = concurrency
            128,                              // max = concurrency * 4 (for burst)
            60, TimeUnit.SECONDS,             // idle threads above core are released
            new LinkedBlockingQueue<>(10000), // queue up to 10k tasks
            new ThreadFactoryBuilder()
                    .setNameFormat("drive-worker-%d")
                    .build(),
            new ThreadPoolExecutor.CallerRunsPolicy() // run in caller when saturated
    );


    /**
     * Retry wrapper with exponential backoff
     */
    private <T> T withRetry(Supplier<T> supplier, String opName, String fileId) {
        // Each attempt returns the supplier's value as is, so a null or FALSE result ends the loop
        // at once without a retry; only a thrown exception, 429 or any other, leads to another
        // attempt. With MAX_RETRIES = 2 a failing call runs twice with one 300 ms sleep, then this
        // method yields null, which callers treat as failure through Boolean.TRUE.equals or ok !=
        // null && ok.
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try {
                return supplier.get();
            } catch (WebClientResponseException.TooManyRequests e) {
                // A 429 gets its own log line but the same backoff and attempt count as every
                // other exception.
                log.warn("[{}] ⚠️ 429 Rate limit for {} (attempt {}/{})",
                        opName, fileId, attempt, MAX_RETRIES);
            } catch (Exception e) {
                log.warn("[{}] ⚠️ Attempt {}/{} failed for {} -> {}",
                        opName, attempt, MAX_RETRIES, fileId, e.getMessage());
            }
            if (attempt < MAX_RETRIES) {
                try {
                    // Exponential delay: after attempt 1 the sleep is 2^1 * 150 = 300 ms, after
                    // attempt 2 it would be 600 ms if more attempts were allowed. Thread.sleep
                    // clears the interrupt status when it throws, and the catch ignores it, so an
                    // interrupted thread just moves on to its next attempt.
                    long backoff = (long) (Math.pow(2, attempt) * 150);
                    Thread.sleep(backoff);
                } catch (InterruptedException ignored) {
                }
            }
        }
        // Reached only when every attempt threw; the null return is the failure signal the callers
        // test for.
        log.error("[{}] ❌ All retries failed for {}", opName, fileId);
        return null;
    }

    // ------------------------------------------------------------------------
    // Cancellation Controls
    // ------------------------------------------------------------------------
    public void requestCancel(String userId) {
        // The flag stays set until resetCancel. The bulk methods read it at several points, before
        // a chunk or submission and before and after taking a semaphore permit, so a task already
        // inside a Drive call still completes that call.
        cancelRequested.add(userId);
        log.warn("🛑 Cancel requested by user {}", userId);
    }

    public void resetCancel(String userId) {
        // Each bulk method calls this first, so a cancel requested before an operation starts is
        // dropped and only a cancel that arrives during the run takes effect.
        cancelRequested.remove(userId);
    }

    public boolean isCancelRequested(String userId) {
        return cancelRequested.contains(userId);
    }

    // ------------------------------------------------------------------------
    // OAuth2 Helpers
    // ------------------------------------------------------------------------
    private OAuth2AuthenticationToken getAuthentication() {
        // Reads the authentication held by the current thread's SecurityContext; under Spring
        // Security's default thread-local strategy, calling these OAuth helpers from EXECUTOR or
        // pool threads would find no OAuth2 token and throw.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth instanceof OAuth2AuthenticationToken token) {
            return token;
        }
        throw new IllegalStateException("User is not authenticated via OAuth2");
    }

    private OAuth2AuthorizedClient getAuthorizedClient() {
        OAuth2AuthenticationToken authentication = getAuthentication();
        // Looks up the stored client by registration id and principal name; this path only reads
        // what is stored and never renews the access token, and a missing client throws rather
        // than returning null.
        OAuth2AuthorizedClient client = authorizedClientService.loadAuthorizedClient(
                authentication.getAuthorizedClientRegistrationId(),
                authentication.getName()
        );
        if (client == null) {
            throw new IllegalStateException("Authorized client not found for user: " + authentication.getName());
        }
        return client;
    }

    public String getAccessToken() {
        OAuth2AuthenticationToken authentication = getAuthentication();
        OAuth2AuthorizeRequest request = OAuth2AuthorizeRequest.withClientRegistrationId(
                        authentication.getAuthorizedClientRegistrationId())
                .principal(authentication)
                .build();

        // A null client or a missing access token ends in IllegalStateException, so callers never
        // receive a null token from this method.
        OAuth2AuthorizedClient client = authorizedClientManager.authorize(request);
        if (client != null && client.getAccessToken() != null) {
            return client.getAccessToken().getTokenValue(); // fresh token
        }
        throw new IllegalStateException("Access token missing or could not be refreshed");
    }

    public String getRefreshToken() {
        OAuth2AuthorizedClient client = getAuthorizedClient();
        // Returns a human-readable placeholder instead of null when no refresh token is stored, so
        // a caller cannot detect the missing case with a null check.
        if (client.getRefreshToken() == null) {
            return "No refresh token available";
        }
        return client.getRefreshToken().getTokenValue();
    }

    public Map<String, String> getUserInfo() {
        try {
            OAuth2AuthenticationToken authentication = getAuthentication();
            OAuth2User oauth2User = authentication.getPrincipal();

            // The String casts throw ClassCastException for a non-string attribute, and Map.of
            // below throws NullPointerException if an attribute is present with a null value,
            // because getOrDefault then returns null; both land in the catch, which returns the
            // Unknown pair.
            String name = (String) oauth2User.getAttributes().getOrDefault("name", "Unknown");
            String email = (String) oauth2User.getAttributes().getOrDefault("email", "Unknown");

            // Set email in LicenseService
            licenseService.setCurrentUserEmail(email);

            // licenseService has already received the email at this point, so even when Map.of
            // fails on a null name the license side keeps the email that was read.
            return Map.of("name", name, "email", email);

        } catch (Exception e) {
            log.error("[OAUTH] Failed to fetch user info", e);
            return Map.of("name", "Unknown", "email", "Unknown");
        }
    }

    /**
     * Lightweight in-memory cleanup on logout: clear in-memory caches and cancel flags.
     * Does NOT touch the database.
     */
    public void logout(String userId) {
        // Only in-memory state is cleared: the cancel flag and this user's subcategoryMap entry.
        // Cached DriveFileEntity rows remain, but any *Streamed bulk call after logout finds no
        // file ids and returns "No files found" until listFiles runs again.
        try {
            resetCancel(userId);      // reset the cancel flag
            try {
                subcategoryMap.remove(userId); // clear the user's in-memory subcategory map (safe even if empty)
            } catch (Exception e) {
                log.debug("[LOGOUT] subcategoryMap clear failed: {}", e.getMessage());
            }

            log.info("👋 [LOGOUT] Application memory cleared for user {}", userId);
        } catch (Exception e) {
            log.error("[LOGOUT] Exception during memory cleanup for user {} → {}", userId, e.getMessage(), e);
            // don't rethrow, logout flow should continue
        }
    }

    // ------------------------------------------------------------------------
// Get Storage Summary
// ------------------------------------------------------------------------
    public StorageSummaryDto getStorageSummary(String token, String userId, String userEmail, String sources) {
        // Example: "mydrive, sharedwithme,," becomes [mydrive, sharedwithme]; null or blank input
        // means mydrive only, so the list is never empty and the pool size computed below is at
        // least 1.
        List<String> sourceList = (sources != null && !sources.isBlank())
                ? Arrays.stream(sources.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList())
                : List.of("mydrive");

        // Every metric starts at zero and is only overwritten inside its own try, so a failing
        // step reports zero for that metric while the other metrics are still computed.
        long totalBytes = 0L;
        long usedBytes = 0L;
        long duplicateFilesSizeBytes = 0L;
        double duplicateFilesStorage = 0;
        long hiddenFilesCount = 0L;
        long emptyFoldersCount = 0L;
        long notOwnedFilesCount = 0L;

        // Synchronized because several pool threads append their source's rows to it at the same
        // time.
        List<DriveFileEntity> allFiles = Collections.synchronizedList(new ArrayList<>());

        // 1. Fetch Drive about info
        try {
            Map<String, Object> about = client.getAbout(token);
            Map<String, Object> quota = about != null ? (Map<String, Object>) about.get("storageQuota") : null;
            // parseLongSafe turns a missing or non-numeric quota value into 0 instead of throwing.
            long limit = quota != null ? parseLongSafe(quota.get("limit")) : 0L;
            long usageTotal = quota != null ? parseLongSafe(quota.get("usage")) : 0L;

            // A limit of 0, whether missing, unparsable or from an absent storageQuota, becomes 15
            // GiB = 15 * 1024^3 = 16,106,127,360 bytes, which rounds to total = 15 below.
            if (limit == 0L) limit = 15L * 1024 * 1024 * 1024; // fallback when no limit is reported
            totalBytes = limit;
            usedBytes = usageTotal;
        } catch (Exception e) {
            log.error("Error fetching Drive about info for userId={} : {}", userId, e.getMessage(), e);
        }

        // 2. Fetch files from DB in parallel
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(sourceList.size(), 4));
        // At most four sources are read at once, on a pool created for this call. Each task reads
        // the cached rows and only when the source has none runs a full refreshCache and reads
        // again, so the first summary for an uncached source can take as long as a full sync.
        List<Future<?>> futures = new ArrayList<>();
        for (String source : sourceList) {
            futures.add(pool.submit(() -> {
                try {
                    List<DriveFileEntity> files = fileRepo.findByUserIdAndSource(userId, source);
                    if (files == null || files.isEmpty()) {
                        try {
                            // Invoked on this from a pool thread, so it does not go through a
                            // Spring proxy; the source string passed here is a single source name,
                            // never a comma list.
                            refreshCache(token, userId, source, null, null);
                            files = fileRepo.findByUserIdAndSource(userId, source);
                        } catch (Exception e) {
                            log.error("Error refreshing cache for userId={} source={} : {}", userId, source, e.getMessage(), e);
                        }
                    }
                    if (files != null) allFiles.addAll(files);
                } catch (Exception e) {
                    log.error("Error fetching files from DB for userId={} source={} : {}", userId, source, e.getMessage(), e);
                }
            }));
        }
        // Wait for parallel fetch
        for (Future<?> f : futures) {
            try {
                // Each source gets up to 60 seconds; a timeout or a task failure is ignored and
                // the totals use whatever rows have been added by then.
                f.get(60, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        }
        // shutdown lets a still-running task continue; it does not interrupt it.
        pool.shutdown();

        // 3. Storage summary (Drive-reported)
        int total = (int) Math.round(totalBytes / 1_073_741_824.0);   // Total account storage
        double used = usedBytes / 1_073_741_824.0;                    // Used storage
        double free = Math.max(total - used, 0);

        // 4. Duplicate files (parallel)
        try {
            // A row counts when it is not a folder, not trashed and has a non-blank content hash;
            // every member of a hash group of two or more is summed, the copy a user would keep
            // included. Example: three 2 MiB files sharing a hash add 6,291,456 bytes; negative
            // sizes count as 0.
            duplicateFilesSizeBytes = allFiles.parallelStream()
                    .filter(this::isRegularFile)                      // exclude folders
                    .filter(f -> f != null && !Boolean.TRUE.equals(f.isTrashed()))
                    .filter(f -> f.getContentHash() != null && !f.getContentHash().isBlank())
                    .collect(Collectors.groupingByConcurrent(DriveFileEntity::getContentHash))
                    .values().parallelStream()
                    .filter(list -> list.size() > 1)                     // duplicates
                    .flatMap(Collection::stream)
                    .mapToLong(f -> Math.max(f.getSizeBytes(), 0L))
                    .sum();
            // Bytes to MiB: 6,291,456 / 1,048,576 = 6.0.
            duplicateFilesStorage =
                    duplicateFilesSizeBytes / (1024.0 * 1024);  // in MB
        } catch (Exception e) {
            log.error("Error calculating duplicate files: {}", e.getMessage());
        }

        // 5. Hidden files (DB)
        try {
            // Counts rows of the separate "hidden" source, which only the hidden branch of
            // listFiles writes, so this stays zero until that branch has run for the user;
            // allFiles is not consulted here.
            hiddenFilesCount = fileRepo.findByUserIdAndSource(userId, "hidden").stream()
                    .filter(this::isRegularFile)                      // only real files
                    .filter(f -> !Boolean.TRUE.equals(f.isTrashed())) // exclude trashed
                    .count();

            log.info("[HIDDEN_SUMMARY][DB ✅] userEmail={} → hiddenCount={}", userEmail, hiddenFilesCount);

        } catch (Exception e) {
            log.error("[HIDDEN_SUMMARY][DB ❌] Error calculating hidden files → {}", e.getMessage(), e);
        }
        // 6. Empty folders
        try {
            // A folder counts as empty when no row in allFiles names it as parent. Only the
            // requested sources are loaded and trashed rows are not excluded, so a folder whose
            // only children are trashed still counts as non-empty.
            Set<String> parentIds = allFiles.parallelStream()
                    .map(DriveFileEntity::getParentId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());

            emptyFoldersCount = allFiles.parallelStream()
                    .filter(f -> "application/vnd.google-apps.folder".equals(f.getMimeType()))
                    .filter(f -> !parentIds.contains(f.getFileId()))
                    .count();
        } catch (Exception e) {
            log.error("Error calculating empty folders: {}", e.getMessage());
        }

        // 7. Not-owned files (files only)
        try {
            // Case-insensitive comparison with userEmail; rows with no owner email are not counted
            // as not-owned.
            notOwnedFilesCount = allFiles.parallelStream()
                    .filter(this::isRegularFile)                           // file only
                    .filter(f -> f.getOwnerEmail() != null &&
                            !f.getOwnerEmail().equalsIgnoreCase(userEmail)) // not owned
                    .count();
        } catch (Exception e) {
            log.error("Error calculating not-owned files: {}", e.getMessage());
        }

        // Build summary
        return StorageSummaryDto.builder()
                .total(total)
                .used(used)
                .free(free)
                .duplicateFilesStorage(duplicateFilesStorage)
                .hiddenFilesCount(hiddenFilesCount)
                .notOwnedFilesCount(notOwnedFilesCount)
                .emptyFoldersCount(emptyFoldersCount)
                .build();
    }

    /**
     * Generate map of fileId -> full drive folder path
     */
    public Map<String, String> generateDrivePaths(List<Map<String, Object>> allFiles, String source, String token) {
        // Build fast lookup map
        Map<String, Map<String, Object>> idMap = new HashMap<>();
        // Indexes the raw Drive maps by id so parent lookups while building paths are constant
        // time; maps without an id are left out, and a repeated id keeps the last map seen.
        for (Map<String, Object> file : allFiles) {
            String id = (String) file.get("id");
            if (id != null) idMap.put(id, file);
        }

        // Cache computed paths
        Map<String, String> pathCache = new HashMap<>();

        // Get dynamic root label
        String rootLabel = detectRootLabel(source, token);

        // The root label is resolved once before this loop and may cost one or two Drive API calls
        // when source is a shared-drive or folder id. buildPath memoizes into pathCache, so each
        // folder's path is built once however many files sit inside it.
        for (Map<String, Object> file : allFiles) {
            try {
                buildPath(file, idMap, pathCache, rootLabel);
            } catch (Exception ex) {
                String fileId = (String) file.get("id");
                // On any Exception while building, such as a parents value that is not a list, the
                // file falls back to the bare root label. The returned map is pathCache itself, so
                // ancestors resolved along the way have entries too.
                pathCache.put(fileId, rootLabel);
                log.warn("[PATH] Fallback path used for fileId={} name={}", fileId, file.get("name"));
            }
        }

        return pathCache;
    }

    /**
     * Detects root label dynamically (My Drive, Shared with me, or Shared Drive Name)
     */
    private String detectRootLabel(String source, String token) {
        // Source names match case-insensitively; anything that is not one of the four known
        // aliases is treated as an id, first of a shared drive and then of a folder.
        if (source == null || source.isBlank()) return "My Drive";
        switch (source.toLowerCase()) {
            case "mydrive", "personal" -> {
                return "My Drive";
            }
            case "sharedwithme", "shared_with_me" -> {
                return "Shared with me";
            }
            default -> {
                // If source is a Shared Drive ID, try to fetch its name
                try {
                    // The literal names "Shared Drive" and "Unnamed Folder" are rejected just like
                    // blank results, so the lookup falls through to the folder attempt and finally
                    // to the My Drive label.
                    String sharedDriveName = client.fetchSharedDriveNameById(source, token);
                    if (sharedDriveName != null && !sharedDriveName.isBlank()
                            && !sharedDriveName.equals("Shared Drive")) {
                        log.info("[PATH] ✅ Detected shared drive → {}", sharedDriveName);
                        return sharedDriveName;
                    }
                    // Fallback: maybe it's a folder, not shared drive
                    String folderName = client.fetchFolderNameById(source, token);
                    if (folderName != null && !folderName.equals("Unnamed Folder")) {
                        log.info("[PATH] ✅ Detected folder root → {}", folderName);
                        return folderName;
                    }
                } catch (Exception e) {
                    // A lookup exception also ends at the My Drive label rather than failing the
                    // whole path build.
                    log.warn("[PATH] Failed to detect root label for source={} → {}", source, e.getMessage());
                }
                // Safe fallback
                return "My Drive";
            }
        }
    }

    private String buildPath(Map<String, Object> file,
                             Map<String, Map<String, Object>> idMap,
                             Map<String, String> pathCache,
                             String rootLabel) {

        // Returns the path of the folder that holds the file, not including the file's own name.
        // Example: A has parents [root], B has [A], file X has [B]; A maps to "My Drive", B to "My
        // Drive > A", and X to "My Drive > A > B".
        if (file == null) return rootLabel;

        String fileId = (String) file.get("id");
        if (fileId == null) return rootLabel;

        // Already computed path
        if (pathCache.containsKey(fileId)) {
            // The cache check ends recursion early for ancestors already resolved by an earlier
            // file of the same call.
            return pathCache.get(fileId);
        }

        String path;

        @SuppressWarnings("unchecked")
        List<String> parents = (List<String>) file.get("parents");

        // No parent -> root
        if (parents == null || parents.isEmpty() || "root".equals(parents.get(0))) {
            path = rootLabel;
        } else {
            // Only the first parent is followed, so a file listed under several parents gets the
            // path of the first one.
            String parentId = parents.get(0);
            Map<String, Object> parentFile = idMap.get(parentId);

            if (parentFile == null) {
                // A parent absent from this listing, such as one outside the fetched source, makes
                // the file look root-level instead of raising an error.
                path = rootLabel; // parent missing -> fallback root
            } else {
                // Recursion depth equals the folder depth of the file.
                String parentPath = buildPath(parentFile, idMap, pathCache, rootLabel); // recursive
                path = parentPath + " > " + parentFile.get("name");
            }
        }

        // Stored for fallback paths too, so the file is never rebuilt later in the same call.
        pathCache.put(fileId, path);
        return path;
    }

    // ------------------------------------------------------------------------
// Account Refresh (Sync Drive -> DB with Incremental Update)
// ------------------------------------------------------------------------
    @Transactional
    public void refreshCache(String token, String userId, String sources, String driveId, String folderId) {
        // Same source parsing as getStorageSummary; each resulting source is synced independently
        // and all of them run at the same time.
        List<String> sourceList = (sources != null && !sources.isBlank())
                ? Arrays.stream(sources.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList())
                : List.of("mydrive");

        // Set before any source is synced and not tied to the user, so the next hidden listing of
        // any user fetches from Drive instead of reading the cached hidden rows.
        needRefresh = true;

        // One thread per source, created for this call and shut down after every task joins.
        // Spring binds the caller's @Transactional boundary to the calling thread, so repository
        // calls made on these threads and on the parallel stream below run outside that
        // transaction.
        ExecutorService sourceExecutor = Executors.newFixedThreadPool(sourceList.size());

        List<CompletableFuture<Void>> tasks = sourceList.stream()
                .map(source -> CompletableFuture.runAsync(() -> {

                    // Fallback stamped on each entity when the root id lookup throws or returns
                    // null or blank.
                    String rootFolderId = "root";
                    List<Map<String, Object>> allFiles = new ArrayList<>();
                    try {
                        /* =========================================================
                         * 1. Fetch Root Folder ID
                         * ========================================================= */
                        try {
                            // The lookup does not depend on source, so each source task asks Drive
                            // for the same root id.
                            rootFolderId = Optional.ofNullable(client.getRootFolderId(token))
                                    .filter(id -> !id.isBlank())
                                    .orElse("root");

                            log.info("[CACHE] Root folder ID for user {} (source={}) = {}", userId, source, rootFolderId);
                        } catch (Exception e) {
                            log.warn("[CACHE] Failed to fetch root folder ID for {} source={}: {}", userId, source, e.getMessage());
                        }

                        /* =========================================================
                         * 2. Fetch Files from Drive API
                         * ========================================================= */
                        try {
                            // driveId and folderId reach fetchAllFilesFromDrive but are only
                            // logged there; the listing is chosen by source alone.
                            allFiles = fetchAllFilesFromDrive(token, source, driveId, folderId);

                            if (allFiles == null) {
                                allFiles = new ArrayList<>();
                            }

                            log.info("[CACHE] Total files fetched from Drive for user {} (source={}, driveId={}, folderId={}) = {}",
                                    userId, source, driveId, folderId, allFiles.size());

                        } catch (Exception e) {
                            log.error("[CACHE] Failed to fetch files from Drive for user {} source={}: {}", userId, source, e.getMessage(), e);
                            // Returning here matters: continuing after a failed fetch with an
                            // empty list would leave fetchedFileIds empty, and step 6 would then
                            // remove every cached row of this source.
                            return; // the cached files of this source stay as they are
                        }

                        /* =========================================================
                         * 3. Load Existing DB Files
                         * ========================================================= */
                        Map<String, DriveFileEntity> existingFiles =
                                fileRepo.findByUserIdAndSource(userId, source).stream()
                                        .collect(Collectors.toConcurrentMap(DriveFileEntity::getFileId, f -> f, (a, b) -> a));

                        // A live key view of existingFiles; a repeated fileId among the DB rows
                        // keeps the first row through the (a, b) -> a merge, and the concurrent
                        // map can be read from the parallel stream below.
                        Set<String> existingIds = existingFiles.keySet();
                        // Concurrent because the parallel stream adds ids from several threads.
                        Set<String> fetchedFileIds = ConcurrentHashMap.newKeySet();

                        /* =========================================================
                         * 4. Generate File Paths
                         * ========================================================= */
                        Map<String, String> filePaths = generateDrivePaths(allFiles, source, token);

                        /* =========================================================
                         * 5. Sync Files to DB
                         * ========================================================= */
                        String finalRootFolderId = rootFolderId;

                        // Runs on the calling thread and the common fork-join pool. Each file is
                        // mapped, given root id, path and hash, recorded as seen, and saved only
                        // when new or changed; a failure for one file is logged at debug level and
                        // skips only that file.
                        allFiles.parallelStream().forEach(f -> {
                            if (f == null) return;

                            try {
                                DriveFileEntity newEntity = DriveMapper.toEntity(f, userId, source);

                                // A null from the mapper skips the file without recording its id
                                // as seen, so a cached row for that file would be treated as
                                // missing in step 6.
                                if (newEntity == null) return;

                                // Enrich entity
                                newEntity.setDriveRootId(finalRootFolderId);
                                newEntity.setPath(filePaths.get(newEntity.getFileId()));

                                // Hash logic
                                newEntity.setContentHash(isGoogleDoc(newEntity.getMimeType()) ? null : newEntity.getMd5Checksum());

                                // Marked as seen before the update decision, so step 6 keeps
                                // unchanged files as well as changed ones. The hash set just above
                                // is md5Checksum for ordinary files and null for Google documents,
                                // which only get a hash later from processFile.
                                fetchedFileIds.add(newEntity.getFileId());

                                DriveFileEntity existing = existingFiles.get(newEntity.getFileId());
                                boolean shouldUpdate = false;

                                if (existing == null) {
                                    shouldUpdate = true;
                                } else {
                                    // Compare both modified times as LocalDateTime
                                    LocalDateTime dbTime = existing.getModifiedTime().toLocalDateTime();
                                    // If getModifiedTime() itself returns null on either entity
                                    // the call throws, the catch below skips the save, and the id
                                    // stays in fetchedFileIds so the cached row is kept.
                                    LocalDateTime driveTime = newEntity.getModifiedTime().toLocalDateTime();

                                    // A row is rewritten when Drive reports a later modified time
                                    // (DB 10:00 and Drive 10:05 saves, equal times do not) or,
                                    // failing that, when the content hash differs; an unchanged
                                    // time and hash leaves the row alone.
                                    if (driveTime != null && (dbTime == null || driveTime.isAfter(dbTime))) {
                                        shouldUpdate = true;
                                    } else if (!Objects.equals(existing.getContentHash(), newEntity.getContentHash())) {
                                        shouldUpdate = true;
                                    }
                                }

                                if (shouldUpdate) {
                                    // save writes the freshly mapped entity, replacing the cached
                                    // row that has the same file id.
                                    fileRepo.save(newEntity);
                                }

                            } catch (Exception ex) {
                                log.debug("[CACHE] Mapping/save failed for source={} → {}", source, ex.getMessage());
                            }
                        });


                        /* =========================================================
                         * 6. Delete Missing Files Safely
                         * ========================================================= */
                        try {
                            // Ids cached before this run but absent from this fetch are the rows
                            // to remove; ids whose mapping failed or returned null count as absent
                            // too.
                            Set<String> toDelete = existingIds.stream()
                                    .filter(oldId -> !fetchedFileIds.contains(oldId))
                                    .collect(Collectors.toSet());

                            if (!toDelete.isEmpty()) {
                                log.info("[CACHE] {} files missing from Drive → deleting from DB (user={}, source={})",
                                        toDelete.size(), userId, source);

                                // Deletion is delegated to dbService; a failure is logged and
                                // leaves those rows in place until a later refresh.
                                dbService.deleteMissingFilesSafe(userId, source, toDelete);
                            }
                        } catch (Exception delEx) {
                            log.error("[CACHE] Failed to delete missing files for user={} source={}: {}",
                                    userId, source, delEx.getMessage());
                        }

                        /* =========================================================
                         * 7. Folder Count
                         * ========================================================= */
                        try {
                            // Reads the rows again only to log how many folders this source now
                            // holds.
                            long folderCount = fileRepo.findByUserIdAndSource(userId, source).stream()
                                    .filter(f -> "application/vnd.google-apps.folder".equals(f.getMimeType()))
                                    .count();

                            log.info("[CACHE] Folder count for user {} (source={}) = {}", userId, source, folderCount);

                        } catch (Exception e) {
                            log.warn("[CACHE] Folder count failed for user={} source={}: {}", userId, source, e.getMessage());
                        }

                        /* =========================================================
                         * 8. Operation Log
                         * ========================================================= */
                        try {
                            // The detail records how many files were fetched from Drive, not how
                            // many rows were actually saved.
                            logRepo.save(OperationLogEntity.builder()
                                    .userId(userId)
                                    .action("REFRESH")
                                    .details("Synced " + allFiles.size() + " files from source=" + source)
                                    .createdAt(LocalDateTime.now())
                                    .build());
                        } catch (Exception e) {
                            log.warn("[CACHE] Failed to save operation log for user={} source={}: {}",
                                    userId, source, e.getMessage());
                        }

                    } catch (Exception e) {
                        log.error("[CACHE] Unexpected error during refreshCache for user={} source={}: {}",
                                userId, source, e.getMessage());
                    }

                }, sourceExecutor))
                .toList();

        // Blocks the caller until every source task finishes; each task catches its own
        // exceptions, so join does not throw because of one failed source.
        CompletableFuture.allOf(tasks.toArray(new CompletableFuture[0])).join();
        sourceExecutor.shutdown();

        log.info("[CACHE] ✅ All sources refreshed for user={} → sources={}", userId, sourceList);
    }

    /**
     * Pages through client.listFiles 200 at a time for the one source. Example: 450 files give
     * pages of 200, 200 and 50, three calls, ending when nextPageToken is absent or blank.
     */
    private List<Map<String, Object>> fetchAllFilesFromDrive(String token, String source, String driveId, String folderId) {
        log.info("[FETCH-ALL] source={}, driveId={}, folderId={}", source, driveId, folderId);


        List<Map<String, Object>> all = new ArrayList<>();
        String pageToken = null;

        try {
            do {
                Map<String, Object> res = client.listFiles(token, pageToken, 200, Collections.singletonList(source));

                if (res == null) {
                    // A null page ends the loop, and the pages gathered so far are returned as the
                    // whole listing.
                    log.warn("[DRIVE] listFiles returned null, skipping pageToken={}", pageToken);
                    break;
                }

                // A missing files key counts as an empty page, and an empty page still follows its
                // nextPageToken to the next page.
                List<Map<String, Object>> files = (List<Map<String, Object>>) res.getOrDefault("files", List.of());
                log.info("[FETCH-ALL] pageToken={} → filesFetched={}", pageToken, files.size());

                if (files.isEmpty()) {
                    log.debug("[DRIVE] No files returned for pageToken={}", pageToken);
                }

                all.addAll(files);
                pageToken = (String) res.get("nextPageToken");

            } while (pageToken != null && !pageToken.isBlank());

        } catch (Exception e) {
            log.error("[DRIVE] Error while fetching files: {}", e.getMessage(), e);
            // Wraps any failure so refreshCache's catch sees it and skips syncing that source.
            throw new RuntimeException("Failed to fetch files from Drive", e);
        }

        log.info("[DRIVE] Total files fetched={}, source={}, driveId={}, folderId={}",
                all.size(), source, driveId, folderId);
        return all;
    }

    // Helper: true for exportable Google Workspace documents
    private boolean isGoogleDoc(String mimeType) {
        // True for every Google Workspace mime type except folders, shortcuts and forms, so types
        // such as documents and spreadsheets get exported for hashing; every non-Google mime type
        // returns false and relies on md5Checksum or a download instead.
        if (mimeType == null) return false;

        // Google Workspace types share this prefix
        if (!mimeType.startsWith("application/vnd.google-apps.")) return false;

        // Non-exportable Google Workspace types
        Set<String> nonExportable = Set.of(
                "application/vnd.google-apps.folder",      // folders
                "application/vnd.google-apps.shortcut",    // shortcuts
                "application/vnd.google-apps.form"         // forms
        );

        if (nonExportable.contains(mimeType)) return false;

        // Supported Google Workspace docs
        return true;
    }


    /**
     * Asynchronously compute content hashes for a list of files, then persist them.
     */
    public CompletableFuture<Void> computeAndPersistHashesAsync(String token, List<DriveFileEntity> files) {
        // Files that already carry a hash are not resubmitted. Hashing sets the hash on the given
        // entities in place, so after join the caller's list already carries new hashes even if
        // the batch save fails.
        if (files == null || files.isEmpty()) {
            log.info("[HASH] No files provided for hash computation.");
            return CompletableFuture.completedFuture(null);
        }

        // Limit thread pool size
        int threads = Math.min(files.size(), 16);
        // At most 16 hashing threads per call, in a pool created here and shut down by the waiting
        // task below; a list of 3 files gets 3 threads.
        ExecutorService executor = Executors.newFixedThreadPool(threads);

        // Thread-safe list for successful hash results
        List<DriveFileEntity> successfulFiles = Collections.synchronizedList(new ArrayList<>());

        // Submit all hashing tasks
        for (DriveFileEntity f : files) {
            // Skip already-computed hashes
            if (f.getContentHash() != null && !f.getContentHash().isBlank()) continue;

            executor.submit(() -> {
                try {
                    // processFile returns null for any file it cannot hash, which keeps that file
                    // out of successfulFiles and leaves its hash null.
                    String hash = processFile(token, f);
                    if (hash != null) {
                        f.setContentHash(hash);
                        successfulFiles.add(f);
                        log.debug("[HASH] Computed hash for file={} id={}", f.getName(), f.getFileId());
                    }
                } catch (Exception e) {
                    log.warn("[HASH] Failed processing file={} id={} -> {}", f.getName(), f.getFileId(), e.getMessage());
                }
            });
        }

        // Wait for the hashing tasks on a separate thread, then persist successes
        return CompletableFuture.runAsync(() -> {
            try {
                // shutdown lets submitted tasks finish. The wait runs on EXECUTOR, so this method
                // returns at once; after 30 minutes the successes gathered so far are saved while
                // unfinished tasks keep running.
                executor.shutdown();
                if (!executor.awaitTermination(30, TimeUnit.MINUTES)) {
                    log.error("[HASH] Executor timeout - not all tasks completed in 30 min.");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.error("[HASH] Hash computation interrupted: {}", e.getMessage());
            }

            // Batch save successful files
            if (!successfulFiles.isEmpty()) {
                try {
                    // Called on this, so saveHashesInBatch's @Transactional is not applied through
                    // a proxy; a save failure is logged here and the returned future still
                    // completes normally.
                    saveHashesInBatch(successfulFiles);
                } catch (Exception e) {
                    log.error("[HASH] Failed to batch save hashes: {}", e.getMessage(), e);
                }
            } else {
                log.info("[HASH] No successful hashes to save.");
            }
        }, EXECUTOR);
    }

    /**
     * Batch save all successfully hashed files.
     */
    @Transactional
    protected void saveHashesInBatch(List<DriveFileEntity> files) {
        try {
            // One saveAll for the whole list; a failure is rethrown wrapped so the caller's catch
            // logs it.
            fileRepo.saveAll(files);
            log.info("[HASH] Batch saved {} files", files.size());
        } catch (Exception e) {
            log.error("[HASH] Error saving batch: {}", e.getMessage(), e);
            throw new RuntimeException("Failed to save file hashes", e);
        }
    }

    /**
     * Returns a content hash ("md5:size") based on file type.
     * Skips invalid/unreadable files safely.
     */
    private String processFile(String token, DriveFileEntity f) {
        // Order of attempts: an existing hash; then md5Checksum plus size for non-Google files, so
        // md5 M on a 2048-byte file gives "M:2048"; then for Google documents an export hashed by
        // computePartialMd5WithSize; otherwise a download hashed the same way. Any failure yields
        // null.
        try {
            // Reuse an existing hash
            if (f.getContentHash() != null && !f.getContentHash().isBlank()) {
                return f.getContentHash();
            }
            String mime = f.getMimeType();
            String md5 = f.getMd5Checksum();
            if (md5 != null && !md5.isBlank() && !isGoogleDoc(mime)) {
                return md5 + ":" + f.getSizeBytes();
            }

            // Handle Google Workspace files separately
            if (isGoogleDoc(mime)) {
                // The export format is chosen by the client from the Google mime type.
                String exportMime = client.getExportMimeType(mime);

                try {
                    // Try exporting Google Docs file
                    try (InputStream is = client.exportFileStream(token, f.getFileId(), exportMime)) {
                        if (is == null) return null;
                        // The suffix uses the stored sizeBytes, not the exported length, so two
                        // exports match only when their first 5 MiB and stored size agree.
                        return computePartialMd5WithSize(is, f.getSizeBytes());
                    }
                } catch (GoogleJsonResponseException e) {
                    // A 403 or 404 skips the file; any other Drive error retries the export once
                    // as PDF, and a failure of that retry falls through to the outer catches.
                    if (e.getStatusCode() == 403 || e.getStatusCode() == 404) {
                        log.warn("[HASH] {} error on export file={} id={} -> skipping", e.getStatusCode(), f.getName(), f.getFileId());
                        return null;
                    } else {
                        // Other errors: retry exporting as PDF
                        log.warn("[HASH] Export failed for file={} id={} type={} -> retrying with PDF",
                                f.getName(), f.getFileId(), exportMime);
                        try (InputStream is2 = client.exportFileStream(token, f.getFileId(), "application/pdf")) {
                            if (is2 == null) return null;
                            return computePartialMd5WithSize(is2, f.getSizeBytes());
                        }
                    }
                }
            }

            // Handle normal binary files (PDF, ZIP, MP4, etc)
            try (InputStream is = client.downloadFileStream(token, f.getFileId())) {
                // Reached for non-Google files that have no md5Checksum: the binary is downloaded
                // and only its first 5 MiB are read.
                if (is != null) {
                    return computePartialMd5WithSize(is, f.getSizeBytes());
                } else {
                    log.warn("[HASH] Null InputStream for file={} id={}", f.getName(), f.getFileId());
                }
            }

            return null;

        } catch (GoogleJsonResponseException e) {
            // 403 and 404 are logged as warnings, other Drive errors with the stack trace; every
            // branch of these catches ends in the null return.
            if (e.getStatusCode() == 403) {
                log.warn("[HASH] 403 FORBIDDEN file={} id={} -> skipping", f.getName(), f.getFileId());
            } else if (e.getStatusCode() == 404) {
                log.warn("[HASH] 404 NOT FOUND file={} id={} -> skipping", f.getName(), f.getFileId());
            } else {
                log.error("[HASH] Google API error file={} id={} status={} message={}",
                        f.getName(), f.getFileId(), e.getStatusCode(), e.getMessage(), e);
            }
        } catch (IOException io) {
            log.error("[HASH] I/O error file={} id={} -> {}", f.getName(), f.getFileId(), io.getMessage(), io);
        } catch (Exception e) {
            log.error("[HASH] Unexpected error file={} id={} -> {}", f.getName(), f.getFileId(), e.getMessage(), e);
        }
        return null;
    }

    /**
     * Compute MD5 hash over the first 5 MB of the stream, suffixed with the full size.
     * Closes the stream when done.
     * Throws exceptions upward so processFile() can log and handle them.
     */
    private String computePartialMd5WithSize(InputStream is, long fullSize) throws IOException {
        // Reads 8 KiB chunks through DigestInputStream, which feeds each byte read into MD5, and
        // stops after 5 MiB = 5,242,880 bytes or at end of stream. Files that agree in their first
        // 5 MiB and in fullSize therefore produce the same string.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // Partial hashing: first 5MB only
            try (DigestInputStream dis = new DigestInputStream(is, md)) {
                byte[] buffer = new byte[8192];
                long readBytes = 0;
                long maxBytes = 5L * 1024 * 1024; // 5MB limit

                while (true) {
                    // The read length shrinks near the cap so the total never passes it: after 639
                    // full chunks, 5,234,688 bytes, the next read asks for the remaining 8,192,
                    // reaching 5,242,880 and breaking. The cast to int cannot overflow since the
                    // value is at most 8,192.
                    int n = dis.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - readBytes));
                    if (n == -1 || readBytes >= maxBytes) break;
                    readBytes += n;
                    if (readBytes >= maxBytes) break;
                }
            }

            // Lowercase hex of the 16-byte digest, then a colon and the full size, so a
            // 10,000,000-byte file ends in ":10000000".
            String hash = HexFormat.of().formatHex(md.digest());

            // Return hash along with file size
            return hash + ":" + fullSize;

        } catch (NoSuchAlgorithmException e) {
            log.error("[HASH] MD5 algorithm not found: {}", e.getMessage(), e);
            throw new RuntimeException("MD5 algorithm missing", e);
        } catch (IOException e) {
            log.error("[HASH] Error reading stream during hash computation: {}", e.getMessage(), e);
            throw e;
        }
    }

    // Friendly size formatter
    private String formatSize(long sizeBytes) {
        // Below 1 KiB the raw count is returned. Otherwise exp = floor(log base 1024 of size):
        // 1,572,864 bytes gives exp 2, unit "MB" and 1,572,864 / 1024^2 = 1.50, so "1.50 MB".
        // String.format uses the default locale, so the decimal mark can differ.
        if (sizeBytes < 1024) return sizeBytes + " B";
        int exp = (int) (Math.log(sizeBytes) / Math.log(1024));
        String pre = "KMGTPE".charAt(exp - 1) + "B";
        return String.format("%.2f %s", sizeBytes / Math.pow(1024, exp), pre);
    }

    // ------------------------------------------------------------------------
// List Files
// ------------------------------------------------------------------------
    @Transactional
    public PageResponse<FileItemDto> listFiles(String token, String userId, String userEmail, FileQuery q) {
        // A null query returns an empty first page without touching the cache or subcategoryMap.
        if (q == null) {
            log.warn("[LIST] Null FileQuery received → returning empty response");
            return PageResponse.<FileItemDto>builder()
                    .content(List.of())
                    .totalElements(0)
                    .totalPages(1)
                    .size(0)
                    .number(0)
                    .build();
        }

        // Cleared at the start of each listing so the map holds only the files shown by this call,
        // which the bulk *Streamed methods act on afterwards; if the listing fails later, the
        // user's map stays empty or partial.
        subcategoryMap.remove(userId);
        log.info("[LIST] 🔄 subcategoryMap cleared for new request");
        log.info("[LIST-FILES] userId={} → fetching files from DB/cache, source={}, driveId={}, folderId={}",
                userId, q.getSources(), q.getDriveId(), q.getFolderId());

        try {
            log.info("[LIST] userId={} userEmail={} forceRefresh={} cat={} sub={} type={} minSizeMb={} older={} page={} size={}",
                    userId, userEmail, q.isForceRefresh(), q.getCategoryId(), q.getSubcategoryId(),
                    q.getType(), q.getMinSizeMb(), q.getOlderThanYears(), q.getPage(), q.getSize());

            // Same source parsing as the other entry points; each source is synced if needed and
            // then read.
            List<String> sourceList = (q.getSources() != null && !q.getSources().isBlank())
                    ? Arrays.stream(q.getSources().split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList())
                    : List.of("mydrive");

            List<DriveFileEntity> base = new ArrayList<>();

            for (String source : sourceList) {
                try {
                    log.info("[LIST-FILES] userId={} → fetching files from DB/cache for source={}", userId, source);

                    // Refresh cache (with safety)
                    try {
                        // A source is synced when forced or when it has no cached rows; a failed
                        // sync is logged and the existing rows are still read below.
                        if (q.isForceRefresh() || fileRepo.findByUserIdAndSource(userId, source).isEmpty()) {
                            log.info("[LIST] refreshCache trigger: forceRefresh={} source={}", q.isForceRefresh(), source);
                            refreshCache(token, userId, source, q.getDriveId(), q.getFolderId());
                        }
                    } catch (Exception e) {
                        log.error("[LIST] refreshCache failed for userId={} source={} → {}", userId, source, e.getMessage(), e);
                    }

                    // Fetch files from DB
                    try {
                        // Rows from all sources are appended to base, which feeds the page totals
                        // as well as the filters.
                        List<DriveFileEntity> fetched = fileRepo.findByUserIdAndSource(userId, source);
                        log.info("[LIST-FILES] DB fetch → total files for source {} = {}", source, fetched.size());
                        base.addAll(fetched);
                    } catch (Exception e) {
                        log.error("[LIST] DB fetch error for userId={} source={} → {}", userId, source, e.getMessage(), e);
                    }

                } catch (Exception e) {
                    log.error("[LIST] Unexpected error for userId={} source={} → {}", userId, source, e.getMessage(), e);
                }
            }

            log.info("[LIST] base.size={}", base.size());

            // Prepare folder structure map
            Map<String, List<DriveFileEntity>> childrenByParent = base.stream()
                    .collect(Collectors.groupingBy(f -> nz(f.getParentId())));

            // filtered starts as a mutable copy of base; each branch below replaces it, and a
            // branch that throws keeps what it had, which is often the unfiltered rows.
            List<DriveFileEntity> filtered = new ArrayList<>(base);

            // ------------------ FILTERING LOGIC ------------------
            if ("type".equalsIgnoreCase(nz(q.getSubcategoryId())) && q.getType() != null) {
                // The "type" subcategory with a type value bypasses the switch and the category
                // filter: it keeps non-folder, non-trashed rows whose extension equals the type,
                // ignoring case.
                try {
                    filtered = filtered.stream()
                            .filter(this::isRegularFile)
                            .filter(f -> f != null && !Boolean.TRUE.equals(f.isTrashed()))
                            .filter(f -> q.getType().equalsIgnoreCase(nz(f.getExt())))
                            .collect(Collectors.toList());
                    log.info("[TYPE] requested type='{}' -> after={}", q.getType(), filtered.size());
                    storeSubcategoryMapping(q.getSubcategoryId(), filtered);
                } catch (Exception e) {
                    log.error("[TYPE] filtering error → {}", e.getMessage(), e);
                }
            } else {
                // The switch uses a lowercased copy, but mappings store the subcategory as
                // received; the bulk methods compare with equalsIgnoreCase, so case does not
                // matter there.
                if (q.getSubcategoryId() != null && !q.getSubcategoryId().isBlank()) {
                    String sub = q.getSubcategoryId().toLowerCase();
                    log.info("[SUB] applying subcategory='{}'", sub);
                    try {
                        switch (sub) {
                            /******************* large *******************/
                            case "large" -> {
                                // Default is 1 MiB; the test is strictly greater, so with minMb 5
                                // the bound is 5,242,880 and a file of exactly that size is left
                                // out.
                                long minMb = (q.getMinSizeMb() != null ? q.getMinSizeMb() : 1L);
                                long minBytes = minMb * 1024 * 1024;
                                filtered = filtered.stream()
                                        .filter(this::isRegularFile)
                                        .filter(f -> f != null && !Boolean.TRUE.equals(f.isTrashed()))
                                        .filter(f -> f.getSizeBytes() > minBytes)
                                        .collect(Collectors.toList());
                                log.info("[LARGE] minMb={} -> after={}", minMb, filtered.size());
                                storeSubcategoryMapping(q.getSubcategoryId(), filtered);
                            }
                            /******************* old *******************/
                            case "old" -> {
                                LocalDate now = LocalDate.now();
                                // Dates must be ISO yyyy-MM-dd. A malformed startDate or endDate
                                // throws here, outside the per-file try, so the outer catch logs
                                // it and filtered keeps the rows it had.
                                LocalDate start = q.getStartDate() != null ? LocalDate.parse(q.getStartDate()) : null;
                                LocalDate end = q.getEndDate() != null ? LocalDate.parse(q.getEndDate()) : null;
                                // Default threshold is one year back; isBefore is strict, so with
                                // yrs 2 a file dated exactly two years before today is excluded.
                                int yrs = q.getOlderThanYears() != null ? q.getOlderThanYears() : 1;
                                LocalDate threshold = now.minusYears(yrs);

                                filtered = filtered.stream()
                                        .filter(this::isRegularFile)
                                        .filter(f -> f != null && !Boolean.TRUE.equals(f.isTrashed()))
                                        .filter(f -> {
                                            try {
                                                // The range applies only when both ends are given
                                                // and includes both ends; a row date that is blank
                                                // or not ISO fails to parse and drops the file.
                                                LocalDate fileDate = LocalDate.parse(nz(f.getDate()));
                                                if (start != null && end != null) {
                                                    return !fileDate.isBefore(start) && !fileDate.isAfter(end);
                                                } else {
                                                    return fileDate.isBefore(threshold);
                                                }
                                            } catch (Exception e) {
                                                log.debug("[OLD] parse error for file {} → {}", f.getName(), e.getMessage());
                                                return false;
                                            }
                                        })
                                        .collect(Collectors.toList());

                                log.info("[OLD] olderThanYears={} threshold={} start={} end={} -> after={}",
                                        yrs, threshold, start, end, filtered.size());
                                storeSubcategoryMapping(q.getSubcategoryId(), filtered);
                            }

                            /******************* duplicates *******************/
                            case "duplicates" -> {
                                try {
                                    List<DriveFileEntity> filesOnly = filtered.stream()
                                            .filter(this::isRegularFile)
                                            .filter(f -> f != null && !Boolean.TRUE.equals(f.isTrashed()))
                                            .collect(Collectors.toList());

                                    log.info("[DUP] Total files considered for duplicates: {}", filesOnly.size());

                                    // Compute and persist hashes, and wait for them
                                    computeAndPersistHashesAsync(token, filesOnly).join();

                                    // The join above blocks this request until hashing and saving
                                    // finish, which can take up to the 30-minute wait, and hashes
                                    // are read from the same entities. Every member of each group
                                    // of two or more is returned, the copy to keep included,
                                    // because keep is chosen later by the bulk methods.
                                    Map<String, List<DriveFileEntity>> byHash = filesOnly.stream()
                                            .filter(f -> f.getContentHash() != null && !f.getContentHash().isBlank())
                                            .collect(Collectors.groupingBy(DriveFileEntity::getContentHash));

                                    List<DriveFileEntity> duplicates = new ArrayList<>();
                                    byHash.forEach((hash, list) -> {
                                        if (list.size() > 1) {
                                            log.info("[DUP] Duplicate hash: {} -> files={}", hash, list.stream().map(DriveFileEntity::getName).toList());
                                            duplicates.addAll(list);
                                        }
                                    });

                                    filtered = new ArrayList<>(duplicates);
                                    log.info("[DUP] Total global duplicates found={}", filtered.size());

                                    storeSubcategoryMapping(q.getSubcategoryId(), filtered);

                                } catch (Exception e) {
                                    log.error("[DUP] error computing duplicates → {}", e.getMessage(), e);
                                }
                            }

                            /******************* duplicates-in-folder *******************/
                            case "duplicates-in-folder" -> {
                                try {
                                    List<DriveFileEntity> filesOnly = filtered.stream()
                                            .filter(this::isRegularFile)
                                            .filter(f -> f != null && !Boolean.TRUE.equals(f.isTrashed()))
                                            .collect(Collectors.toList());

                                    log.info("[DUP-FOLDER] Total files considered: {}", filesOnly.size());

                                    // Compute and persist the hashes of every folder at once, and wait for them
                                    computeAndPersistHashesAsync(token, filesOnly).join();

                                    // Groups by parent first, with a missing parent becoming "",
                                    // then by hash inside each folder. Example: x and y in folder
                                    // A share a hash with z in folder B; x and y are listed, while
                                    // z, alone in B, is not.
                                    Map<String, List<DriveFileEntity>> folderGroups =
                                            filesOnly.stream().collect(Collectors.groupingBy(f -> nz(f.getParentId())));

                                    List<DriveFileEntity> duplicates = new ArrayList<>();
                                    for (Map.Entry<String, List<DriveFileEntity>> folderEntry : folderGroups.entrySet()) {
                                        String folderId = folderEntry.getKey();
                                        List<DriveFileEntity> folderFiles = folderEntry.getValue();

                                        log.debug("[DUP-FOLDER] Checking folderId={} with {} files", folderId, folderFiles.size());

                                        Map<String, List<DriveFileEntity>> byHash = folderFiles.stream()
                                                .filter(f -> f.getContentHash() != null && !f.getContentHash().isBlank())
                                                .collect(Collectors.groupingBy(DriveFileEntity::getContentHash));

                                        byHash.forEach((hash, list) -> {
                                            if (list.size() > 1) {
                                                log.info("[DUP-FOLDER] FolderId={} Duplicate hash={} -> files={}",
                                                        folderId, hash,
                                                        list.stream().map(DriveFileEntity::getName).toList());
                                                duplicates.addAll(list);
                                            }
                                        });
                                    }

                                    filtered = new ArrayList<>(duplicates);
                                    log.info("[DUP-FOLDER] Total duplicates found across folders={}", filtered.size());

                                    storeSubcategoryMapping(q.getSubcategoryId(), filtered);

                                } catch (Exception e) {
                                    log.error("[DUP-FOLDER] error → {}", e.getMessage(), e);
                                }
                            }

                            /******************* not-owned *******************/
                            case "not-owned" -> {
                                try {
                                    // Same owner rule as getStorageSummary: an owner email is
                                    // present and differs from userEmail, ignoring case.
                                    filtered = filtered.stream()
                                            .filter(this::isRegularFile)
                                            .filter(f -> f != null && !Boolean.TRUE.equals(f.isTrashed()))
                                            .filter(f -> f.getOwnerEmail() != null && !f.getOwnerEmail().equalsIgnoreCase(userEmail))
                                            .collect(Collectors.toList());
                                    log.info("[NOT-OWNED] userEmail={} -> after={}", userEmail, filtered.size());
                                    storeSubcategoryMapping(q.getSubcategoryId(), filtered);
                                } catch (Exception e) {
                                    log.error("[NOT-OWNED] filtering error → {}", e.getMessage(), e);
                                }
                            }

                            /******************* hidden *******************/
                            case "hidden" -> {
                                try {
                                    log.info("[HIDDEN] 🔍 Checking cached hidden files for user={}", userId);

                                    // Cached check from DB
                                    List<DriveFileEntity> dbHidden = fileRepo.findByUserIdAndSource(userId, "hidden");
                                    boolean dbHasData = dbHidden != null && !dbHidden.isEmpty();

                                    if (dbHasData && !needRefresh) {
                                        // Use DB cached data
                                        log.info("[HIDDEN] 📦 Using cached DB values ({} items)", dbHidden.size());
                                        filtered = dbHidden.stream()
                                                .filter(f -> !Boolean.TRUE.equals(f.isTrashed()))
                                                .toList();
                                        storeSubcategoryMapping(q.getSubcategoryId(), filtered);
                                        log.info("[HIDDEN] Final hidden files count={} (source=DB)", filtered.size());
                                        // In an arrow-form switch statement this break leaves the
                                        // switch, skipping the live fetch.
                                        break;
                                    }

                                    log.info("[HIDDEN] 🔁 Live detection triggered (dbHasData={}, needRefresh={})",
                                            dbHasData, needRefresh);

                                    // 1. Fetch hidden files from Drive API
                                    List<Map<String, Object>> hiddenItems = client.fetchHiddenFiles(token);
                                    log.info("[HIDDEN] total raw items fetched={}", hiddenItems.size());

                                    // 2. Map to DriveFileEntity
                                    List<DriveFileEntity> hiddenEntities = hiddenItems.stream().map(file -> {
                                        // Prefer sizeBytes for parity with other categories
                                        Object sizeObj = file.get("sizeBytes");
                                        // Size is read from sizeBytes, then from size; a Number is
                                        // used as is, a numeric string is parsed, and any other
                                        // value or an unparsable string leaves 0.
                                        if (sizeObj == null) sizeObj = file.get("size"); // fallback for API

                                        long sizeBytes = 0L;
                                        if (sizeObj instanceof Number n) sizeBytes = n.longValue();
                                        else if (sizeObj instanceof String s && !s.isBlank()) {
                                            try {
                                                sizeBytes = Long.parseLong(s);
                                            } catch (NumberFormatException ignore) {
                                                log.debug("[HIDDEN] size parse failed for file {} -> {}", file.get("name"), s);
                                            }
                                        }

                                        // Parse and clean up date
                                        String rawDate = (String) file.getOrDefault("date", "");
                                        // A non-string date value makes the cast above throw, and
                                        // this branch's catch then shows an empty list; a blank
                                        // date falls back to the text of modifiedTime.
                                        if (rawDate.isBlank() && file.get("modifiedTime") != null) {
                                            rawDate = file.get("modifiedTime").toString();
                                        }

                                        // Keeps the first ten characters, the yyyy-MM-dd part of
                                        // an ISO timestamp; shorter strings are kept whole.
                                        String cleanDate = "";
                                        if (rawDate != null && !rawDate.isBlank()) {
                                            try {
                                                // format "2025-10-14T10:22:30.123Z" -> "2025-10-14"
                                                cleanDate = rawDate.length() >= 10 ? rawDate.substring(0, 10) : rawDate;
                                            } catch (Exception ignored) {
                                                cleanDate = rawDate;
                                            }
                                        }

                                        // Rows are built here rather than by the mapper: category
                                        // and source are "hidden", the owner is the current user
                                        // and the subcategory is the requested one; the builder
                                        // sets no mime type, parent or hash.
                                        return DriveFileEntity.builder()
                                                .fileId((String) file.get("id"))
                                                .name((String) file.get("name"))
                                                .sizeBytes(sizeBytes)
                                                .ext((String) file.getOrDefault("ext", "unknown"))
                                                .date(cleanDate)
                                                .category("hidden")
                                                .source("hidden")
                                                .webViewLink((String) file.get("webViewLink"))
                                                .userId(userId)
                                                .ownerEmail(userEmail)
                                                .subcategory(q.getSubcategoryId())
                                                .build();
                                    }).toList();

                                    // 3. Update DB cache
                                    fileRepo.deleteByUserIdAndSource(userId, "hidden");
                                    // The old hidden rows are deleted first, so the table holds
                                    // exactly this fetch afterwards; if saveAll throws, the catch
                                    // below shows an empty list.
                                    fileRepo.saveAll(hiddenEntities);
                                    log.info("[HIDDEN] DB updated with {} hidden files", hiddenEntities.size());

                                    // 4. Assign to final list
                                    filtered = hiddenEntities;

                                    // 5. Reset refresh flag
                                    needRefresh = false;

                                    // 6. Store subcategory mapping
                                    storeSubcategoryMapping(q.getSubcategoryId(), filtered);

                                    log.info("[HIDDEN] Final hidden files count={} (source=API)", filtered.size());

                                } catch (Exception e) {
                                    log.error("[HIDDEN] error → {}", e.getMessage(), e);
                                    // Any failure in this branch shows an empty list, unlike most
                                    // branches, which keep the rows they had.
                                    filtered = List.of();
                                }
                            }
                            /******************* empty *******************/
                            case "empty" -> {
                                try {
                                    log.info("[EMPTY] ⚙️ Checking empty file cache for user={}", userId);

                                    // 1. Only files without a cached isEmpty flag need checking
                                    List<DriveFileEntity> needCheck = filtered.stream()
                                            .filter(this::isRegularFile)
                                            .filter(f -> f != null && !Boolean.TRUE.equals(f.isTrashed()))
                                            .filter(f -> f.getIsEmpty() == null) // only unchecked files
                                            .toList();

                                    // Only non-folder, non-trashed rows whose isEmpty flag is
                                    // still null are checked; with forceRefresh and nothing
                                    // unchecked, runBackgroundEmptyCheck returns at once for the
                                    // empty list.
                                    if (!q.isForceRefresh() && needCheck.isEmpty()) {
                                        log.info("[EMPTY] ✅ All files already checked — using cached DB values");
                                    } else {
                                        // runBackgroundEmptyCheck is synchronous despite its name:
                                        // it joins every API check and writes the flags before
                                        // returning to this branch.
                                        log.info("[EMPTY] Background check triggered: forceRefresh={} newFilesToCheck={}",
                                                q.isForceRefresh(), needCheck.size());

                                        // 2. Run the check (waits for completion)
                                        runBackgroundEmptyCheck(token, needCheck);
                                    }

                                    // 3. Keep files flagged as empty
                                    filtered = filtered.stream()
                                            .filter(f -> Boolean.TRUE.equals(f.getIsEmpty()))
                                            .filter(this::isRegularFile)
                                            .filter(f -> f != null && !Boolean.TRUE.equals(f.isTrashed()))
                                            .collect(Collectors.toList());

                                    log.info("[EMPTY] Final empty files count={} (from DB)", filtered.size());
                                    storeSubcategoryMapping(q.getSubcategoryId(), filtered);
                                } catch (Exception e) {
                                    log.error("[EMPTY] error → {}", e.getMessage(), e);
                                }
                            }

                            /******************* temporary *******************/
                            case "temporary" -> {
                                try {
                                    // Extensions compare exactly after lowercasing, so "TMP"
                                    // matches but "tmp1" does not; "~" and ".~lock" match only
                                    // when stored as the whole extension.
                                    List<String> tempExtensions = Arrays.asList("tmp", "temp", "ds_store", "~", ".~lock");
                                    filtered = filtered.stream()
                                            .filter(this::isRegularFile)
                                            .filter(f -> f != null && !Boolean.TRUE.equals(f.isTrashed()))
                                            .filter(f -> tempExtensions.contains(nz(f.getExt()).toLowerCase()))
                                            .collect(Collectors.toList());

                                    storeSubcategoryMapping(q.getSubcategoryId(), filtered);
                                } catch (Exception e) {
                                    log.error("[TEMPORARY] error → {}", e.getMessage(), e);
                                }
                            }
                            /******************* trash  *******************/
                            case "trash" -> {
                                try {
                                    log.info("[TRASH] ♻️ Filtering locally for trashed files for user={}", userEmail);
                                    // Keeps only trashed non-folder rows, using the trashed flag
                                    // from the last sync or from a bulk trash or restore.
                                    filtered = filtered.stream()
                                            .filter(this::isRegularFile)
                                            .filter(f -> f != null && Boolean.TRUE.equals(f.isTrashed()))
                                            .collect(Collectors.toList());
                                    log.info("[TRASH] ✅ filtered trashed files count={}", filtered.size());
                                    storeSubcategoryMapping(q.getSubcategoryId(), filtered);
                                } catch (Exception e) {
                                    log.error("[TRASH] ❌ Local trash filtering error → {}", e.getMessage(), e);
                                    filtered = List.of();
                                }
                            }

                            /******************* folders-by-category-empty *******************/
                            case "folders-by-category-empty" -> {
                                // This case has no try of its own, so an exception goes to the
                                // outer catch. A folder counts as empty when no row in the current
                                // list, trashed rows included, names it as parent.
                                log.info("[SUB] Detecting empty folders... total files={}",
                                        filtered.size());

                                // Step 1: Collect all folder IDs that have at least one file
                                Set<String> nonEmptyFolderIds = filtered.stream()
                                        .map(DriveFileEntity::getParentId)
                                        .filter(Objects::nonNull)
                                        .collect(Collectors.toSet());

                                log.info("[SUB] Non-empty folderIds count={} -> {}",
                                        nonEmptyFolderIds.size(), nonEmptyFolderIds);

                                // Step 2: Collect all folders in scope
                                List<DriveFileEntity> onlyFolders = filtered.stream()
                                        .filter(f -> "application/vnd.google-apps.folder".equals(f.getMimeType()))
                                        .collect(Collectors.toList());

                                log.info("[SUB] Total folders detected={}", onlyFolders.size());

                                // Step 3: Filter folders that don't appear as parentId of any file
                                filtered = onlyFolders.stream()
                                        .filter(f -> !nonEmptyFolderIds.contains(f.getFileId()))
                                        .collect(Collectors.toList());

                                log.info("[SUB] Empty folders found={} -> {}",
                                        filtered.size(),
                                        filtered.stream().map(DriveFileEntity::getName).toList());

                                storeSubcategoryMapping(q.getSubcategoryId(), filtered);
                            }

                            /******************* default detail match *******************/
                            default -> {
                                try {
                                    // Matches either the display name from FileUtils.toDisplayName
                                    // or the raw extension, ignoring case; folders are not
                                    // excluded in this branch.
                                    filtered = filtered.stream()
                                            .filter(f -> {
                                                String friendly = FileUtils.toDisplayName(f.getExt());
                                                return q.getSubcategoryId().equalsIgnoreCase(friendly)
                                                        || q.getSubcategoryId().equalsIgnoreCase(f.getExt());
                                            })
                                            .collect(Collectors.toList());

                                    log.info("[DETAIL] sub='{}' friendly/ext match -> after={}", q.getSubcategoryId(), filtered.size());
                                    storeSubcategoryMapping(q.getSubcategoryId(), filtered);
                                } catch (Exception e) {
                                    log.error("[DETAIL] error → {}", e.getMessage(), e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.error("[SUBCATEGORY] unexpected error → {}", e.getMessage(), e);
                    }
                }

                // Category-only filter
                if (q.getCategoryId() != null && !q.getCategoryId().isBlank()
                        && (q.getSubcategoryId() == null || q.getSubcategoryId().isBlank())) {
                    // Applied only when no subcategory is given; the category match ignores case
                    // and keeps non-trashed, non-folder rows.
                    try {
                        filtered = filtered.stream()
                                .filter(f -> q.getCategoryId().equalsIgnoreCase(nz(f.getCategory())))
                                .filter(this::isRegularFile)
                                .filter(f -> f != null && !Boolean.TRUE.equals(f.isTrashed()))
                                .collect(Collectors.toList());
                        log.info("[CAT-ONLY] cat='{}' -> after={}", q.getCategoryId(), filtered.size());
                    } catch (Exception e) {
                        log.error("[CAT-ONLY] error → {}", e.getMessage(), e);
                    }
                }


            }

            // Map to DTOs
            List<FileItemDto> dtos = filtered.stream()
                    .map(e -> FileItemDto.builder()
                            .id(e.getFileId())
                            .name(e.getName())
                            .size(FileUtils.formatSize(e.getSizeBytes()))
                            .sizeBytes(e.getSizeBytes())
                            .type(e.getExt())
                            .date(e.getDate())
                            .category(e.getCategory())
                            .subcategory(e.getSubcategory())
                            .trashed(e.isTrashed())
                            .parentId(e.getParentId())
                            .contentHash(e.getContentHash())
                            .path(e.getPath())
                            .build())
                    .collect(Collectors.toList());

            // Pagination
            int page = Math.max(q.getPage(), 0);
            // A page below 0 becomes 0 and the size is at least 20. Example: 45 items with size 10
            // become size 20; page 2 covers items 40 to 44, five of them, page 3 starts at 60 and
            // is empty, and totalPages = ceil(45 / 20) = 3.
            int size = Math.max(q.getSize(), 20);
            int from = page * size;
            int to = Math.min(from + size, dtos.size());
            // subList returns a view of dtos, which is not changed afterwards.
            List<FileItemDto> content = from >= dtos.size() ? List.of() : dtos.subList(from, to);
            int totalPages = (int) Math.ceil((double) dtos.size() / size);

            log.info("[LIST] return page={} size={} content={} totalElements={} totalPages={}",
                    page, size, content.size(), dtos.size(), Math.max(totalPages, 1));

            // ---------- Summary calculations ----------
            long totalAllFiles = base.stream()
                    .filter(this::isRegularFile)
                    .count();

            // Totals over base cover every requested source and include trashed rows; only folders
            // are skipped.
            long totalAllSizeBytes = base.stream()
                    .filter(this::isRegularFile)
                    .mapToLong(DriveFileEntity::getSizeBytes)
                    .sum();

            String totalAllSizeFormatted = formatSize(totalAllSizeBytes);

            // totalElements counts DTOs, which for folders-by-category-empty are folders, while
            // the size sum below skips folders.
            long totalSubcategoryFiles = dtos.size();

            long totalSubcategorySizeBytes = filtered.stream()
                    .filter(this::isRegularFile)
                    .mapToLong(DriveFileEntity::getSizeBytes)
                    .sum();

            String totalSubcategorySizeFormatted = formatSize(totalSubcategorySizeBytes);

            // Same empty-folder rule as getStorageSummary, applied to base.
            long totalFoldersCount = base.stream()
                    .filter(f -> "application/vnd.google-apps.folder".equals(f.getMimeType()))
                    .count();

            // Build set of folder IDs that have at least one file inside
            Set<String> nonEmptyFolderIds = base.stream()
                    .filter(f -> f.getParentId() != null)
                    .map(DriveFileEntity::getParentId)
                    .collect(Collectors.toSet());

            // Count empty folders
            long totalEmptyFoldersCount = base.stream()
                    .filter(f -> "application/vnd.google-apps.folder".equals(f.getMimeType()))
                    .filter(f -> !nonEmptyFolderIds.contains(f.getFileId()))
                    .count();

            log.info("[SUMMARY] totalAllFiles={} ({}) | subcategoryFiles={} ({})",
                    totalAllFiles, totalAllSizeFormatted, totalSubcategoryFiles, totalSubcategorySizeFormatted);

            return PageResponse.<FileItemDto>builder()
                    .content(content)
                    .totalElements(totalSubcategoryFiles)
                    .totalPages(Math.max(totalPages, 1))
                    .size(size)
                    .number(page)
                    .extra(Map.of(
                            "totalAllFiles", totalAllFiles,
                            "totalAllSizeFormatted", totalAllSizeFormatted,
                            "totalSubcategoryFiles", totalSubcategoryFiles,
                            "totalSubcategorySizeFormatted", totalSubcategorySizeFormatted,
                            "totalFoldersCount", totalFoldersCount,
                            "totalEmptyFoldersCount", totalEmptyFoldersCount
                    ))
                    .build();

        } catch (Exception e) {
            // Any uncaught failure gives an empty first page with no extra totals.
            log.error("[LIST] Fatal error for userId={} → {}", userId, e.getMessage(), e);
            return PageResponse.<FileItemDto>builder()
                    .content(List.of())
                    .totalElements(0)
                    .totalPages(1)
                    .size(0)
                    .number(0)
                    .extra(null)
                    .build();
        }
    }


    // ------------------------------------------------------------------------
// Bulk Permanent Delete (with type=duplicates support)
// Streaming-style per-file processing in batches.
// ------------------------------------------------------------------------
    public Map<String, String> bulkPermanentDeleteStreamed(String token, String userId, String userEmail, String subcategory, String keep) {
        // Targets come from subcategoryMap, so a prior listFiles call for the same subcategory is
        // required; a null or blank userId throws before any state changes.
        if (userId == null || userId.isBlank()) {
            throw new IllegalArgumentException("UserId required");
        }

        // Reset the user's cancel flag when operation starts
        resetCancel(userId);

        // One status per attempted file; files never started because of a cancel get no entry.
        Map<String, String> results = new ConcurrentHashMap<>();
        // Ids deleted on Drive wait here until their chunk is joined, so DB rows are removed in
        // groups of 200 rather than one call per task.
        List<String> dbDeleteQueue = Collections.synchronizedList(new ArrayList<>()); // thread-safe queue
        // Caps concurrent Drive calls for this run at 32, independent of how many EXECUTOR threads
        // are free.
        Semaphore concurrency = new Semaphore(MAX_CONCURRENT_OPS);
        AtomicInteger deleted = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        AtomicInteger totalProcessed = new AtomicInteger(); // for progress updates
        Instant start = Instant.now();

        log.info("🚀 [PERM-DEL] Starting permanent delete for user={} subcategory={}", userEmail, subcategory);

        // Get list of fileIds
        List<String> fileIds = subcategoryMap.getOrDefault(userId, Map.of()).entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(subcategory)).map(Map.Entry::getKey).distinct().toList();
        // An empty map, or no file listed under this subcategory, returns a single status entry
        // instead of per-file results.
        if (fileIds.isEmpty()) {
            log.warn("[PERM-DEL] No files found for subcategory={}", subcategory);
            return Map.of("status", "No files found");
        }

        // Fetch DB entities in chunks to avoid huge IN clause
        List<DriveFileEntity> allEntities = new ArrayList<>();
        final int DB_BATCH = 500;
        for (int i = 0; i < fileIds.size(); i += DB_BATCH) {
            List<String> batch = fileIds.subList(i, Math.min(i + DB_BATCH, fileIds.size()));
            // findAllById returns only rows that still exist, so ids whose rows vanished since the
            // listing drop out; chunks of 500 keep each query bounded, e.g. 1,200 ids take calls
            // of 500, 500 and 200.
            allEntities.addAll(fileRepo.findAllById(batch));
        }

        log.info("[PERM-DEL] DB fetch done → entities={}", allEntities.size());

        // ---------------- Duplicate + KEEP logic ----------------
        if (("duplicates".equalsIgnoreCase(subcategory) || "duplicates-in-folder".equalsIgnoreCase(subcategory)) && keep != null) {
            boolean folderScoped = "duplicates-in-folder".equalsIgnoreCase(subcategory);

            // Only for duplicates with a keep value. Files without a hash drop out, groups are
            // keyed by hash or by parentId|hash when folder-scoped, and single-member groups are
            // skipped entirely. When keep is null this block is skipped and every listed copy is
            // processed.
            Map<String, List<DriveFileEntity>> grouped = allEntities.stream()
                    .filter(f -> f.getContentHash() != null && !f.getContentHash().isBlank())
                    .collect(Collectors.groupingBy(f ->
                            folderScoped ? nz(f.getParentId()) + "|" + f.getContentHash() : f.getContentHash()
                    ));

            List<DriveFileEntity> filtered = new ArrayList<>();
            // Compares the stored yyyy-MM-dd date; a blank date sorts as 1960-01-01, and a non-ISO
            // date makes parse throw out of this method.
            Comparator<DriveFileEntity> cmp = Comparator.comparing(f -> LocalDate.parse(nz(f.getDate(), "1960-01-01")));

            for (List<DriveFileEntity> group : grouped.values()) {
                if (group.size() <= 1) continue;
                DriveFileEntity toKeep = null;
                // With dates D1 < D2 < D3 in one group, newest keeps D3 and processes the other
                // two, oldest keeps D1; any other keep value leaves toKeep null and processes the
                // whole group.
                if ("newest".equalsIgnoreCase(keep)) {
                    toKeep = group.stream().max(cmp).orElse(null); // newest = keep
                } else if ("oldest".equalsIgnoreCase(keep)) {
                    toKeep = group.stream().min(cmp).orElse(null); // oldest = keep
                }

                for (DriveFileEntity f : group) {
                    if (toKeep != null && f.getFileId().equals(toKeep.getFileId())) continue;
                    filtered.add(f);
                }
            }

            log.info("🧹 [PERM-KEEP] subcat={} | mode={} | groups={} | deleting={}",
                    subcategory, keep, grouped.size(), filtered.size());
            // From here on only the non-kept members of duplicate groups are processed.
            allEntities = filtered;
        }
        // ----------------------------------------------------------------------

        int totalFiles = allEntities.size();
        log.info("[PERM-DEL] Total files to delete after filtering = {}", totalFiles);

        // Process in chunks of BATCH_SIZE
        for (int i = 0; i < totalFiles; i += BATCH_SIZE) {
            // Chunks of 250 run one after another: 600 files give chunks 0-249, 250-499 and
            // 500-599, each joined before the next starts.
            if (isCancelRequested(userId)) {
                log.warn("🛑 [PERM-DEL] Cancel detected before batch start i={}", i);
                break;
            }

            int end = Math.min(i + BATCH_SIZE, totalFiles);
            // Copied into its own list so the tasks of this chunk read a fixed list.
            List<DriveFileEntity> batch = new ArrayList<>(allEntities.subList(i, end)); // copy view into list

            // For each file in the batch: create an independent async task (streaming-style)
            List<CompletableFuture<Void>> futures = batch.stream().map(f ->
                    CompletableFuture.runAsync(() -> {
                        boolean acquired = false;
                        try {
                            if (isCancelRequested(userId)) return;
                            // Cancel is checked before and after waiting for a permit; a task that
                            // returns here records no result and sends no progress.
                            concurrency.acquire();
                            acquired = true;
                            if (isCancelRequested(userId)) return;

                            // attempt the drive delete immediately (streaming)
                            Boolean ok = withRetry(() -> client.deleteFile(token, f.getFileId()), "DELETE", f.getFileId());
                            if (Boolean.TRUE.equals(ok)) {
                                deleted.incrementAndGet();
                                // queue for DB cleanup after the batch
                                dbDeleteQueue.add(f.getFileId());

                                results.put(f.getFileId(), "Deleted");
                            } else {
                                failed.incrementAndGet();
                                results.put(f.getFileId(), "Skipped/Failed");
                            }

                            // progress update after each processed file
                            totalProcessed.incrementAndGet();
                            // Sent per processed file with the count read after this file's
                            // increment; with concurrent tasks two events can carry the same or
                            // out-of-order values.
                            progressService.sendProgress(Map.of(
                                    "type", "permanent-delete",
                                    "completed", totalProcessed.get(),
                                    "total", totalFiles
                            ));

                        } catch (Exception e) {
                            failed.incrementAndGet();
                            results.put(f.getFileId(), "Failed: " + e.getMessage());
                            log.warn("[PERM-DEL] Delete failed for {} → {}", f.getFileId(), e.getMessage());
                        } finally {
                            // Released only when this task actually took a permit, so an
                            // interrupted acquire does not add a permit.
                            if (acquired) concurrency.release();
                        }
                    }, EXECUTOR)
            ).toList();

            // Wait for current batch to finish
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            // Stop immediately if cancel was triggered
            if (isCancelRequested(userId)) {
                // The break skips this chunk's flush and pause, but the final flush after the loop
                // still deletes the rows of files removed in this chunk.
                log.warn("🛑 [PERM-DEL] Cancel detected after batch join");
                break;  // absolute stop, no further batches
            }

            // flush DB delete queue after each batch
            if (!dbDeleteQueue.isEmpty()) {
                try {
                    // chunk deletes to DB
                    for (int j = 0; j < dbDeleteQueue.size(); j += BATCH_DB_FLUSH) {
                        int end2 = Math.min(j + BATCH_DB_FLUSH, dbDeleteQueue.size());
                        // Each slice is copied before the call; the queue is cleared in finally,
                        // so rows whose DB delete failed are not tried again in this run.
                        dbService.batchDeleteByIds(new ArrayList<>(dbDeleteQueue.subList(j, end2)));
                    }
                } catch (Exception ex) {
                    log.warn("[PERM-DEL-DB] Batch delete failed mid-run → {}", ex.getMessage());
                } finally {
                    dbDeleteQueue.clear();
                }
            }

            // small pause at batch boundary
            try {
                Thread.sleep(API_PAUSE_MS);
            } catch (InterruptedException ignored) {
            }
        } // end batch loop

        // final db delete flush for any remaining ids
        if (!dbDeleteQueue.isEmpty()) {
            try {
                for (int j = 0; j < dbDeleteQueue.size(); j += BATCH_DB_FLUSH) {
                    int end2 = Math.min(j + BATCH_DB_FLUSH, dbDeleteQueue.size());
                    dbService.batchDeleteByIds(new ArrayList<>(dbDeleteQueue.subList(j, end2)));
                }
                log.info("[PERM-DEL-DB] Final flush completed for {} items", dbDeleteQueue.size());
            } catch (Exception ex) {
                log.error("[PERM-DEL-DB] Final flush failed → {}", ex.getMessage());
            } finally {
                dbDeleteQueue.clear();
            }
        }

        // summary log
        Duration dur = Duration.between(start, Instant.now());
        // totalFiles includes files never started because of a cancel; deleted plus failed counts
        // only attempted files.
        log.info("✅ [PERM-DEL-END] user={} total={} deleted={} failed={} time={}s", userEmail, totalFiles, deleted.get(), failed.get(), dur.toSeconds());

        // Return results map sorted by fileId
        return results.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> b, LinkedHashMap::new));
    }

    // ------------------------------------------------------------------------
// Bulk Trash (streaming style)
// ------------------------------------------------------------------------
    public Map<String, String> bulkTrashStreamed(String token, String userId, String userEmail, String subcategory, String keep) {
        // Same flow as bulkPermanentDeleteStreamed, with subcategoryMap targets, a 500-id DB
        // fetch, optional keep grouping and 250-file chunks under a 32-permit semaphore; here
        // Drive trashes each file and its row is marked trashed instead of deleted.
        if (userId == null || userId.isBlank()) {
            throw new IllegalArgumentException("UserId required");
        }

        // reset the user's cancel flag
        resetCancel(userId);

        Map<String, String> results = new ConcurrentHashMap<>();

        // Ids trashed on Drive during the current chunk; their rows are marked and saved after the
        // join.
        List<String> dbTrashQueue = Collections.synchronizedList(new ArrayList<>());

        Semaphore concurrency = new Semaphore(MAX_CONCURRENT_OPS);
        AtomicInteger trashed = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        AtomicInteger totalProcessed = new AtomicInteger(); // for progress updates
        Instant start = Instant.now();

        log.info("🚮 [TRASH] Starting bulk trash for user={} subcategory={}", userEmail, subcategory);

        // Fetch file IDs from subcategoryMap
        List<String> fileIds = subcategoryMap.getOrDefault(userId, Map.of()).entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(subcategory)).map(Map.Entry::getKey).distinct().toList();
        if (fileIds.isEmpty()) {
            log.warn("[TRASH] No files found for subcategory={}", subcategory);
            return Map.of("status", "No files found");
        }

        // Fetch DB entities in chunks to avoid massive IN clause
        List<DriveFileEntity> allEntities = new ArrayList<>();
        final int DB_BATCH = 500;
        for (int i = 0; i < fileIds.size(); i += DB_BATCH) {
            List<String> batch = fileIds.subList(i, Math.min(i + DB_BATCH, fileIds.size()));
            allEntities.addAll(fileRepo.findAllById(batch));
        }
        log.info("[TRASH] DB fetch done → entities={}", allEntities.size());

        // KEEP logic for duplicates
        if (("duplicates".equalsIgnoreCase(subcategory) || "duplicates-in-folder".equalsIgnoreCase(subcategory)) && keep != null) {
            boolean folderScoped = "duplicates-in-folder".equalsIgnoreCase(subcategory);

            Map<String, List<DriveFileEntity>> grouped = allEntities.stream()
                    .filter(f -> f.getContentHash() != null && !f.getContentHash().isBlank())
                    .collect(Collectors.groupingBy(f ->
                            folderScoped ? nz(f.getParentId()) + "|" + f.getContentHash() : f.getContentHash()
                    ));

            List<DriveFileEntity> filtered = new ArrayList<>();
            Comparator<DriveFileEntity> cmp = Comparator.comparing(f -> LocalDate.parse(nz(f.getDate(), "1960-01-01")));

            for (List<DriveFileEntity> group : grouped.values()) {
                if (group.size() <= 1) continue;
                DriveFileEntity toKeep = null;
                if ("newest".equalsIgnoreCase(keep)) {
                    toKeep = group.stream().max(cmp).orElse(null); // newest = keep
                } else if ("oldest".equalsIgnoreCase(keep)) {
                    toKeep = group.stream().min(cmp).orElse(null); // oldest = keep
                }

                for (DriveFileEntity f : group) {
                    if (toKeep != null && f.getFileId().equals(toKeep.getFileId())) continue;
                    filtered.add(f);
                }
            }

            log.info("🧹 [TRASH-KEEP] subcat={} | mode={} | groups={} | trashing={}",
                    subcategory, keep, grouped.size(), filtered.size());
            allEntities = filtered;
        }

        int totalFiles = allEntities.size();
        log.info("[TRASH] Total files to trash after filtering = {}", totalFiles);

        // Process in chunks
        for (int i = 0; i < totalFiles; i += BATCH_SIZE) {
            if (isCancelRequested(userId)) {
                log.warn("🛑 [TRASH] Cancel detected before batch start i={}", i);
                break;
            }

            int end = Math.min(i + BATCH_SIZE, totalFiles);
            List<DriveFileEntity> batch = new ArrayList<>(allEntities.subList(i, end)); // shallow copy for safety

            // For each file: submit an independent async job (streaming style)
            List<CompletableFuture<Void>> futures = batch.stream().map(f ->
                    CompletableFuture.runAsync(() -> {
                        boolean acquired = false;
                        try {
                            if (isCancelRequested(userId)) return;
                            concurrency.acquire();
                            acquired = true;
                            if (isCancelRequested(userId)) return;

                            // attempt the trash operation immediately
                            Boolean ok = withRetry(() -> {
                                // trashFile's result is not read; reaching return true is the
                                // success signal, so any exception leads to a retry and finally to
                                // null.
                                client.trashFile(token, f.getFileId());
                                return true;
                            }, "TRASH", f.getFileId());

                            if (Boolean.TRUE.equals(ok)) {
                                trashed.incrementAndGet();
                                dbTrashQueue.add(f.getFileId());
                                results.put(f.getFileId(), "Moved to trash");
                            } else {
                                failed.incrementAndGet();
                                results.put(f.getFileId(), "Skipped/Failed");
                            }

                            // push progress update
                            totalProcessed.incrementAndGet();
                            progressService.sendProgress(Map.of(
                                    "type", "trash",
                                    "completed", totalProcessed.get(),
                                    "total", totalFiles
                            ));

                        } catch (Exception e) {
                            failed.incrementAndGet();
                            results.put(f.getFileId(), "Failed: " + e.getMessage());
                            log.warn("[TRASH] Failed for {} → {}", f.getFileId(), e.getMessage());
                        } finally {
                            if (acquired) concurrency.release();
                        }
                    }, EXECUTOR)
            ).toList();

            // Wait for current batch
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            // Stop immediately if cancel was triggered
            if (isCancelRequested(userId)) {
                log.warn("🛑 [TRASH] Cancel detected after batch join");
                // The break skips the per-chunk save, yet the final flush after the loop still
                // marks these files trashed.
                break;  // no flush, nothing else happens
            }

            if (!dbTrashQueue.isEmpty()) {
                // Marks the in-memory entities from allEntities rather than reloading rows, then
                // saves only those; the full list is scanned once per chunk.
                Set<String> trashedIds = new HashSet<>(dbTrashQueue);
                allEntities.stream()
                        .filter(f -> trashedIds.contains(f.getFileId()))
                        .forEach(f -> {
                            f.setTrashed(true);
                            f.setUpdatedAt(LocalDateTime.now());
                        });
                try {
                    fileRepo.saveAll(allEntities.stream()
                            .filter(f -> trashedIds.contains(f.getFileId()))
                            .toList());
                } catch (Exception dbEx) {
                    log.warn("[TRASH-DB] Save batch failed → {}", dbEx.getMessage());
                } finally {
                    dbTrashQueue.clear(); // reset after each batch
                }
            }

            // pause between chunks
            try {
                Thread.sleep(API_PAUSE_MS);
            } catch (InterruptedException ignored) {
            }
        }

        if (!dbTrashQueue.isEmpty()) {
            Set<String> trashedIds = new HashSet<>(dbTrashQueue);
            // peek runs during toList, so the entities are marked before saveAll. The queue is
            // cleared after every chunk flush, so it is non-empty here only when a cancel broke
            // the loop after a join.
            List<DriveFileEntity> toSave = allEntities.stream()
                    .filter(f -> trashedIds.contains(f.getFileId()))
                    .peek(f -> {
                        f.setTrashed(true);
                        f.setUpdatedAt(LocalDateTime.now());
                    })
                    .toList();

            try {
                if (!toSave.isEmpty()) {
                    fileRepo.saveAll(toSave);
                    log.info("[TRASH-DB] Final flush saved {} trashed files", toSave.size());
                }
            } catch (Exception dbEx) {
                log.error("[TRASH-DB] Final flush failed → {}", dbEx.getMessage());
            } finally {
                dbTrashQueue.clear(); // reset at end
            }
        }

        // Summary logging
        Duration dur = Duration.between(start, Instant.now());
        log.info("✅ [TRASH-END] user={} total={} trashed={} failed={} time={}s",
                userEmail, totalFiles, trashed.get(), failed.get(), dur.toSeconds());

        // Return results map in deterministic order for caller convenience
        return results.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> b, LinkedHashMap::new));
    }

    // ------------------------------------------------------------------------
// Bulk Move (streaming style, same flow as bulkTrash)
// ------------------------------------------------------------------------
    public Map<String, String> bulkMoveStreamed(String token, String userId, String userEmail, String subcategory, String keep, String toParentId) {
        // Both the user and the target folder id are required up front; the flow otherwise matches
        // bulkTrashStreamed, with a per-file permission check and a DB parent update.
        if (userId == null || userId.isBlank()) {
            throw new IllegalArgumentException("UserId required");
        }
        if (toParentId == null || toParentId.isBlank()) {
            throw new IllegalArgumentException("Target folder ID required");
        }

        // reset the user's cancel flag
        resetCancel(userId);

        Map<String, String> results = new ConcurrentHashMap<>();
        // Ids moved on Drive during the current chunk; their rows are reloaded and saved with the
        // new parent after the join.
        List<String> dbUpdateQueue = Collections.synchronizedList(new ArrayList<>());
        Semaphore concurrency = new Semaphore(MAX_CONCURRENT_OPS);
        AtomicInteger moved = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        AtomicInteger totalProcessed = new AtomicInteger();
        Instant start = Instant.now();

        log.info("📂 [MOVE] Starting bulk move for user={} subcategory={} targetParent={}",
                userEmail, subcategory, toParentId);

        // Fetch file IDs from subcategoryMap
        List<String> fileIds = subcategoryMap.getOrDefault(userId, Map.of()).entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(subcategory))
                .map(Map.Entry::getKey)
                .distinct()
                .toList();

        if (fileIds.isEmpty()) {
            log.warn("[MOVE] No files found for subcategory={}", subcategory);
            return Map.of("status", "No files found");
        }

        // Fetch DB entities in chunks
        List<DriveFileEntity> allEntities = new ArrayList<>();
        final int DB_BATCH = 500;
        for (int i = 0; i < fileIds.size(); i += DB_BATCH) {
            List<String> batch = fileIds.subList(i, Math.min(i + DB_BATCH, fileIds.size()));
            allEntities.addAll(fileRepo.findAllById(batch));
        }
        log.info("[MOVE] DB fetch done → entities={}", allEntities.size());

        // KEEP logic for duplicates
        if (("duplicates".equalsIgnoreCase(subcategory) || "duplicates-in-folder".equalsIgnoreCase(subcategory)) && keep != null) {
            boolean folderScoped = "duplicates-in-folder".equalsIgnoreCase(subcategory);

            Map<String, List<DriveFileEntity>> grouped = allEntities.stream()
                    .filter(f -> f.getContentHash() != null && !f.getContentHash().isBlank())
                    .collect(Collectors.groupingBy(f ->
                            folderScoped ? nz(f.getParentId()) + "|" + f.getContentHash() : f.getContentHash()
                    ));

            List<DriveFileEntity> filtered = new ArrayList<>();
            Comparator<DriveFileEntity> cmp = Comparator.comparing(f -> LocalDate.parse(nz(f.getDate(), "1960-01-01")));

            for (List<DriveFileEntity> group : grouped.values()) {
                if (group.size() <= 1) continue;
                DriveFileEntity toKeep = null;
                if ("newest".equalsIgnoreCase(keep)) {
                    toKeep = group.stream().max(cmp).orElse(null);
                } else if ("oldest".equalsIgnoreCase(keep)) {
                    toKeep = group.stream().min(cmp).orElse(null);
                }

                for (DriveFileEntity f : group) {
                    if (toKeep != null && f.getFileId().equals(toKeep.getFileId())) continue;
                    filtered.add(f);
                }
            }

            log.info("🧩 [MOVE-KEEP] subcat={} | mode={} | groups={} | moving={}",
                    subcategory, keep, grouped.size(), filtered.size());
            allEntities = filtered;
        }

        int totalFiles = allEntities.size();
        log.info("[MOVE] Total files to move after filtering = {}", totalFiles);

        // Process in chunks
        for (int i = 0; i < totalFiles; i += BATCH_SIZE) {
            if (isCancelRequested(userId)) {
                log.warn("🛑 [MOVE] Cancel detected before batch start i={}", i);
                break;
            }

            int end = Math.min(i + BATCH_SIZE, totalFiles);
            List<DriveFileEntity> batch = new ArrayList<>(allEntities.subList(i, end));

            List<CompletableFuture<Void>> futures = batch.stream().map(f ->
                    CompletableFuture.runAsync(() -> {
                        boolean acquired = false;
                        try {
                            if (isCancelRequested(userId)) return;
                            concurrency.acquire();
                            acquired = true;
                            if (isCancelRequested(userId)) return;

                            // Ownership is matched by email ignoring case, and a null userEmail
                            // throws here so the file is recorded as failed. For files owned by
                            // others, getFilePermissions must map userEmail to writer, organizer,
                            // fileorganizer or contentmanager; a lookup failure leaves canMove
                            // false.
                            boolean owned = userEmail.equalsIgnoreCase(f.getOwnerEmail());
                            boolean canMove = owned;
                            if (!owned) {
                                try {
                                    Map<String, Object> perm = client.getFilePermissions(token, f.getFileId());
                                    String role = perm != null ? (String) perm.get(userEmail) : null;
                                    canMove = role != null && List.of("writer", "organizer", "fileorganizer", "contentmanager").contains(role.toLowerCase());
                                } catch (Exception e) {
                                    log.warn("[MOVE-PERM] {} -> {}", f.getFileId(), e.getMessage());
                                }
                            }
                            if (!canMove) {
                                results.put(f.getFileId(), "Skipped: No permission");
                                failed.incrementAndGet();
                                // Permission skips count as failed and return before the progress
                                // update, so progress can stop short of total.
                                return;
                            }

                            Boolean ok = withRetry(() -> {
                                // The cached parentId, the parent the file had at listing time, is
                                // passed along with the target folder.
                                client.moveFile(token, f.getFileId(), toParentId, f.getParentId());
                                return true;
                            }, "MOVE", f.getFileId());

                            if (Boolean.TRUE.equals(ok)) {
                                // The in-memory entity is updated too, though the DB step below
                                // reloads the rows by id and sets the parent again.
                                f.setParentId(toParentId);
                                f.setUpdatedAt(LocalDateTime.now());
                                dbUpdateQueue.add(f.getFileId());
                                moved.incrementAndGet();
                                results.put(f.getFileId(), "Moved successfully");
                            } else {
                                failed.incrementAndGet();
                                results.put(f.getFileId(), "Move failed");
                            }

                            totalProcessed.incrementAndGet();
                            progressService.sendProgress(Map.of(
                                    "type", "move",
                                    "completed", totalProcessed.get(),
                                    "total", totalFiles
                            ));

                        } catch (Exception e) {
                            failed.incrementAndGet();
                            results.put(f.getFileId(), "Failed: " + e.getMessage());
                            log.warn("[MOVE] {} → {}", f.getFileId(), e.getMessage());
                        } finally {
                            if (acquired) concurrency.release();
                        }
                    }, EXECUTOR)
            ).toList();

            // Wait for current batch
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            if (!dbUpdateQueue.isEmpty()) {
                // Rows are reloaded and saved here, before the cancel check, so moves completed in
                // a cancelled chunk are still stored; this step has no try, so a DB failure ends
                // the method with an exception.
                List<DriveFileEntity> movedFiles = fileRepo.findAllById(dbUpdateQueue);
                movedFiles.forEach(f -> {
                    f.setParentId(toParentId);
                    f.setUpdatedAt(LocalDateTime.now());
                });
                fileRepo.saveAll(movedFiles);
                dbUpdateQueue.clear(); // reset after each batch
            }

            // Stop immediately if cancel was triggered
            if (isCancelRequested(userId)) {
                log.warn("🛑 [MOVE] Cancel detected after batch join");
                break;
            }

            // pause between chunks
            try {
                Thread.sleep(API_PAUSE_MS);
            } catch (InterruptedException ignored) {
            }
        }

        // Summary logging
        Duration dur = Duration.between(start, Instant.now());
        log.info("✅ [MOVE-END] user={} total={} moved={} failed={} time={}s",
                userEmail, totalFiles, moved.get(), failed.get(), dur.toSeconds());

        // Return moved file statuses
        return results.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> b, LinkedHashMap::new));
    }

    // ------------------------------------------------------------------------
// Bulk Restore (streaming style, no batch flush needed)
// ------------------------------------------------------------------------
    public Map<String, String> bulkRestoreStreamed(String token, String userId, String userEmail, String subcategory, String keep) {
        // Restores straight from subcategoryMap ids, with no DB fetch and no keep grouping; tasks
        // are submitted one by one with a pause after every 250 submissions instead of being
        // joined per chunk.
        if (userId == null || userId.isBlank()) {
            throw new IllegalArgumentException("UserId required");
        }

        resetCancel(userId); // reset cancel at start

        Map<String, String> results = new ConcurrentHashMap<>();
        Semaphore concurrency = new Semaphore(MAX_CONCURRENT_OPS);
        Instant start = Instant.now();
        AtomicInteger completed = new AtomicInteger();

        log.info("♻️ [RESTORE] Starting bulk restore for user={} subcategory={}", userEmail, subcategory);

        // Fetch file IDs from subcategoryMap
        List<String> fileIds = subcategoryMap.getOrDefault(userId, Map.of()).entrySet().stream()
                .filter(e -> e.getValue().equalsIgnoreCase(subcategory))
                .map(Map.Entry::getKey)
                .distinct()
                .toList();

        if (fileIds.isEmpty()) {
            log.warn("[RESTORE] No files found for subcategory={}", subcategory);
            return Map.of("status", "No files found");
        }

        // total is the number of listed ids; it drives progress and the failure count even when a
        // cancel stops submission early.
        final int total = fileIds.size();
        log.info("[RESTORE] Total files to restore = {}", total);

        // --------------------------- STREAMING FUTURES ---------------------------
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (String fileId : fileIds) {
            if (isCancelRequested(userId)) {
                log.warn("[RESTORE] Cancel detected before starting fileId={}", fileId);
                break;
            }

            if (fileId == null || fileId.isBlank()) {
                // Ids come from the map's keys, and a ConcurrentHashMap holds no null keys, so
                // only blank ids reach this branch.
                results.put(fileId, "Invalid fileId");
                continue;
            }

            futures.add(CompletableFuture.runAsync(() -> {
                boolean acquired = false;
                try {
                    if (isCancelRequested(userId)) return; // early guard
                    concurrency.acquire();
                    acquired = true;
                    if (isCancelRequested(userId)) return; // guard after acquire

                    // restoreFile's Boolean is the success signal. On success the cached row, if
                    // present, is marked not trashed and saved; a DB error there is logged and the
                    // status still reads restored.
                    Boolean ok = withRetry(() -> client.restoreFile(token, fileId), "RESTORE", fileId);
                    boolean success = ok != null && ok;
                    if (success) {
                        results.put(fileId, "Restored successfully");
                        try {
                            fileRepo.findById(fileId).ifPresent(f -> {
                                f.setTrashed(false);
                                f.setUpdatedAt(LocalDateTime.now());
                                fileRepo.save(f);

                                log.info("[RESTORE-DB] ✅ name={} owner={} source={} trashed={}",
                                        f.getName(),
                                        f.getOwnerEmail(),
                                        f.getSource(),
                                        f.isTrashed());
                            });
                        } catch (Exception dbEx) {
                            log.warn("[RESTORE-DB] {} → {}", fileId, dbEx.getMessage());
                        }
                    } else {
                        results.put(fileId, "Failed or Skipped");
                    }

                    int done = completed.incrementAndGet();
                    progressService.sendProgress(Map.of(
                            "type", "restore",
                            "completed", done,
                            "total", total
                    ));
                } catch (Exception e) {
                    results.put(fileId, "Failed: " + e.getMessage());
                    log.error("[RESTORE] {} → {}", fileId, e.getMessage());
                } finally {
                    if (acquired) concurrency.release();
                }
            }, EXECUTOR));

            // Stop launching new tasks immediately if cancel requested
            if (isCancelRequested(userId)) {
                // Also checked after each submission, so after a cancel at most the file just
                // submitted is launched.
                log.warn("[RESTORE] Cancel detected mid-way, breaking loop");
                break;
            }

            // Pause after every BATCH_SIZE submissions
            if (futures.size() % BATCH_SIZE == 0) {
                // futures.size() counts submissions only, so blank ids do not advance the pause;
                // the 250th, 500th and later multiples of submitted tasks are each followed by a
                // 300 ms sleep.
                try {
                    Thread.sleep(API_PAUSE_MS);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // Wait for already submitted futures
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        if (isCancelRequested(userId)) {
            log.warn("🛑 Restore operation cancelled by user");
        }
        // ------------------------------------------------------------------------

        Duration took = Duration.between(start, Instant.now());
        // failedCount is total minus restored, so files never started because of a cancel count as
        // failed here.
        long successCount = results.values().stream().filter(v -> v.contains("Restored")).count();
        long failedCount = total - successCount;

        log.info("[RESTORE-END] ✅ total={} success={} failed={} time={}s", total, successCount, failedCount, took.toSeconds());

        // A closing event reports completed = total even after a cancel or failures.
        progressService.sendProgress(Map.of(
                "type", "restore",
                "completed", total,
                "total", total
        ));

        // Output follows fileIds order; ids with no result, never started because of a cancel, map
        // to "Failed".
        return fileIds.stream().collect(
                LinkedHashMap::new,
                (map, id) -> map.put(id, results.getOrDefault(id, "Failed")),
                Map::putAll
        );
    }

    // store fileId -> subcategory mapping
    private void storeSubcategoryMapping(String subcategory, List<DriveFileEntity> filtered) {
        // Nothing is stored for an empty list or a blank subcategory, and the bulk methods then
        // report no files.
        if (filtered == null || filtered.isEmpty() || subcategory == null || subcategory.isBlank()) return;

        for (DriveFileEntity f : filtered) {
            if (f != null && f.getFileId() != null) {
                // Keyed by the entity's own userId, not by a caller argument; a later mapping of
                // the same file overwrites its earlier subcategory.
                subcategoryMap.computeIfAbsent(f.getUserId(), u -> new ConcurrentHashMap<>()).put(f.getFileId(), subcategory);
            }
        }
        log.info("[MAP-SAVE] Subcategory='{}' stored for {} files", subcategory, filtered.size());
    }

    // Skip null entries and folders
    private boolean isRegularFile(DriveFileEntity f) {
        // Only folders are excluded: shortcuts, Google documents and rows with a null mime type
        // all count as files.
        if (f == null) return false;

        // Exclude Google Drive folders
        if ("application/vnd.google-apps.folder".equals(f.getMimeType())) return false;

        // Everything else counts as a file
        return true;
    }

    // Empty-file check: zero-byte files are verified via the Drive API, results saved to DB
    public void runBackgroundEmptyCheck(String token, List<DriveFileEntity> files) {
        // Runs synchronously: it waits for every check and writes the results before returning.
        if (files == null || files.isEmpty()) {
            log.info("[EMPTY] No files to check");
            return;
        }

        log.info("[EMPTY] Checking {} files...", files.size());

        // High-concurrency storage map
        ConcurrentHashMap<String, Boolean> results = new ConcurrentHashMap<>(files.size());

        // Semaphore to limit Drive API concurrency
        Semaphore permit = new Semaphore(MAX_CONCURRENT_OPS, true);

        // CompletableFuture list for async control
        List<CompletableFuture<Void>> tasks = new ArrayList<>(files.size());

        // Files with a non-zero size are marked not empty without an API call; only zero-size rows
        // are checked through client.isFileEmpty, under a fair 32-permit semaphore.
        for (DriveFileEntity f : files) {
            if (f == null) continue;

            // Fast path: skip API call if file size is known and NOT zero
            if (f.getSizeBytes() != 0) {
                // Any non-zero value takes this path, negative sizes included.
                results.put(f.getFileId(), false);  // not empty
                continue; // skip API call
            }

            // Only submit async tasks for zero-byte files
            tasks.add(CompletableFuture.runAsync(() -> {
                boolean empty = false;
                boolean acquired = false;

                try {
                    // Try acquiring permit quickly, otherwise wait
                    acquired = permit.tryAcquire(50, TimeUnit.MILLISECONDS);
                    // Whether the timed attempt succeeds or the blocking acquire follows, the task
                    // holds a permit afterwards; the timed step only decides how long it waits
                    // before blocking.
                    if (!acquired) {
                        permit.acquire(); // fallback wait
                        acquired = true;
                    }

                    try {
                        // An API failure records false, so the file stays out of the empty list
                        // and is not checked again later, since its flag is then no longer null.
                        empty = client.isFileEmpty(token, f);
                    } catch (Exception apiFail) {
                        // Assume NOT empty so file isn't wrongly flagged
                        log.debug("[EMPTY] API failed for {} → Assume NOT empty", f.getFileId());
                        empty = false;
                    }

                    results.put(f.getFileId(), empty);

                } catch (InterruptedException ie) {
                    // An interrupted task stores no result, so that file's isEmpty stays null and
                    // it is checked again on the next empty listing.
                    Thread.currentThread().interrupt();
                } finally {
                    if (acquired) permit.release();
                }

            }, EXECUTOR));
        }

        // Wait for all file checks to complete
        CompletableFuture.allOf(tasks.toArray(new CompletableFuture[0])).join();

        // Batch DB update
        List<String> ids = new ArrayList<>(results.keySet());
        // Results go to the DB in groups of 200 entries: 450 results make three calls of 200, 200
        // and 50. The call is made on this, so updateEmptyStatusInBatch's @Transactional is not
        // applied through a proxy.
        for (int i = 0; i < ids.size(); i += BATCH_DB_FLUSH) {
            int end = Math.min(i + BATCH_DB_FLUSH, ids.size());

            Map<String, Boolean> batch = new HashMap<>();
            for (String id : ids.subList(i, end)) {
                batch.put(id, results.get(id));
            }

            updateEmptyStatusInBatch(batch);
        }

        log.info("[EMPTY] Done – {} files updated", results.size());
    }

    // Batch DB update
    @Transactional
    public void updateEmptyStatusInBatch(Map<String, Boolean> results) {
        // One findById and one save per entry; ids with no row are skipped, though the log counts
        // every entry.
        for (Map.Entry<String, Boolean> entry : results.entrySet()) {
            DriveFileEntity f = fileRepo.findById(entry.getKey()).orElse(null);
            if (f != null) {
                f.setIsEmpty(entry.getValue());
                fileRepo.save(f);
            }
        }
        log.info("[EMPTY-BATCH-UPDATE] Updated empty status for {} files", results.size());
    }

    // ------------------------------------------------------------------------
// Get File Summary
// ------------------------------------------------------------------------
    public List<FileSummaryDto> getFileSummary(String category, String subcategory, String userId, String source) {
        // Reads cached rows per source, narrows them by category and by a fixed subcategory
        // bucket, then groups the non-folder rows by lowercased extension into one summary per
        // extension, most files first.
        List<DriveFileEntity> files = new ArrayList<>();

        // Parse source(s) and fetch DB files
        List<String> sourceList = (source != null && !source.isBlank())
                ? Arrays.stream(source.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList()
                : List.of("mydrive");

        for (String src : sourceList) {
            try {
                List<DriveFileEntity> fetched = fileRepo.findByUserIdAndSource(userId, src);
                if (fetched != null) files.addAll(fetched);
            } catch (Exception e) {
                log.error("[SUMMARY] Failed to fetch files for userId={} source={} -> {}", userId, src, e.getMessage(), e);
            }
        }

        try {
            log.info("[SUMMARY] Category: {}, Subcategory: {}, Sources: {}", category, subcategory, source);
            log.info("[SUMMARY] Initial files count: {}", files.size());

            // Category filter
            if (category != null) {
                // Trashed rows are dropped only inside this branch, so with a null category they
                // stay in the summary; the category must match exactly, case included.
                files = files.stream()
                        .filter(f -> f != null && !Boolean.TRUE.equals(f.isTrashed()))
                        .filter(f -> category == null || category.equals(f.getCategory()))
                        .toList();
            }

            // Subcategory filter
            if (subcategory != null) {
                log.info("[SUMMARY] Filtering by subcategory: {}", subcategory);
                // Buckets come from FileUtils.mapToCategory of the extension; "other" keeps rows
                // outside the five named buckets, and an unknown subcategory keeps every row.
                switch (subcategory.toLowerCase()) {
                    case "documents" -> files = files.stream()
                            .filter(f -> f != null && "Documents".equalsIgnoreCase(FileUtils.mapToCategory(f.getExt())))
                            .toList();
                    case "photos" -> files = files.stream()
                            .filter(f -> f != null && "Photos".equalsIgnoreCase(FileUtils.mapToCategory(f.getExt())))
                            .toList();
                    case "videos" -> files = files.stream()
                            .filter(f -> f != null && "Videos".equalsIgnoreCase(FileUtils.mapToCategory(f.getExt())))
                            .toList();
                    case "audio" -> files = files.stream()
                            .filter(f -> f != null && "Audio".equalsIgnoreCase(FileUtils.mapToCategory(f.getExt())))
                            .toList();
                    case "compressed" -> files = files.stream()
                            .filter(f -> f != null && "Compressed".equalsIgnoreCase(FileUtils.mapToCategory(f.getExt())))
                            .toList();
                    case "other" -> files = files.stream()
                            .filter(f -> {
                                if (f == null) return false;
                                String cat = FileUtils.mapToCategory(f.getExt());
                                return !"Documents".equalsIgnoreCase(cat) &&
                                        !"Photos".equalsIgnoreCase(cat) &&
                                        !"Videos".equalsIgnoreCase(cat) &&
                                        !"Audio".equalsIgnoreCase(cat) &&
                                        !"Compressed".equalsIgnoreCase(cat);
                            })
                            .toList();
                    default -> log.warn("[SUMMARY] Unknown subcategory '{}', skipping specific filter", subcategory);
                }
            }

            // Group by extension and create DTOs (files only)
            Map<String, List<DriveFileEntity>> grouped = files.stream()
                    .filter(this::isRegularFile) // only real files
                    .collect(Collectors.groupingBy(f -> nz(f.getExt()).toLowerCase()));

            // This count still includes folders, which the grouping just above leaves out.
            log.info("[SUMMARY] Files count after subcategory filter: {}", files.size());

            // Sorted by file count, largest first; extensions with equal counts keep the
            // unspecified iteration order of the grouping HashMap.
            return grouped.entrySet().stream()
                    .map(e -> {
                        try {
                            String ext = e.getKey();
                            String friendly = FileUtils.toDisplayName(e.getKey());
                            String fileCategory = FileUtils.mapToCategory(e.getKey());
                            long count = e.getValue().size();
                            // Sizes are summed as double before FileUtils.formatSize turns them
                            // into text.
                            double totalBytes = e.getValue().stream()
                                    .mapToDouble(f -> f != null ? f.getSizeBytes() : 0) // safe for null entries
                                    .sum();
                            String formatted = FileUtils.formatSize(totalBytes);

                            return FileSummaryDto.builder()
                                    .fileType(friendly)
                                    .type(ext)
                                    .category(fileCategory)
                                    .totalFiles(count)
                                    .storageUsed(formatted)
                                    .build();

                        } catch (Exception ex) {
                            log.error("[SUMMARY] Failed to build DTO for extension '{}' -> {}", e.getKey(), ex.getMessage(), ex);
                            // A failed extension is dropped from the list instead of failing the
                            // whole summary.
                            return null;
                        }
                    })
                    .filter(Objects::nonNull) // filter out fails
                    .sorted(Comparator.comparing(FileSummaryDto::getTotalFiles).reversed())
                    .toList();

        } catch (Exception e) {
            log.error("[SUMMARY] Unexpected error while processing files -> {}", e.getMessage(), e);
            return List.of(); // return empty list instead of breaking
        }
    }

    /**
     * Bulk Delete (Parallel)
     * Only allows deletion if file exists in DB.
     */
    public Map<String, String> bulkDelete(String token, String userId, List<String> ids) {
        // Deletes exactly the given ids: each needs a cached row, or it is skipped without a Drive
        // call, and DB rows are removed once, after every task has finished.
        if (userId == null || userId.isBlank()) {
            throw new IllegalArgumentException("UserId required");
        }

        if (ids == null || ids.isEmpty()) {
            return Map.of();
        }

        resetCancel(userId); // reset cancel at start

        Map<String, String> results = new ConcurrentHashMap<>();
        List<String> dbDeleteQueue = Collections.synchronizedList(new ArrayList<>());
        Semaphore concurrency = new Semaphore(MAX_CONCURRENT_OPS);
        AtomicInteger deleted = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        AtomicInteger skipped = new AtomicInteger();
        Instant start = Instant.now();

        final int total = ids.size();

        // --------------------------- STREAMING FUTURES ---------------------------
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (String id : ids) {
            if (isCancelRequested(userId)) {
                log.warn("[DELETE] Cancel detected before starting id={}", id);
                break;
            }

            if (id == null || id.isBlank()) {
                skipped.incrementAndGet();
                // String.valueOf turns a null id into the key "null", which the ordered result
                // also uses.
                results.put(String.valueOf(id), "Skipped: Invalid ID");
                continue;
            }

            futures.add(CompletableFuture.runAsync(() -> {
                // This return comes before the try, so no permit is taken and none is released.
                if (isCancelRequested(userId)) return; // early guard
                try {
                    concurrency.acquire();
                    if (isCancelRequested(userId)) {
                        return; // guard after acquire (finally releases the permit)
                    }

                    // A found row is deleted on Drive with retries and queued for DB removal only
                    // on success; a missing row is skipped with its own status.
                    fileRepo.findById(id).ifPresentOrElse(file -> {
                        if (isCancelRequested(userId)) return; // guard before Drive API call
                        Boolean ok = withRetry(() -> client.deleteFile(token, id), "DELETE", id);

                        if (Boolean.TRUE.equals(ok)) {
                            dbDeleteQueue.add(id);
                            deleted.incrementAndGet();
                            results.put(id, "Deleted successfully");
                        } else {
                            skipped.incrementAndGet();
                            results.put(id, "Skipped or failed");
                        }
                    }, () -> {
                        skipped.incrementAndGet();
                        results.put(id, "Skipped: Not in DB");
                    });

                    // completed sums deleted, failed and skipped, including invalid ids skipped
                    // before submission.
                    progressService.sendProgress(Map.of(
                            "type", "delete",
                            "completed", deleted.get() + failed.get() + skipped.get(),
                            "total", total
                    ));
                } catch (Exception e) {
                    failed.incrementAndGet();
                    results.put(id, "Failed: " + e.getMessage());
                    log.error("[DELETE] {}", e.getMessage(), e);
                } finally {
                    concurrency.release();
                }
            }, EXECUTOR));

            // Pause after every BATCH_SIZE submissions
            if (futures.size() % BATCH_SIZE == 0) {
                try {
                    Thread.sleep(API_PAUSE_MS);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // Wait for already submitted futures
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        if (isCancelRequested(userId)) {
            log.warn("🛑 Delete operation cancelled by user");
        }
        // ------------------------------------------------------------------------

        // Batch delete in DB using IDs
        if (!dbDeleteQueue.isEmpty()) {
            try {
                for (int i = 0; i < dbDeleteQueue.size(); i += BATCH_DB_FLUSH) {
                    int end = Math.min(i + BATCH_DB_FLUSH, dbDeleteQueue.size());
                    // Slices are passed as views of the queue; every task has finished by now, so
                    // the queue no longer changes while they are read.
                    dbService.batchDeleteByIds(dbDeleteQueue.subList(i, end));
                }
                log.info("[DELETE-DB] Batch delete complete → {} entries", dbDeleteQueue.size());
            } catch (Exception e) {
                log.error("[DELETE-DB] Failed batch delete → {}", e.getMessage());
            }
        }

        Duration dur = Duration.between(start, Instant.now());
        log.info("[DELETE-END] user={} total={} deleted={} failed={} skipped={} in {}s",
                userId, ids.size(), deleted.get(), failed.get(), skipped.get(), dur.toSeconds());

        progressService.sendProgress(Map.of(
                "type", "delete",
                "completed", total,
                "total", total
        ));

        // Return results in input order for caller convenience
        return ids.stream()
                .collect(
                        LinkedHashMap::new,
                        (m, id) -> m.put(String.valueOf(id), results.getOrDefault(String.valueOf(id), "Unknown")),
                        Map::putAll
                );
    }

    /**
     * Bulk Trash (Parallel + User Permission + batched DB update)
     * Only allows trashing if file exists in DB.
     */
    public Map<String, String> moveFilesToTrash(String token, String userId, String userEmail, List<String> fileIds) {
        // Both values are needed because ownership is checked against userEmail. Blank ids are
        // counted as skipped but get no result, so they appear as "Unknown" in the output.
        if (userId == null || userId.isBlank() || userEmail == null || userEmail.isBlank()) {
            throw new IllegalArgumentException("userId & userEmail required");
        }

        if (fileIds == null || fileIds.isEmpty()) {
            return Map.of();
        }

        resetCancel(userId);

        Map<String, String> results = new ConcurrentHashMap<>();
        List<String> trashedQueue = Collections.synchronizedList(new ArrayList<>());
        Semaphore concurrency = new Semaphore(MAX_CONCURRENT_OPS);
        AtomicInteger trashed = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        AtomicInteger skipped = new AtomicInteger();
        Instant start = Instant.now();

        // --------------------------- STREAMING FUTURES ---------------------------
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        final int total = fileIds.size();

        for (String id : fileIds) {
            if (isCancelRequested(userId)) {
                log.warn("[TRASH] Cancel detected before starting id={}", id);
                break;
            }

            if (id == null || id.isBlank()) {
                skipped.incrementAndGet();
                continue;
            }

            futures.add(CompletableFuture.runAsync(() -> {
                if (isCancelRequested(userId)) return; // guard
                try {
                    concurrency.acquire();
                    if (isCancelRequested(userId)) {
                        return; // guard after acquire (finally releases the permit)
                    }

                    fileRepo.findById(id).ifPresentOrElse(file -> {
                        if (isCancelRequested(userId)) return; // guard before permission check

                        // Same permission rule as bulkMoveStreamed: owned by email ignoring case,
                        // or holding one of the listed write roles according to
                        // getFilePermissions.
                        boolean owned = userEmail.equalsIgnoreCase(file.getOwnerEmail());
                        boolean canTrash = owned;

                        if (!owned) {
                            try {
                                Map<String, Object> perm = client.getFilePermissions(token, id);
                                String role = perm != null ? (String) perm.get(userEmail) : null;

                                canTrash = role != null &&
                                        List.of("writer", "organizer", "fileorganizer", "contentmanager")
                                                .contains(role.toLowerCase());

                            } catch (Exception e) {
                                log.warn("[TRASH-PERM] {} -> {}", id, e.getMessage());
                            }
                        }

                        if (!canTrash) {
                            skipped.incrementAndGet();
                            results.put(id, "Skipped: No permission");
                            return;
                        }

                        Boolean ok = withRetry(() -> {
                            client.trashFile(token, id);
                            return true;
                        }, "TRASH", id);

                        if (ok != null && ok) {
                            trashed.incrementAndGet();
                            // Progress is sent only for successful trashes, so failures and skips
                            // show up only in the closing event.
                            progressService.sendProgress(Map.of(
                                    "type", "trash",
                                    "completed", trashed.get() + failed.get() + skipped.get(),
                                    "total", total
                            ));
                            trashedQueue.add(id);
                            results.put(id, "Moved to trash successfully");
                        } else {
                            failed.incrementAndGet();
                            results.put(id, "Failed to trash");
                        }

                    }, () -> {
                        skipped.incrementAndGet();
                        results.put(id, "Skipped: Not in DB");
                    });

                } catch (Exception e) {
                    failed.incrementAndGet();
                    results.put(id, "Failed: " + e.getMessage());
                } finally {
                    concurrency.release();
                }
            }, EXECUTOR));

            // Pause after every BATCH_SIZE submissions
            if (futures.size() % BATCH_SIZE == 0) {
                try {
                    Thread.sleep(API_PAUSE_MS);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // Wait for already submitted futures
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        if (isCancelRequested(userId)) {
            log.warn("🛑 Trash operation cancelled by user");
        }
        // ------------------------------------------------------------------------

        // Batch update DB (mark trashed = true)
        if (!trashedQueue.isEmpty()) {
            try {
                // Rows are marked trashed in slices of 200 after all tasks finish; a failure stops
                // the remaining slices and is logged.
                for (int i = 0; i < trashedQueue.size(); i += BATCH_DB_FLUSH) {
                    int end = Math.min(i + BATCH_DB_FLUSH, trashedQueue.size());
                    List<DriveFileEntity> trashedFiles = fileRepo.findAllById(trashedQueue.subList(i, end));
                    trashedFiles.forEach(f -> {
                        f.setTrashed(true);
                        f.setUpdatedAt(LocalDateTime.now());
                    });
                    fileRepo.saveAll(trashedFiles);
                    log.info("[TRASH-DB] Marked {} files as trashed", trashedFiles.size());
                }
                log.info("[TRASH-DB] Batch delete complete → {} trashed items", trashedQueue.size());
            } catch (Exception e) {
                log.error("[TRASH-DB] Batch delete failed → {}", e.getMessage());
            }
        }

        Duration dur = Duration.between(start, Instant.now());
        log.info("[TRASH-END] trashed={} failed={} skipped={} in {}s",
                trashed.get(), failed.get(), skipped.get(), dur.toSeconds());

        progressService.sendProgress(Map.of(
                "type", "trash",
                "completed", total,
                "total", total
        ));

        // Return results in input order
        return fileIds.stream()
                .collect(
                        LinkedHashMap::new,
                        (m, id) -> m.put(String.valueOf(id), results.getOrDefault(String.valueOf(id), "Unknown")),
                        Map::putAll
                );
    }

    /**
     * Restore multiple files from trash in parallel.
     * Returns map fileId -> success (true/false)
     */
    public Map<String, Boolean> restoreFiles(String token, String userId, List<String> fileIds) {
        // Returns true or false per id instead of a status text; unlike bulkRestoreStreamed it
        // takes the ids from the caller, not from subcategoryMap.
        if (fileIds == null || fileIds.isEmpty()) return Collections.emptyMap();

        resetCancel(userId); // reset cancel at start

        Map<String, Boolean> results = new ConcurrentHashMap<>();
        Semaphore concurrency = new Semaphore(MAX_CONCURRENT_OPS);
        Instant start = Instant.now();
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        final int total = fileIds.size();
        AtomicInteger completed = new AtomicInteger();

        // --------------------------- STREAMING FUTURES ---------------------------
        for (String fileId : fileIds) {
            if (isCancelRequested(userId)) {
                log.warn("[RESTORE] Cancel detected before starting fileId={}", fileId);
                break;
            }

            if (fileId == null || fileId.isBlank()) {
                // A null id is stored under the key "null" and reported false.
                results.put(String.valueOf(fileId), false);
                continue;
            }

            futures.add(CompletableFuture.runAsync(() -> {
                if (isCancelRequested(userId)) return; // early guard
                try {
                    concurrency.acquire();
                    if (isCancelRequested(userId)) {
                        return; // guard after acquire (finally releases the permit)
                    }

                    Boolean ok = withRetry(() -> client.restoreFile(token, fileId), "RESTORE", fileId);
                    boolean success = ok != null && ok;
                    // Stored before the DB update, so a failed DB write still reports true.
                    results.put(fileId, success);

                    if (success) {
                        try {
                            fileRepo.findById(fileId).ifPresent(f -> {
                                f.setTrashed(false);
                                f.setUpdatedAt(LocalDateTime.now());
                                fileRepo.save(f); // DB update only if restore succeeded
                                log.info("[RESTORE-DB] 🔄 File details: name={}, owner={}, category={}, source={}, trashFlag={}",
                                        f.getName(),
                                        f.getOwnerEmail(),
                                        f.getCategory(),
                                        f.getSource(),
                                        f.isTrashed());
                            });
                        } catch (Exception dbEx) {
                            log.warn("[RESTORE-DB] {} → {}", fileId, dbEx.getMessage());
                        }
                    }

                    completed.incrementAndGet();
                    progressService.sendProgress(Map.of(
                            "type", "restore",
                            "completed", completed.get(),
                            "total", total
                    ));

                } catch (Exception e) {
                    results.put(fileId, false);
                    log.error("[RESTORE] {} → {}", fileId, e.getMessage());
                } finally {
                    concurrency.release();
                }
            }, EXECUTOR));

            // Pause after every BATCH_SIZE submissions
            if (futures.size() % BATCH_SIZE == 0) {
                try {
                    Thread.sleep(API_PAUSE_MS);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // Wait only for futures submitted before cancel check
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        if (isCancelRequested(userId)) {
            log.warn("🛑 Restore operation cancelled by user");
        }
        // ------------------------------------------------------------------------

        Duration took = Duration.between(start, Instant.now());
        long successCount = results.values().stream().filter(Boolean::booleanValue).count();
        // failedCount counts recorded false values only; ids never started after a cancel are left
        // out of it but map to false in the output.
        long failedCount = results.size() - successCount;

        log.info("[RESTORE-END] ✅ total={} success={} failed={} time={}s",
                fileIds.size(), successCount, failedCount, took.toSeconds());

        progressService.sendProgress(Map.of(
                "type", "restore",
                "completed", total,
                "total", total
        ));

        return fileIds.stream()
                .collect(
                        LinkedHashMap::new,
                        (map, id) -> map.put(String.valueOf(id), results.getOrDefault(String.valueOf(id), false)),
                        Map::putAll
                );
    }

    /**
     * Move multiple files to a new folder.
     * Returns map fileId -> status message for UI.
     */
    public Map<String, String> moveFiles(String token, String userId, String userEmail, List<String> fileIds, String toParentId) {
        // All rows are loaded once up front into fileMap, so each task works on the entity as it
        // stood before the run.
        if (fileIds == null || fileIds.isEmpty()) return Map.of();

        resetCancel(userId); // reset cancel at start

        Map<String, String> results = new ConcurrentHashMap<>();
        Semaphore concurrency = new Semaphore(MAX_CONCURRENT_OPS);
        Instant start = Instant.now();
        AtomicInteger moved = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        AtomicInteger skipped = new AtomicInteger();
        final int total = fileIds.size();

        // One query for every requested id; ids without a row are simply absent from fileMap and
        // are skipped by their task.
        List<DriveFileEntity> files = fileRepo.findAllById(fileIds);
        Map<String, DriveFileEntity> fileMap = files.stream().collect(Collectors.toConcurrentMap(DriveFileEntity::getFileId, f -> f));

        // --------------------------- STREAMING FUTURES ---------------------------
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        log.info("========== 🧩 MOVE PROCESS STARTED ==========");
        log.info("Total files requested for move: {}", total);

        for (String id : fileIds) {
            if (isCancelRequested(userId)) {
                log.warn("[MOVE] Cancel detected before starting id={}", id);
                break;
            }

            if (id == null || id.isBlank()) {
                skipped.incrementAndGet();
                results.put(String.valueOf(id), "Skipped: Invalid ID");
                continue;
            }

            futures.add(CompletableFuture.runAsync(() -> {
                if (isCancelRequested(userId)) return; // guard
                try {
                    concurrency.acquire();
                    if (isCancelRequested(userId)) {
                        return; // guard after acquire (finally releases the permit)
                    }

                    DriveFileEntity file = fileMap.get(id);
                    if (isCancelRequested(userId)) return; // guard before processing

                    if (file == null) {
                        skipped.incrementAndGet();
                        results.put(id, "Skipped: Not in DB");
                        return;
                    }

                    // A null userEmail throws here and the file is recorded as failed; the
                    // permission rule matches the other move and trash methods.
                    boolean owned = userEmail.equalsIgnoreCase(file.getOwnerEmail());
                    boolean canMove = owned;
                    if (!owned) {
                        try {
                            Map<String, Object> perm = client.getFilePermissions(token, id);
                            String role = perm != null ? (String) perm.get(userEmail) : null;
                            canMove = role != null && List.of("writer", "organizer", "fileorganizer", "contentmanager").contains(role.toLowerCase());
                        } catch (Exception e) {
                            log.warn("[MOVE-PERM] {} -> {}", id, e.getMessage());
                        }
                    }
                    if (!canMove) {
                        skipped.incrementAndGet();
                        results.put(id, "Skipped: No permission");
                        return;
                    }

                    Boolean ok = withRetry(() -> {
                        // The parent loaded before the run is passed along with the target folder.
                        client.moveFile(token, id, toParentId, file.getParentId());
                        return true;
                    }, "MOVE", id);

                    if (Boolean.TRUE.equals(ok)) {
                        try {
                            file.setParentId(toParentId);
                            file.setUpdatedAt(LocalDateTime.now());
                            fileRepo.save(file);
                            moved.incrementAndGet();
                            results.put(id, "Moved successfully");
                        } catch (Exception e) {
                            // The Drive move succeeded but the row kept its old parent in the DB;
                            // this file counts as neither moved nor failed in the progress total.
                            results.put(id, "Moved (DB update failed)");
                            log.warn("[MOVE-DB] {} -> {}", id, e.getMessage());
                        }
                    } else {
                        failed.incrementAndGet();
                        results.put(id, "Failed to move");
                    }

                    // Sent after each move attempt; permission and missing-row skips return
                    // earlier and send nothing.
                    progressService.sendProgress(Map.of(
                            "type", "move",
                            "completed", moved.get() + failed.get() + skipped.get(),
                            "total", total
                    ));

                } catch (Exception e) {
                    failed.incrementAndGet();
                    results.put(id, "Failed: " + e.getMessage());
                    log.error("[MOVE] {}", e.getMessage(), e);
                } finally {
                    concurrency.release();
                }
            }, EXECUTOR));

            // Pause after every BATCH_SIZE submissions
            if (futures.size() % BATCH_SIZE == 0) {
                try {
                    Thread.sleep(API_PAUSE_MS);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // Wait only for submitted futures
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        if (isCancelRequested(userId)) {
            log.warn("🛑 Move operation cancelled by user");
        }
        // ------------------------------------------------------------------------

        Duration dur = Duration.between(start, Instant.now());
        log.info("[MOVE-END] total={} moved={} failed={} skipped={} in {}s",
                fileIds.size(), moved.get(), failed.get(), skipped.get(), dur.toSeconds());

        progressService.sendProgress(Map.of(
                "type", "move",
                "completed", total,
                "total", total
        ));

        return fileIds.stream()
                .collect(
                        LinkedHashMap::new,
                        (m, id) -> m.put(String.valueOf(id), results.getOrDefault(String.valueOf(id), "Unknown")),
                        Map::putAll
                );
    }

    /**
     * Builds a forest from a flat folder list: each folder goes under its parent when that parent
     * is in the list, otherwise it becomes a root. Only the roots are returned; deeper folders are
     * reached through getChildren.
     */
    public List<FolderDto> getFolderTree(String token, String userId) {
        List<FolderDto> roots = new ArrayList<>();

        try {
            // 1. Fetch all folders from Drive (safe)
            List<FolderDto> driveFolders = Collections.emptyList();
            try {
                // A fetch failure leaves the list empty, so the result is an empty forest rather
                // than an error.
                driveFolders = client.listFolders(token);
            } catch (Exception e) {
                log.warn("[FOLDER-TREE] Failed to fetch folders from Drive for user {} -> {}", userId, e.getMessage(), e);
            }

            // 2. Build a lookup map
            Map<String, FolderDto> map = new HashMap<>();
            // Copies are made so children are attached to fresh objects, not to the instances the
            // client returned; a repeated id keeps the last copy.
            for (FolderDto f : driveFolders) {
                try {
                    // Fresh copy without children
                    map.put(f.getId(), new FolderDto(f.getId(), f.getName(), f.getParentId()));
                } catch (Exception e) {
                    log.warn("[FOLDER-TREE] Skipping folder {} due to error -> {}", f != null ? f.getId() : null, e.getMessage(), e);
                }
            }

            // 3. Assemble parent-child relationship
            for (FolderDto f : map.values()) {
                try {
                    // Iteration follows HashMap order, so the order of roots and of children is
                    // unspecified. A folder whose parent is the drive root, or was not listed,
                    // becomes a root.
                    if (f.getParentId() != null && map.containsKey(f.getParentId())) {
                        map.get(f.getParentId()).getChildren().add(f);
                    } else {
                        roots.add(f);
                    }
                } catch (Exception e) {
                    log.warn("[FOLDER-TREE] Error while assigning children for folder {} -> {}", f.getId(), e.getMessage(), e);
                }
            }

        } catch (Exception e) {
            log.error("[FOLDER-TREE] Unexpected error building folder tree for user {} -> {}", userId, e.getMessage(), e);
        }

        return roots;
    }

    /**
     * Loads candidate rows, then applies optional filters in order: folders, extension, folder
     * name in path, date range, owners, types and size. Besides one page of files it returns the
     * owners, types, size range and date range found in the filtered set, plus top-level folder
     * names.
     */
    public FilterResponse listFilesWithFullFilter(String token, String userId, FilterDto filter, String source) {
        if (filter == null) throw new IllegalArgumentException("Filter cannot be null");

        // Step 1: Get files
        List<DriveFileEntity> files = new ArrayList<>();
        List<String> sourceList = (source != null && !source.isBlank())
                ? Arrays.stream(source.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList()
                : List.of("mydrive");

        // Check incoming subCategory
        String incomingSub = (filter.getSubCategory() != null && !filter.getSubCategory().isBlank())
                ? filter.getSubCategory().trim()
                : null;

        // When subcategoryMap has ids for incomingSub, those rows are fetched by id in chunks of
        // 1,000 and the break leaves the source loop, so they are used regardless of source;
        // otherwise each source's rows are read.
        for (String src : sourceList) {
            try {
                // Apply subcategory filter if provided
                if (incomingSub != null && !incomingSub.isBlank()) {
                    // Collect matching fileIds from in-memory subcategoryMap
                    Set<String> matchingFileIds = subcategoryMap.getOrDefault(userId, Map.of()).entrySet().stream()
                            .filter(e -> e.getValue() != null && e.getValue().equalsIgnoreCase(incomingSub))
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toSet());

                    if (!matchingFileIds.isEmpty()) {
                        log.info("[LIST-FULL] Fetching only {} files from DB for subcategory='{}'", matchingFileIds.size(), incomingSub);
                        // Fetch only those file entities from DB
                        List<DriveFileEntity> matchedFiles = new ArrayList<>();

                        int batchSize = 1000;
                        List<String> idList = new ArrayList<>(matchingFileIds);
                        for (int i = 0; i < idList.size(); i += batchSize) {
                            int end = Math.min(i + batchSize, idList.size());
                            List<String> subList = idList.subList(i, end);
                            matchedFiles.addAll(fileRepo.findByFileIdIn(subList));
                        }
                        files.addAll(matchedFiles);
                        // skip the full source read
                        break;
                    }
                }

                // Fallback: fetch by source if no subcategory or no cache found
                List<DriveFileEntity> fetched = fileRepo.findByUserIdAndSource(userId, src);
                if (fetched != null) files.addAll(fetched);

            } catch (Exception e) {
                log.warn("[LIST-FULL] Failed to fetch files for userId={} source={} -> {}", userId, src, e.getMessage(), e);
            }
        }

        // Step 2: Build folder tree
        List<FolderDto> allFolders = Collections.emptyList();
        try {
            // getFolderTree returns only root nodes, so allFolders, the folders list in the
            // response and the lookup map in getAllFolderIds cover top-level folders only.
            allFolders = getFolderTree(token, userId);
        } catch (Exception e) {
            log.warn("[LIST-FULL] Failed to build folder tree for user {} -> {}", userId, e.getMessage(), e);
        }

        Set<String> folderIdSet = Collections.emptySet();
        try {
            // Missing folderIds become an empty list, for which getAllFolderIds returns an empty
            // set.
            folderIdSet = getAllFolderIds(allFolders, filter.getFolderIds() == null ? List.of() : filter.getFolderIds());
        } catch (Exception e) {
            log.warn("[LIST-FULL] Failed to collect descendant folder IDs -> {}", e.getMessage(), e);
        }

        // Step 3: Filter files (files with a known extension only)
        Set<String> finalFolderIdSet = folderIdSet;
        List<DriveFileEntity> filtered = files.stream().filter(file -> {
            try {
                if (file == null) return false;

                // Skip folders
                String mime = file.getMimeType();
                // Folders never appear in the result, and rows with no extension or the extension
                // "other" are dropped before any filter applies.
                if ("application/vnd.google-apps.folder".equalsIgnoreCase(mime)) return false;

                // Skip files without an extension or with extension "other"
                if (file.getExt() == null || file.getExt().equalsIgnoreCase("other")) return false;

                // Folder filter: path must contain one of the given folder names
                if (filter.getFolderIds() != null && !filter.getFolderIds().isEmpty()) {
                    // folderIds values are compared as case-insensitive substrings of the stored
                    // path: with path "My Drive > Photos > Trips" the entry "photo" matches; a
                    // null path never matches.
                    String path = file.getPath();
                    boolean belongsToFolder = filter.getFolderIds().stream()
                            .anyMatch(folderName -> path != null &&
                                    path.toLowerCase().contains(folderName.toLowerCase()));
                    if (!belongsToFolder) return false;
                }

                // Date range filter
                LocalDate created;
                try {
                    // A date that is blank or not yyyy-MM-dd drops the file even when no date
                    // filter is set; the startDate and endDate bounds are inclusive.
                    created = LocalDate.parse(nz(file.getDate()));
                } catch (Exception ignore) {
                    return false;
                }
                if (filter.getStartDate() != null && created.isBefore(filter.getStartDate())) return false;
                if (filter.getEndDate() != null && created.isAfter(filter.getEndDate())) return false;

                // Owner filter
                if (filter.getOwners() != null && !filter.getOwners().isEmpty() &&
                        (file.getOwnerEmail() == null || !filter.getOwners().contains(file.getOwnerEmail()))) return false;

                // Type filter (optional)
                if (filter.getTypes() != null && !filter.getTypes().isEmpty() &&
                        (file.getExt() == null || !filter.getTypes().contains(file.getExt()))) return false;

                // Size filter
                long sizeBytes = file.getSizeBytes();
                // Size bounds are exclusive: with minSizeBytes 100 a 100-byte file is dropped, and
                // with maxSizeBytes 500 a 500-byte file is dropped. The owner and type lists above
                // match exactly, case included.
                if (filter.getMinSizeBytes() != null && sizeBytes <= filter.getMinSizeBytes()) return false;
                if (filter.getMaxSizeBytes() != null && sizeBytes >= filter.getMaxSizeBytes()) return false;

                return true;
            } catch (Exception e) {
                log.warn("[LIST-FULL] Skipping file due to filter error -> {}", e.getMessage(), e);
                return false;
            }
        }).toList();

        // Step 4: Extract lists for filters
        Set<String> owners = filtered.stream()
                .map(fil -> {
                    try {
                        return fil.getOwnerEmail();
                    } catch (Exception e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        Set<String> types = filtered.stream()
                .map(fil -> {
                    try {
                        return fil.getExt();
                    } catch (Exception e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // Names of the root folders only, since allFolders holds the forest's roots.
        Set<String> folders = allFolders.stream()
                .map(fd -> {
                    try {
                        return fd.getName();
                    } catch (Exception e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        // Byte sizes become whole MiB by integer division: 3,500,000 bytes gives 3; with no files
        // both values are 0.
        long minSize = filtered.stream()
                .mapToLong(fe -> {
                    try {
                        return fe.getSizeBytes();
                    } catch (Exception e) {
                        return 0;
                    }
                })
                .min()
                .orElse(0) / (1024 * 1024);
        long maxSize = filtered.stream()
                .mapToLong(fe -> {
                    try {
                        return fe.getSizeBytes();
                    } catch (Exception e) {
                        return 0;
                    }
                })
                .max()
                .orElse(0) / (1024 * 1024);

        // Dates that fail to parse are ignored; with no parsable date both ends of the range are
        // null.
        LocalDate minDate = filtered.stream()
                .map(fil -> {
                    try {
                        return LocalDate.parse(nz(fil.getDate()));
                    } catch (Exception e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .min(LocalDate::compareTo)
                .orElse(null);
        LocalDate maxDate = filtered.stream()
                .map(fil -> {
                    try {
                        return LocalDate.parse(nz(fil.getDate()));
                    } catch (Exception e) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .max(LocalDate::compareTo)
                .orElse(null);

        // Step 5: Map DTOs
        List<FileItemDto> dtos = filtered.stream()
                .map(e -> {
                    try {
                        return FileItemDto.builder()
                                .id(e.getFileId())
                                .name(e.getName())
                                .size(FileUtils.formatSize(e.getSizeBytes()))
                                .sizeBytes(e.getSizeBytes())
                                .type(e.getExt())
                                .date(e.getDate())
                                .category(e.getCategory())
                                .subcategory(e.getSubcategory())
                                .trashed(e.isTrashed())
                                .parentId(e.getParentId())
                                .ownerEmail(e.getOwnerEmail())
                                .ownerName(e.getOwnerName())
                                .contentHash(e.getContentHash())
                                .path(e.getPath())
                                .build();
                    } catch (Exception ex) {
                        log.warn("[LIST-FULL] Failed to map file {} -> {}", e.getFileId(), ex.getMessage(), ex);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();
        int page = Math.max(filter.getPage(), 0);
        // A size of 0 or less means 100. Unlike listFiles, totalPages can be 0 when nothing
        // matches; 250 files at size 100 give 3 pages, and page 3 is empty.
        int size = filter.getSize() > 0 ? filter.getSize() : 100;
        int fromIndex = page * size;
        int toIndex = Math.min(fromIndex + size, dtos.size());

        List<FileItemDto> pageContent = (fromIndex >= dtos.size())
                ? Collections.emptyList()
                : dtos.subList(fromIndex, toIndex);

        // Step 6: Return FilterResponse
        return FilterResponse.builder()
                .files(pageContent)
                .owners(owners)
                .types(types)
                .folders(folders)
                .minSizeMb(minSize)
                .maxSizeMb(maxSize)
                .startDate(minDate)
                .endDate(maxDate)
                .totalElements(dtos.size())
                .totalPages((int) Math.ceil((double) dtos.size() / size))
                .pageSize(size)
                .pageNumber(page)
                .build();
    }


    public String getFileWebViewLink(String fileId) {
        try {
            // A missing row or any other failure returns null instead of throwing.
            DriveFileEntity file = fileRepo.findById(fileId)
                    .orElseThrow(() -> new NoSuchElementException("File not found: " + fileId));

            log.info("[DB-READ] Read file={} id={} link={}",
                    file.getName(), fileId, file.getWebViewLink());

            return file.getWebViewLink();
        } catch (Exception e) {
            log.error("[WEBVIEW-LINK] Failed to get webViewLink for file {} -> {}", fileId, e.getMessage(), e);
            return null;
        }
    }

    /**
     * These three calls pass straight to the client with no caching and no DB access.
     */
    public List<Map<String, String>> getSharedDrives(String token) {
        return client.listSharedDrives(token);
    }

    public List<FolderDto> listTopLevelFoldersFast(String token) {
        return client.listTopLevelFolders(token);
    }

    public List<FolderDto> listSubFoldersFast(String token, String parentId) {
        return client.listSubFolders(token, parentId);
    }

    private Set<String> getAllFolderIds(List<FolderDto> allFolders, List<String> selectedIds) {
        Set<String> result = new HashSet<>();
        // Returns the selected ids found in allFolders plus every descendant reached through
        // getChildren; an empty or null input on either side gives an empty set.
        if (allFolders == null || allFolders.isEmpty() || selectedIds == null || selectedIds.isEmpty()) return result;

        try {
            // 1. Build map for fast lookup
            Map<String, FolderDto> map = new HashMap<>();
            for (FolderDto f : allFolders) {
                try {
                    if (f != null && f.getId() != null) {
                        map.put(f.getId(), f);
                    }
                } catch (Exception e) {
                    log.warn("[FOLDER-ID-MAP] Skipping folder due to error -> {}", e.getMessage(), e);
                }
            }

            // 2. Collect selected and all descendant folder IDs
            for (String id : selectedIds) {
                try {
                    // An id not present in the map adds nothing to the result.
                    collectDescendants(id, map, result);
                } catch (Exception e) {
                    log.warn("[FOLDER-ID-COLLECT] Failed to collect descendants for folder {} -> {}", id, e.getMessage(), e);
                }
            }

        } catch (Exception e) {
            log.error("[FOLDER-ID] Unexpected error in getAllFolderIds -> {}", e.getMessage(), e);
        }
        return result;
    }

    private void collectDescendants(String id, Map<String, FolderDto> map, Set<String> result) {
        if (id == null || map == null || result == null) return;

        try {
            // Each folder is added before its children are visited, and only ids present in the
            // map are added or followed.
            if (!map.containsKey(id)) return;

            result.add(id);
            FolderDto f = map.get(id);

            if (f.getChildren() != null) {
                for (FolderDto c : f.getChildren()) {
                    try {
                        collectDescendants(c.getId(), map, result);
                    } catch (Exception e) {
                        log.warn("[COLLECT-DESC] Skipping child folder {} due to error -> {}", c != null ? c.getId() : null, e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            log.warn("[COLLECT-DESC] Failed to process folder {} -> {}", id, e.getMessage(), e);
        }
    }


    private long parseLongSafe(Object v) {
        try {
            // String.valueOf lets any value be parsed: a Long 123 or the text "123" give 123,
            // while null (which becomes "null"), a blank string or a Double such as 1.5E10 fail
            // and give 0.
            return Long.parseLong(String.valueOf(v));
        } catch (Exception e) {
            return 0L;
        }
    }

    private static String nz(String s, String def) {
        // Blank counts as missing here: nz("  ", "x") gives "x", while the one-argument nz keeps "
        // " and only turns null into "".
        return (s == null || s.isBlank()) ? def : s;
    }

    private String nz(String s) {
        return s == null ? "" : s;
    }
}
