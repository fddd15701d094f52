/*
 * Declares a User class that has no fields or methods.
 */
package com.example.duplicateremover.entity;

public class User {
}
