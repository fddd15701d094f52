/*
 * Carries the criteria for a file search: a date range, owners, types, byte-size bounds and
 * folders, plus a zero-based page number and a page size. Lombok generates the accessors, a
 * builder and both constructors.
 */
package com.example.duplicateremover.dto;

import java.time.LocalDate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FilterDto {
    private String subCategory;
    private LocalDate startDate;
    private LocalDate endDate;
    private List<String> owners;
    private List<String> types;
    private Long minSizeBytes;       // optional numeric size filters
    private Long maxSizeBytes;
    private List<String> folderIds;  // multiple selected folders
    private List<FolderDto> folders;
    @Builder.Default
    private int page = 0;            // default first page
    @Builder.Default
    private int size = 100;          // default items per page
}
