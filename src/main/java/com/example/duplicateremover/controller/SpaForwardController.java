/*
 * Forwards four front-end route paths internally to /index.html, so the server returns that page
 * for them instead of looking for a handler at the path.
 */
package com.example.duplicateremover.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class SpaForwardController {
    @GetMapping({"/home",
            "/user-logged-in",
    "/scan-drives-details",
    "/user-drive-details"
    })
    public String forwardToIndex() {
        // This tells Spring Boot internally to serve index.html
        return "forward:/index.html";
    }
}
