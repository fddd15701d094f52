/*
 * Declares a UserRepository interface that has no methods.
 */
package com.example.duplicateremover.repository;

public interface UserRepository {
}
