/*
 * Names the files to move and the parent they go under. Both fields carry Bean Validation
 * constraints.
 */
package com.example.duplicateremover.dto;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MoveFilesDto {
    @NotEmpty
    private List<String> fileIds;

    @NotNull
    private String toParentId;

}
