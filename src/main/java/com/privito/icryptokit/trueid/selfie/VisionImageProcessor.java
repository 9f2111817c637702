/*
 * Defines the contract for frame processors that take a Bitmap, a ByteBuffer with its
 * FrameMetadata, or a CameraX ImageProxy, and draw results on a GraphicOverlay.
 */
package com.privito.icryptokit.trueid.selfie;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

import java.nio.ByteBuffer;

public interface VisionImageProcessor {
   void processBitmap(Bitmap bitmap, GraphicOverlay graphicOverlay);
   
   void processByteBuffer(ByteBuffer byteBuffer, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) throws MlKitException;
   
   void processImageProxy(ImageProxy imageProxy, GraphicOverlay graphicOverlay) throws MlKitException;
   
   void stop();
}
