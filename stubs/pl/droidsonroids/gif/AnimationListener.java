/*
 * Stand-in for the android-gif-drawable library (pl.droidsonroids.gif), whose native decoder can't
 * load on the JVM that runs this app's tests. Called members only.
 */
package pl.droidsonroids.gif;

/**
 * Told each time a GifDrawable finishes one loop of its frames.
 */
public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
