// Stand-in for the wearable support library's WatchViewStub, on the framework FrameLayout: it
// inflates the layout given by its rectLayout attribute into itself (screens count as rectangular
// here) and hands itself to the OnLayoutInflatedListener.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }

    private boolean inflated;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeName(i).equals("rectLayout")) {
                LayoutInflater.from(context).inflate(attrs.getAttributeResourceValue(i, 0), this);
                inflated = true;
            }
        }
    }

    // The layout is inflated while the stub itself is built, so a listener set later is called at once.
    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        if (inflated) listener.onLayoutInflated(this);
    }
}
