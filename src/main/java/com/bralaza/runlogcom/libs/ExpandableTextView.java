package com.bralaza.runlogcom.libs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A text shortened to a few lines and an ellipsis, shown whole after a tap.
 */
public class ExpandableTextView extends TextView {

    private static final int TRIM_LINES = 3;

    public ExpandableTextView(Context context) {
        super(context);
        setMaxLines(TRIM_LINES);
        setEllipsize(android.text.TextUtils.TruncateAt.END);
        // One tap expands it for good; nothing restores the three-line limit.
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setMaxLines(Integer.MAX_VALUE);
                setEllipsize(null);
            }
        });
    }
}
