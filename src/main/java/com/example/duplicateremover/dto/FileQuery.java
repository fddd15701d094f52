/*
 * Holds file filter and paging options as a Lombok bean, built by the builder or by setters.
 */
package com.example.duplicateremover.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class FileQuery {

    private String keep;
    private String sources;
    private String driveId;
    private String folderId;
    private String categoryId;
    private String subcategoryId;
    private String type;
    /**
     * Boxed like the next field, so an unset value stays null rather than zero.
     */
    private Long minSizeMb;            // minimum size
    private Integer olderThanYears;
    private String startDate;
    private String endDate;
    private String toParentId;

    /**
     * Primitives, so when unset page and size default to zero and forceRefresh to false.
     */
    private int page;
    private int size;
    private boolean forceRefresh;
}
