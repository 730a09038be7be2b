/*
 * Wraps a view in a FrameLayout that watches touches without consuming them. When a touch lasts
 * longer than SCROLL_TIME, it tells the hosting LiveMapsActivity through
 * UpdateMapAfterUserInterection. The activity comes from the context passed to the constructor.
 */
package com.bralaza.runlogcom;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

    public interface UpdateMapAfterUserInterection {
            public void onUpdateMapAfterUserInterection();
    }
    private UpdateMapAfterUserInterection updateMapAfterUserInterection;
    private long lastTouched = 0;
    private static final long SCROLL_TIME = 200L;

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
                // The context must be a LiveMapsActivity; otherwise the cast fails and is rethrown
                // with a clearer message.
                updateMapAfterUserInterection = (LiveMapsActivity) context;
        } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                                + " must implement UpdateMapAfterUserInterection");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                        lastTouched = SystemClock.uptimeMillis();                        
                        
                        break;
                case MotionEvent.ACTION_UP:
                        long now = SystemClock.uptimeMillis();
                        // The touch must last strictly longer than 200 ms: with the press at 1000,
                        // a release at 1150 does nothing and a release at 1300 calls back.
                        if (now - lastTouched > SCROLL_TIME) {
                                // Update the map
                                updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
                        }                        
                        
                        break;
            }
            // Always passed on, so the wrapped views still receive every event.
            return super.dispatchTouchEvent(ev);
    }
}
