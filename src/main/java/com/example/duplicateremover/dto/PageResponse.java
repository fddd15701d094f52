/*
 * One page of results with totals and page numbers, plus a free-form extra map for values that go
 * along with the page.
 */
package com.example.duplicateremover.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PageResponse<T> {
    private List<T> content;
    private long totalElements;
    private int totalPages;
    private int size;
    private int number;          // 0-based page
    private Map<String, Object> extra;
}
