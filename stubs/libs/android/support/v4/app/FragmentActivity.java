// Stand-in for the support library's FragmentActivity, on the framework Activity and its fragment manager.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    /**
     * Gives the framework manager, not the support library's own type.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
