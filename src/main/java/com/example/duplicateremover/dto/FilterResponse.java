/*
 * Holds one page of matched files, the distinct owners, types and folders found, a date range, and
 * paging counts.
 */
package com.example.duplicateremover.dto;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FilterResponse {
    List<FileItemDto> files;
    Set<String> owners;
    Set<String> types;
    Set<String> folders;

    /**
     * These bounds are whole megabytes, while FilterDto takes bytes.
     */
    long minSizeMb;
    long maxSizeMb;
    LocalDate startDate;
    LocalDate endDate;

    // Pagination metadata
    int totalElements;
    int totalPages;
    int pageSize;
    int pageNumber;      // 0-based
}
