/*
 * Holds the received bytes as given. Neither the constructor nor getData copies the array, so both
 * sides share it.
 */
package com.lanravo;

/**
 * The bytes received from the match server, as a LanravoSync.UnitySyncDelegate gets them.
 */
public class UnitySyncDataWrapper {

    private final byte[] mData;

    public UnitySyncDataWrapper(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
