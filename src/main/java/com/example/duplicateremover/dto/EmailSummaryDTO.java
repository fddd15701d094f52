/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.example.duplicateremover.dto;

public class EmailSummaryDTO {
}
