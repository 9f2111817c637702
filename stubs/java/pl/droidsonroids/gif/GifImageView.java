// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif). The library is served, but
// it decodes GIFs with its own Android-only native library, which cannot load on this JVM (class
// initialisation fails under Robolectric). A plain ImageView shows the first frame instead.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
