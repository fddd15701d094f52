/*
 * Declares an empty, unannotated controller class with no fields or methods.
 */
package com.example.duplicateremover.controller;

public class ModerAuthController {
}
