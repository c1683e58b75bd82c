/*
 * Parses a server error body into a name and a message with one shared Gson, treating anything
 * unreadable or unnamed as no error.
 */
package com.lanravo.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

/**
 * An error the server names in a JSON body.
 */
public class Error {
    private static final Gson GSON = new Gson();

    public String name;
    public String message;

    /**
     * Reads the body without consuming it, so the response can be read again; null when the body
     * is not a named error.
     */
    public static Error fromResponse(okhttp3.Response response) {
        try {
            // peekBody copies at most 64 KiB, so a longer body is cut off before it is parsed.
            Error error = GSON.fromJson(response.peekBody(64 * 1024).string(), Error.class);
            return error != null && error.name != null ? error : null;
        } catch (IOException | JsonParseException | IllegalStateException e) {
            return null;
        }
    }
}
