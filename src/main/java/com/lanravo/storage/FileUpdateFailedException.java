/*
 * Carries an HTTP status out of a failed download; both the message and getCode report it, e.g.
 * 404.
 */
package com.lanravo.storage;

/**
 * A file download that the server answered with an HTTP error; getCode() is the status.
 */
public class FileUpdateFailedException extends Exception {
    private final int mCode;

    public FileUpdateFailedException(int code) {
        super("File update failed with HTTP " + code);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
