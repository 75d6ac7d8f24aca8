/*
 * Plain stand-in for android-gif-drawable (pl.droidsonroids.gif): the served library decodes through a native
 * library that does not load in this host. Only the members this app calls.
 */
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
