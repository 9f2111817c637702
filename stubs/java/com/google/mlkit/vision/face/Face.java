// Stand-in for ML Kit (com.google.mlkit), which no registry here serves: a face a detector found.
package com.google.mlkit.vision.face;

/**
 * Unlike ML Kit's Face, this has no bounds or landmarks.
 */
public class Face {
    Face() {
    }
}
