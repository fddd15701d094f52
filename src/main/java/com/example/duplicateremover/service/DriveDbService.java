/*
 * Deletes stored Drive file rows through DriveFileRepository. deleteMissingFilesSafe runs in a new
 * transaction, splits the id set into chunks of at most BATCH_SIZE and issues one native delete
 * per chunk, logging each count. batchDeleteByIds removes rows by primary key in a single batch
 * call, joining the caller's transaction or starting one.
 */
package com.example.duplicateremover.service;

import com.example.duplicateremover.repository.DriveFileRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class DriveDbService {

    private final DriveFileRepository fileRepo;

    /**
     * Caps how many ids go into one IN list, keeping each statement's parameter count bounded.
     */
    private static final int BATCH_SIZE = 500;

    /**
     * REQUIRES_NEW suspends any caller transaction, so these deletes commit or roll back on their
     * own. A runtime failure in any chunk rolls back every chunk of this call, because all of them
     * share this one transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void deleteMissingFilesSafe(
            String userId,
            String source,
            Set<String> toDelete
    ) {
        if (toDelete == null || toDelete.isEmpty()) return;

        // Copies the set into a list so that it can be sliced by index; the order of ids follows
        // the set's iteration order.
        List<String> ids = new ArrayList<>(toDelete);
        int total = ids.size();

        // Example: 1,203 ids give chunks 0–500, 500–1000 and 1000–1203.
        for (int i = 0; i < total; i += BATCH_SIZE) {

            int end = Math.min(i + BATCH_SIZE, total);
            // subList is a view over ids, so ids must not change while a chunk is being used.
            List<String> batch = ids.subList(i, end);

            try {
                int deleted = fileRepo.deleteBatchNative(
                        userId,
                        source,
                        batch
                );

                log.info(
                        "[CACHE] ✅ Batch deleted = {} ({}–{})",
                        deleted, i, end
                );

            } catch (Exception ex) {
                log.error(
                        "[CACHE] ❌ Batch delete failed ({}–{})",
                        i, end, ex
                );
                throw ex; // the caller learns that stale rows stay
            }
        }

        // total counts the requested ids, not the rows removed; ids that matched no row are
        // counted too.
        log.info("[CACHE] ✅ TOTAL deleted safely = {}", total);
    }

    @Transactional
    public void batchDeleteByIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) return;
        // deleteAllByIdInBatch issues one delete by primary key (fileId) without loading the
        // entities first.
        fileRepo.deleteAllByIdInBatch(ids);
    }
}
