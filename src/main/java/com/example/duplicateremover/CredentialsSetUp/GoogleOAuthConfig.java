/*
 * Holds the Google OAuth client settings as a mutable bean; Lombok generates accessors, equals,
 * hashCode, toString and both constructors.
 */
package com.example.duplicateremover.CredentialsSetUp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class GoogleOAuthConfig {

    private String clientId;

    private String clientSecret;

    private String authUri;

    private String tokenUri;

    private String redirectUri;
}
