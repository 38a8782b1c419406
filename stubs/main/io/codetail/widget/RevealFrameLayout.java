// Stand-in for io.codetail.widget.RevealFrameLayout (CircularReveal library, not served): on API 21+ the platform
// ViewAnimationUtils does the reveal, so the layout is a plain FrameLayout.
package io.codetail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {

    public RevealFrameLayout(Context context) {
        super(context);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
