/*
 * Declares an OAuthHandle class that has no fields or methods.
 */
package com.example.duplicateremover.service;

public class OAuthHandle {
}
