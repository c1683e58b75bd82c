/*
 * Getter-only holder of an id, an access token and a refresh token; any field the source leaves
 * out reads as null.
 */
package com.lanravo.model;

/**
 * A Lanravo user as the server returns it; a log in adds the tokens.
 */
public class User {
    private String id;
    private String accessToken;
    private String refreshToken;

    public String getId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
