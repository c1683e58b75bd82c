/*
 * Keeps a process-wide static flag for whether the progression room is being viewed; it starts
 * false.
 */
package com.lanravo.progression.internal;

public final class Progression {
    private static boolean mViewingProgressionRoom;

    public static void setViewingProgressionRoom(boolean viewing) {
        mViewingProgressionRoom = viewing;
    }

    public static boolean isViewingProgressionRoom() {
        return mViewingProgressionRoom;
    }
}
