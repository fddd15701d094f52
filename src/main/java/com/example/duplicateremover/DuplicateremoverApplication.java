/*
 * Standard Spring Boot entry point; DesktopLauncher also passes this class to
 * SpringApplication.run from its worker thread.
 */
package com.example.duplicateremover;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DuplicateremoverApplication {

    public static void main(String[] args) {
        SpringApplication.run(DuplicateremoverApplication.class, args);
    }

}
