/*
 * Node of a folder tree linked to its parent by id; children starts as an empty mutable list, so
 * the constructor leaves nodes ready to have subfolders appended.
 */
package com.example.duplicateremover.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class FolderDto {
    private String id;
    private String name;
    private String parentId;
    private List<FolderDto> children = new ArrayList<>();

    public FolderDto(String id, String name, String parentId) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
    }
}
