package testhost;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The back key as a device handles it. When a screen lets Activity.onBackPressed() run (nothing of
 * its own took the key), Android finishes it through the screen's own finish() (finishAfterTransition
 * calls it), so a screen that overrides finish() does its last work there. Robolectric's
 * ShadowActivity finishes the framework Activity directly and skips that override; this shadow
 * gives the call back its own path. robolectric.properties names it.
 */
@Implements(Activity.class)
public class HostBackKey extends ShadowActivity {

    @RealObject
    private Activity real;

    @Implementation
    @Override
    protected void onBackPressed() {
        real.finishAfterTransition();
    }
}
