/*
 * An empty injectable class whose package-private constructor serves dependency injection.
 */
package com.lanravo.storage;

import javax.inject.Inject;

/**
 * Injected into ETagInterceptor; it holds nothing that the interceptor calls.
 */
public class LanravoAssetManager {

    @Inject
    LanravoAssetManager() {
    }
}
