// Stand-in for the wearable support library's CircledImageView, on the framework ImageView: the
// image sits on a filled circle of the circle colour.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircledImageView extends ImageView {

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircleColor(int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        setBackground(circle);
    }
}
