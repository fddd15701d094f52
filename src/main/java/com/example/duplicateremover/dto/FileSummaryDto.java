/*
 * Holds one file summary row with Lombok accessors, equality and builder.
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
public class FileSummaryDto {
    private String fileType;
    private String type;
    private String category;
    private Long totalFiles;
    /**
     * Kept as text, unlike the numeric count.
     */
    private String storageUsed;
}
