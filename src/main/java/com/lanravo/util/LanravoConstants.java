/*
 * Names the modes in which the app is disabled; IntegrationVerification reports INTEGRATION_ERROR.
 */
package com.lanravo.util;

public final class LanravoConstants {

    public enum AppDisabledMode {
        BINARY_DISABLED_MODE, NO_NETWORK_MODE, INTEGRATION_ERROR, INVALID_DEVICE_TIME, INVALID_CURRENCY
    }
}
