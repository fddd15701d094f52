package com.example.duplicateremover;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;

import com.example.duplicateremover.entity.DriveFileEntity;
import com.example.duplicateremover.repository.DriveFileRepository;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DriveJobsTest extends StandInTestSupport {

    /**
     * The two personal sources, passed as one comma-separated sources value.
     */
    private static final String BOTH = "mydrive,sharedwithme";

    @Autowired
    private DriveFileRepository fileRepo;

    /**
     * Resetting both the GoogleStandIn store and the cache keeps items trashed, moved or deleted
     * by earlier tests from leaking in. The sign-in follows the redirects through the
     * GoogleStandIn authorize endpoint and must land on /user-logged-in.
     */
    @BeforeEach
    void freshDriveAndSignIn() throws Exception {
        STAND_IN.reset();
        fileRepo.deleteAll();
        HttpResponse<String> landing = signIn();
        assertThat(landing.uri().getPath()).isEqualTo("/user-logged-in");
    }

    // J6
    @Test
    void signedInUserIsTheSeedsUser() throws Exception {
        JsonNode user = json(get("/api/drive/user-info"));

        assertThat(user.path("name").asText()).isEqualTo("Alice Example");
        assertThat(user.path("email").asText()).isEqualTo("alice@example.com");
    }

    // J7
    @Test
    void tokensAreTheOnesTheSignInIssued() throws Exception {
        // GoogleStandIn issues access tokens prefixed sa- and refresh tokens prefixed sr-, so the
        // prefixes show the backend hands back the tokens from this sign-in.
        assertThat(get("/api/drive/getAccessToken").body()).startsWith("sa-");
        assertThat(get("/api/drive/getRefreshToken").body()).startsWith("sr-");
    }

    // J8
    @Test
    void logoutEndsTheSession() throws Exception {
        // The same cookie jar gets 401 afterwards, so the session on the server is gone.
        assertThat(post("/api/drive/logout", null).statusCode()).isEqualTo(200);

        assertThat(get("/api/drive/user-info").statusCode()).isEqualTo(401);
    }

    // J9
    @Test
    void scanStoresEachSourceWithPaths() throws Exception {
        // Scans a shared drive by its id, then a folder source whose id, fld-gone, is not itself
        // among the stored ids, yet its child f-orphan is stored with the source folder:fld-gone.
        scan("mydrive,sharedwithme,0ATeamDrive");
        scan("folder:fld-gone");

        Map<String, DriveFileEntity> stored = stored();
        // containsOnlyKeys fails on an extra id as well as a missing one.
        assertThat(stored).containsOnlyKeys("fld-projects", "fld-archive", "fld-empty", "f-notes", "f-notes-copy",
                "f-photo", "f-photo-1", "f-video", "f-old", "f-empty", "f-emptydoc", "f-tmp", "f-readme", "f-drawing",
                "f-drawing-copy", "f-trashed", "f-shared", "f-team", "f-orphan");
        assertThat(stored.get("f-notes").getPath()).isEqualTo("My Drive > Projects");
        // The copy's contentHash equals the original's md5Checksum, which is how the two pair up
        // as content duplicates.
        assertThat(stored.get("f-notes").getMd5Checksum()).isEqualTo(stored.get("f-notes-copy").getContentHash());
        assertThat(stored.get("f-shared").getSource()).isEqualTo("sharedwithme");
        // A file of the shared drive takes the drive's name as its path.
        assertThat(stored.get("f-team").getPath()).isEqualTo("Team Drive");
        assertThat(stored.get("f-orphan").getSource()).isEqualTo("folder:fld-gone");
        assertThat(stored.get("f-video").getSubcategory()).isEqualTo("video"); // a generic binary type goes by its extension
    }

    // J9: as many sources at once as the client has scan threads, and more
    @Test
    void scanOfManySourcesAtOnceFinishes() throws Exception {
        // Mirrors the client's scan thread count: four per processor, at least 2 processors
        // counted, capped at 64. It then adds twice that many folder sources; for example, 8
        // processors give 32 threads and 64 extra sources. Those folders hold no items in the
        // GoogleStandIn store, so each listing comes back empty but still takes a thread.
        int threads = Math.min(64, Math.max(2, Runtime.getRuntime().availableProcessors()) * 4);
        StringBuilder sources = new StringBuilder("mydrive");
        for (int i = 0; i < 2 * threads; i++) sources.append(",folder:fld-none").append(i);

        // The 60 s timeout turns a scan that never finishes into a failure rather than a stuck
        // build.
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(APP + "/api/drive/refresh?sources=" + sources))
                .timeout(Duration.ofSeconds(60)).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());

        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(stored()).containsKey("f-notes");
    }

    // J9: a listing that fails leaves the cache as it was
    @Test
    void failedScanKeepsTheCache() throws Exception {
        scan("sharedwithme");
        // The access token the backend holds now gets 401 from Drive, so the second scan can't
        // rely on it; the files from the first scan must still be cached.
        STAND_IN.revokeAccessTokens();

        scan("sharedwithme");

        assertThat(stored()).containsKey("f-shared");
    }

    // J9: a later scan sees what changed in Drive
    @Test
    void rescanDropsFilesGoneFromDrive() throws Exception {
        scan("mydrive");
        HttpResponse<String> deleted = post("/api/drive/delete/bulk", List.of("f-readme"));
        assertThat(json(deleted).path("f-readme").asText()).isEqualTo("Deleted successfully");
        // The row is put back by hand after the delete, so the next scan must drop it because
        // Drive no longer has the file, not because the delete already removed it.
        fileRepo.save(DriveFileEntity.builder().fileId("f-readme").userId("1001").source("mydrive").name("README").build());

        scan("mydrive");

        assertThat(stored()).doesNotContainKey("f-readme").containsKey("f-notes");
    }

    // J10
    @Test
    void storageSummaryMatchesTheSeed() throws Exception {
        JsonNode summary = json(get("/api/drive/storage/summary?sources=" + BOTH));

        // total matches the seed's storage limit in GB.
        assertThat(summary.path("total").asInt()).isEqualTo(15);
        // used is in units of 2^30 bytes: multiplied by 1,073,741,824 it must come within one byte
        // of 2,097,357 bytes.
        assertThat(summary.path("used").asDouble() * 1_073_741_824).isCloseTo(2_097_357, offset(1.0));
        // The duplicate storage is in units of 2^20 bytes; 140 bytes within 0.01.
        assertThat(summary.path("duplicateFilesStorage").asDouble() * 1024 * 1024).isCloseTo(140, offset(0.01));
        assertThat(summary.path("emptyFoldersCount").asLong()).isEqualTo(1);
        assertThat(summary.path("notOwnedFilesCount").asLong()).isEqualTo(1);
    }

    // J11 (and slips 3 and 5: temporary with extensionless files, the empty Google Doc)
    @Test
    void listsEachSubcategoryExactlyTheSeedCases() throws Exception {
        scan(BOTH);
        // Each key is the query that selects one subcategory; the value is the exact set of names
        // it must list, and totalElements must equal its size.
        Map<String, List<String>> expected = new LinkedHashMap<>();
        expected.put("subcategoryId=large", List.of("video.mp4"));
        expected.put("subcategoryId=old", List.of("old-budget.xlsx"));
        expected.put("subcategoryId=duplicates", List.of("notes.txt", "notes-copy.txt", "photo.jpg", "photo (1).jpg",
                "Diagram", "Diagram copy"));
        expected.put("subcategoryId=duplicates-in-folder", List.of("photo.jpg", "photo (1).jpg"));
        expected.put("subcategoryId=not-owned", List.of("shared-plan.pdf"));
        expected.put("subcategoryId=hidden", List.of("orphan.txt"));
        expected.put("subcategoryId=empty", List.of("empty.txt", "Empty Doc"));
        expected.put("subcategoryId=temporary", List.of("cache.tmp"));
        expected.put("subcategoryId=trash", List.of("draft.docx"));
        expected.put("subcategoryId=folders-by-category-empty", List.of("Empty Folder"));
        expected.put("subcategoryId=type&type=pdf", List.of("shared-plan.pdf"));
        expected.put("subcategoryId=txt", List.of("notes.txt", "notes-copy.txt", "empty.txt"));
        expected.put("subcategoryId=JPG Image", List.of("photo.jpg", "photo (1).jpg"));

        for (Map.Entry<String, List<String>> e : expected.entrySet()) {
            JsonNode page = list(e.getKey());
            assertThat(names(page.path("content"))).as(e.getKey()).containsExactlyInAnyOrderElementsOf(e.getValue());
            assertThat(page.path("totalElements").asInt()).as(e.getKey()).isEqualTo(e.getValue().size());
        }
        assertThat(list("categoryId=browse-file-groups").path("totalElements").asInt()).isEqualTo(13);
    }

    // J11: paging and totals
    @Test
    void listingIsPagedWithTotals() throws Exception {
        scan("mydrive");

        JsonNode page = list("categoryId=browse-file-groups&page=0&size=5");

        assertThat(page.path("content")).hasSize(13); // pages are at least 20 long
        assertThat(page.path("totalPages").asInt()).isEqualTo(1);
        // The extra totals are checked separately from the page content.
        assertThat(page.path("extra").path("totalAllFiles").asLong()).isEqualTo(14);
        assertThat(page.path("extra").path("totalFoldersCount").asLong()).isEqualTo(3);
        assertThat(page.path("extra").path("totalEmptyFoldersCount").asLong()).isEqualTo(1);
    }

    // J12
    @Test
    void actsOnEveryListedFile() throws Exception {
        scan("mydrive");

        list("subcategoryId=duplicates-in-folder");
        // keep=oldest keeps f-photo and trashes its copy f-photo-1.
        post("/api/drive/trash/all", Map.of("subcategoryId", "duplicates-in-folder", "keep", "oldest"));
        assertThat(STAND_IN.item("f-photo-1").get("trashed")).isEqualTo(true);
        assertThat(STAND_IN.item("f-photo").get("trashed")).isNotEqualTo(true);

        list("subcategoryId=temporary");
        // Once temporary was listed, asking for another subcategory changes nothing in Drive.
        post("/api/drive/trash/all", Map.of("subcategoryId", "old")); // not the listed subcategory: nothing is done
        assertThat(STAND_IN.item("f-tmp").get("trashed")).isNotEqualTo(true);
        post("/api/drive/trash/all", Map.of("subcategoryId", "temporary"));
        assertThat(STAND_IN.item("f-tmp").get("trashed")).isEqualTo(true);
        assertThat(stored().get("f-tmp").isTrashed()).isTrue();

        list("subcategoryId=trash");
        // Restoring the trash listing brings back each trashed item: f-tmp and f-photo-1 trashed
        // earlier here, and f-trashed from the seed.
        post("/api/drive/restore/all", Map.of("subcategoryId", "trash"));
        assertThat(STAND_IN.item("f-tmp").get("trashed")).isEqualTo(false);
        assertThat(STAND_IN.item("f-trashed").get("trashed")).isEqualTo(false);
        assertThat(stored().get("f-trashed").isTrashed()).isFalse();
        assertThat(STAND_IN.item("f-photo-1").get("trashed")).isEqualTo(false);

        list("subcategoryId=duplicates-in-folder");
        // keep=newest deletes f-photo and keeps f-photo-1, the reverse of the keep=oldest choice
        // above.
        post("/api/drive/delete/all", Map.of("subcategoryId", "duplicates-in-folder", "keep", "newest"));
        assertThat(STAND_IN.item("f-photo")).isNull();
        assertThat(STAND_IN.item("f-photo-1")).isNotNull();
        assertThat(stored()).doesNotContainKey("f-photo").containsKey("f-photo-1");

        list("subcategoryId=old");
        // A move leaves the single target folder as the only parent, both in Drive and in the
        // cached parentId.
        post("/api/drive/move/all", Map.of("subcategoryId", "old", "toParentId", "fld-projects"));
        assertThat(STAND_IN.item("f-old").get("parents")).isEqualTo(List.of("fld-projects"));
        assertThat(stored().get("f-old").getParentId()).isEqualTo("fld-projects");
    }

    // J12: without a subcategory nothing is done
    @Test
    void actionOnAllNeedsASubcategory() throws Exception {
        assertThat(post("/api/drive/trash/all", Map.of()).statusCode()).isEqualTo(400);
        // A move needs toParentId as well as a subcategory.
        assertThat(post("/api/drive/move/all", Map.of("subcategoryId", "old")).statusCode()).isEqualTo(400);
    }

    // J13
    @Test
    void actsOnSelectedFiles() throws Exception {
        scan("mydrive");

        // Each selected-file action answers a JSON object keyed by file id with a per-file result:
        // text, or a boolean for restore.
        assertThat(json(post("/api/drive/trash", List.of("f-readme"))).path("f-readme").asText())
                .isEqualTo("Moved to trash successfully");
        assertThat(STAND_IN.item("f-readme").get("trashed")).isEqualTo(true);
        assertThat(stored().get("f-readme").isTrashed()).isTrue();

        assertThat(json(post("/api/drive/restore", List.of("f-readme"))).path("f-readme").asBoolean()).isTrue();
        assertThat(STAND_IN.item("f-readme").get("trashed")).isEqualTo(false);
        assertThat(stored().get("f-readme").isTrashed()).isFalse();

        assertThat(json(post("/api/drive/move", Map.of("fileIds", List.of("f-readme"), "toParentId", "fld-archive")))
                .path("f-readme").asText()).isEqualTo("Moved successfully");
        assertThat(STAND_IN.item("f-readme").get("parents")).isEqualTo(List.of("fld-archive"));
        assertThat(stored().get("f-readme").getParentId()).isEqualTo("fld-archive");

        // The id not in the cache is skipped with its own message, while the known id in the same
        // request is still deleted.
        assertThat(json(post("/api/drive/delete/bulk", List.of("f-readme", "f-unknown"))).path("f-unknown").asText())
                .isEqualTo("Skipped: Not in DB");
        assertThat(STAND_IN.item("f-readme")).isNull();
        assertThat(stored()).doesNotContainKey("f-readme");
    }

    // J13: files of others need a writer's or organizer's role
    @Test
    void filesOfOthersNeedAnEditingRole() throws Exception {
        scan("sharedwithme,0ATeamDrive");

        // Both ids go in one request, so a refused file doesn't stop the other.
        JsonNode result = json(post("/api/drive/trash", List.of("f-shared", "f-team")));

        assertThat(result.path("f-shared").asText()).isEqualTo("Skipped: No permission");
        assertThat(STAND_IN.item("f-shared").get("trashed")).isNotEqualTo(true);
        assertThat(result.path("f-team").asText()).isEqualTo("Moved to trash successfully");
    }

    // slip 1: a failed move is reported and leaves the cache as it was
    @Test
    void moveToAMissingFolderFails() throws Exception {
        scan("mydrive");

        // GoogleStandIn answers 404 when addParents names an id that is not a folder, so Drive
        // keeps the old parent.
        JsonNode result = json(post("/api/drive/move", Map.of("fileIds", List.of("f-readme"), "toParentId", "no-such-folder")));

        assertThat(result.path("f-readme").asText()).isNotEqualTo("Moved successfully");
        // The cached parent must stay the root id the file had before the move.
        assertThat(stored().get("f-readme").getParentId()).isEqualTo("0AAliceRoot");
        assertThat(STAND_IN.item("f-readme").get("parents")).isEqualTo(List.of("0AAliceRoot"));
    }

    // J14
    @Test
    void foldersAsTreeTopLevelAndSubfolders() throws Exception {
        // The cache is empty and no scan has run, so these folder lists come from Drive. Only
        // /folders/top adds the shared drive to the three top folders of My Drive.
        assertThat(names(json(get("/api/drive/folders")))).containsExactlyInAnyOrder("Projects", "Archive", "Empty Folder");
        assertThat(names(json(get("/api/drive/folders/top"))))
                .containsExactlyInAnyOrder("Projects", "Archive", "Empty Folder", "Team Drive");
        assertThat(names(json(get("/api/drive/folders/root/sub")))).containsExactlyInAnyOrder("Projects", "Archive", "Empty Folder");
        assertThat(json(get("/api/drive/folders/fld-projects/sub"))).isEmpty();
    }

    // J15
    @Test
    void filterByTypeWithFacets() throws Exception {
        scan(BOTH);

        // types filters by extension across both sources.
        JsonNode result = json(post("/api/drive/files/filter?sources=" + BOTH, Map.of("types", List.of("txt", "pdf"))));

        assertThat(names(result.path("files")))
                .containsExactlyInAnyOrder("notes.txt", "notes-copy.txt", "empty.txt", "shared-plan.pdf");
        // owners holds the distinct owner emails of the matching files: two owners for four files.
        assertThat(result.path("owners")).extracting(JsonNode::asText)
                .containsExactlyInAnyOrder("alice@example.com", "bob@example.com");
        assertThat(result.path("totalElements").asInt()).isEqualTo(4);
    }

    // slip 4: the files of a subcategory count once, whatever the number of sources
    @Test
    void filterOfAListedSubcategoryOverSeveralSources() throws Exception {
        scan(BOTH);
        list("subcategoryId=duplicates-in-folder");

        // With two sources named, each file of the subcategory must still appear once: two names
        // and a total of 2.
        JsonNode result = json(post("/api/drive/files/filter?sources=" + BOTH, Map.of("subCategory", "duplicates-in-folder")));

        assertThat(names(result.path("files"))).containsExactlyInAnyOrder("photo.jpg", "photo (1).jpg");
        assertThat(result.path("totalElements").asInt()).isEqualTo(2);
    }

    // J16 (and slip 3: files without an extension)
    @Test
    void fileSummaryPerType() throws Exception {
        scan("mydrive");

        JsonNode summary = json(get("/api/drive/files/summary/multi-source?sources=mydrive"));

        Map<String, Long> counts = new LinkedHashMap<>();
        summary.forEach(row -> counts.put(row.path("type").asText(), row.path("totalFiles").asLong()));
        // The empty type collects files without an extension, three of them in My Drive.
        assertThat(counts).containsEntry("txt", 3L).containsEntry("jpg", 2L).containsEntry("docx", 2L)
                .containsEntry("mp4", 1L).containsEntry("", 3L);
    }

    // J17
    @Test
    void openAnswersTheWebViewLink() throws Exception {
        scan("mydrive");

        // GoogleStandIn builds file links as .../file/d/<id>/view, so the backend must pass the
        // link through unchanged.
        assertThat(json(get("/api/drive/file/f-notes/open")).path("webViewLink").asText())
                .isEqualTo("https://drive.google.com/file/d/f-notes/view");
        assertThat(get("/api/drive/file/f-unknown/open").statusCode()).isEqualTo(404);
    }

    // J18
    @Test
    void sharedDrivesAreListed() throws Exception {
        JsonNode drives = json(get("/api/drive/shared-drives"));

        assertThat(drives).hasSize(1);
        assertThat(drives.get(0).path("id").asText()).isEqualTo("0ATeamDrive");
        assertThat(drives.get(0).path("name").asText()).isEqualTo("Team Drive");
    }

    // J19
    @Test
    void progressEventsWhileABulkActionRuns() throws Exception {
        scan("mydrive");
        List<String> events = new CopyOnWriteArrayList<>();
        // The progress endpoint streams server-sent events. ofLines hands over each line as it
        // arrives, and the one-second sleep gives the stream time to open before the action
        // starts.
        http.sendAsync(HttpRequest.newBuilder(URI.create(APP + "/api/drive/progress")).build(),
                HttpResponse.BodyHandlers.ofLines()).thenAccept(r -> r.body().forEach(events::add));
        Thread.sleep(1000);

        post("/api/drive/trash", List.of("f-readme"));

        // An event counts when its data: line carries JSON with type trash.
        await(() -> events.stream().anyMatch(e -> e.startsWith("data:") && e.contains("\"type\":\"trash\"")));
    }

    // J20
    @Test
    void cancelStopsARunningScan() throws Exception {
        // The scan runs on another thread, so this one can cancel it while it runs.
        CompletableFuture<HttpResponse<String>> scan = CompletableFuture.supplyAsync(() -> {
            try {
                return post("/api/drive/refresh?sources=mydrive", null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Waits until some thread's stack shows fetchFolderFiles, the sign that the scan has
        // reached Drive.
        await(() -> Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("fetchFolderFiles"))));
        // Holding the monitor blocks the synchronized Drive handler of GoogleStandIn, so the
        // cancel reaches the backend while the scan still waits on Drive.
        synchronized (STAND_IN) { // the stand-in answers no Drive request meanwhile
            JsonNode answer = json(post("/api/drive/cancel", Map.of("type", "drive-fetch")));
            assertThat(answer.path("cancelType").asText()).isEqualTo("drive-fetch");
        }

        // A cancelled scan still answers 200 but stores nothing from My Drive.
        assertThat(scan.get().statusCode()).isEqualTo(200);
        assertThat(stored()).doesNotContainKey("f-notes");
        // Cancelling drive-action with nothing running still reports success.
        assertThat(json(post("/api/drive/cancel", Map.of("type", "drive-action"))).path("success").asBoolean()).isTrue();
    }

    /**
     * sources is a comma-separated list; each scan must answer 200.
     */
    private void scan(String sources) throws Exception {
        assertThat(post("/api/drive/refresh?sources=" + sources, null).statusCode()).isEqualTo(200);
    }

    /**
     * Lists over both sources. The only escaping is of spaces, as in JPG Image, which become %20.
     */
    private JsonNode list(String query) throws Exception {
        return json(get("/api/drive/files?sources=" + BOTH + "&" + query.replace(" ", "%20")));
    }

    /**
     * Reads the cache straight from the repository, keyed by file id, without going through the
     * HTTP API.
     */
    private Map<String, DriveFileEntity> stored() {
        Map<String, DriveFileEntity> byId = new LinkedHashMap<>();
        fileRepo.findAll().forEach(f -> byId.put(f.getFileId(), f));
        return byId;
    }

    /**
     * Collects the name field of each element of a JSON array; a missing name gives an empty
     * string.
     */
    private static List<String> names(JsonNode items) {
        List<String> names = new ArrayList<>();
        items.forEach(item -> names.add(item.path("name").asText()));
        return names;
    }

    /**
     * Polls every 2 ms and fails the test once 10 s have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("waited 10 s").isLessThan(end);
            Thread.sleep(2);
        }
    }
}
