/*
 * The outcome hook that Lanravo.submitScoreWithoutPlow hands on to the control center along with
 * the score.
 */
package com.lanravo;

/**
 * Tells the caller of a score submission whether the server took the score.
 */
public interface LanravoScoreCallback {
    void onSuccess();

    void onFailure(String message);
}
