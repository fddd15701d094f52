/*
 * Declares an empty class with no fields or methods.
 */
package com.example.duplicateremover.dto;

public class ForwardRequest {
}
