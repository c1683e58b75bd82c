/*
 * Read-only holder with no setters or constructor, so the fields are filled from outside this
 * class. Each getter returns null for a URL or version that was never set.
 */
package com.lanravo.model;

/**
 * The over-the-air version config: the version, whether it must be loaded, and its files.
 */
public class OTAConfig {
    private String version;
    private boolean required;
    private String bundleUrl;
    private String themeUrl;
    private String imagePrefetchUrl;

    public String getVersion() {
        return version;
    }

    public boolean isRequired() {
        return required;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public String getThemeUrl() {
        return themeUrl;
    }

    public String getImagePrefetchUrl() {
        return imagePrefetchUrl;
    }
}
