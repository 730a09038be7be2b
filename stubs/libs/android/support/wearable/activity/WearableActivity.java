// Stand-in for the wearable support library's WearableActivity, on the framework Activity. This host
// has no ambient mode, so enabling it changes nothing.
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {

    public void setAmbientEnabled() {
    }
}
