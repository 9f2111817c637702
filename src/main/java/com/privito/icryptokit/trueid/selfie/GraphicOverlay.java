/*
 * A plain View with only the constructor used for XML inflation, so it can be declared in a
 * layout.
 */
package com.privito.icryptokit.trueid.selfie;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The transparent layer over the camera preview that a frame processor may draw on.
 */
public class GraphicOverlay extends View {
    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
