/*
 * Stand-in for the android-gif-drawable library (pl.droidsonroids.gif), whose native decoder can't
 * load on the JVM that runs this app's tests. Called members only.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * An ImageView whose setImageResource turns a GIF resource into a playing GifDrawable; any other
 * resource is shown as ImageView shows it.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageResource(int resId) {
        if (resId != 0 && GifDrawable.isGif(getResources(), resId)) {
            try {
                setImageDrawable(new GifDrawable(getResources(), resId));
                return;
            } catch (IOException e) {
                // not readable as a GIF: shown as a plain image below
            }
        }
        super.setImageResource(resId);
    }
}
