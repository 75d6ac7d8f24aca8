/*
 * Plain stand-in for the video player (cn.jzvd, served only for AndroidX): no video plays in this host, so there
 * is nothing to release. Only the member this app calls.
 */
package cn.jzvd;

/**
 * Empty here, unlike cn.jzvd, whose releaseAllVideos resets the current player.
 */
public class Jzvd {
    public static void releaseAllVideos() {
    }
}
