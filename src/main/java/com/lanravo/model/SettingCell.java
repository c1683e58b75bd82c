/*
 * Immutable pair of name and value strings, both set once in the constructor with no null checks.
 */
package com.lanravo.model;

/**
 * One setting as the server sends it.
 */
public class SettingCell {
    private String name;
    private String value;

    public SettingCell(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
