/*
 * Stand-in for the device platform library's PlatformIface: the per-device platform constants.
 */
package com.bn.nook.platform;

public class PlatformIface {

    /** Device-type flag; the stand-in device is not of that type. */
    public static final boolean GOSSAMER = false;

    private static final PlatformIface sImpl = new PlatformIface();

    public final DownloadConstsType DownloadConsts = new DownloadConstsType();

    public static PlatformIface getImpl() {
        return sImpl;
    }

    public static class DownloadConstsType {
        /** Broadcast by the device's download service when a book has been downloaded. */
        public final String ACTION_POST_DOWNLOAD_BROADCAST = "com.bn.nook.intent.action.post.download";
    }
}
