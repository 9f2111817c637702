/*
 * Holds a camera frame's width, height and upright rotation as fixed values visible to the selfie
 * package.
 */
package com.privito.icryptokit.trueid.selfie;

/**
 * Size of a camera frame and the clockwise turn, in degrees, that makes it upright.
 */
public class FrameMetadata {
    final int width;
    final int height;
    final int rotation;

    public FrameMetadata(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }
}
