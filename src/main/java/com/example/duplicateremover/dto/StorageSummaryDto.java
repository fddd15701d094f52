/*
 * Storage summary in the units noted on each field, where total is whole gigabytes only, plus
 * counts of hidden files, files not owned and empty folders.
 */
package com.example.duplicateremover.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StorageSummaryDto {
    private int total;                     // GB
    private double used;                   // GB
    private double free;                   // GB
    private double duplicateFilesStorage;  // MB
    private long hiddenFilesCount;
    private long notOwnedFilesCount;
    private long emptyFoldersCount;
}
