/*
 * Full-screen loading overlay with a centred spinner: show attaches it to a given parent, dismiss
 * detaches it, and the chainable setters pick the backdrop and whether a tap closes it.
 */
package im.zego.gochat.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Loading overlay laid over a whole screen; it takes the touches meant for the views below it.
 */
public class ProcessView extends FrameLayout {
    private boolean mCancelable = true;

    public ProcessView(Context context) {
        super(context);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // A tap on a cancelable overlay takes it away.
        setOnClickListener(v -> {
            if (mCancelable) {
                dismiss();
            }
        });
    }

    public ProcessView setIsShowShade(boolean isShowShade) {
        setBackgroundColor(isShowShade ? Color.parseColor("#66000000") : Color.TRANSPARENT);
        return this;
    }

    public ProcessView setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    public void show(ViewGroup root) {
        // Detaching first lets show be called again on the same or another parent, since adding a
        // view that still has a parent throws IllegalStateException.
        dismiss();
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        // Does nothing when the overlay is not attached, so it may be called any number of times.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
