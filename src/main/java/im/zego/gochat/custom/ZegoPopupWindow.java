/*
 * Builder for a popup menu. The constructor inflates a layout as the container, addCommand,
 * addDivider and addSpace append rows to it in call order, and showAtLocation wraps the container
 * in a new PopupWindow of the stored size and displays it. Rows are given
 * LinearLayout.LayoutParams, so the inflated root is expected to be a LinearLayout. The dismiss
 * listener is read when showAtLocation runs, so it must be set before that call; dismiss and
 * command taps act on the most recently shown window.
 */
package im.zego.gochat.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import im.zego.gochat.R;

public class ZegoPopupWindow {

    private ViewGroup mContainer;
    private PopupWindow mPopupWindow;
    private int mItemHeight;
    private int mWidth;
    private int mHeight;
    private Context mContext;
    private PopupWindow.OnDismissListener mOnDismissListener;

    public interface ICommandListener {
        void onClickListener(View v);
    }

    /**
     * Use this method for creating pop window
     */
    public ZegoPopupWindow(Context context, @LayoutRes int layoutRes, int width, int height, int itemHeight) {
        mContext = context;
        // Inflated with no parent, so the root is the container itself and nothing is attached
        // until a PopupWindow wraps it.
        mContainer = (ViewGroup) LayoutInflater.from(context).inflate(layoutRes, null);
        mWidth = width;
        mHeight = height;
        mItemHeight = itemHeight;
    }

    /**
     * The value is a pixel height for rows added afterwards; rows added earlier keep their old
     * height.
     */
    public ZegoPopupWindow setItemHeight(int itemHeight) {
        mItemHeight = itemHeight;
        return this;
    }

    /**
     * Use this method for creating command
     */
    public ZegoPopupWindow addCommand(String desc, ICommandListener listener) {
        TextView textView = new TextView(mContext);
        // Row height is the current mItemHeight in pixels; width fills the container.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
        params.gravity = Gravity.CENTER;

        textView.setGravity(Gravity.CENTER);
        textView.setText(desc);
        // Text size is in dip, so it does not follow the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(Color.parseColor("#1f1f1f"));
        // The listener must not be null; it runs before the popup closes, and the popup closes
        // only if it has been shown.
        textView.setOnClickListener(v -> {
            listener.onClickListener(v);
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
            }
        });
        mContainer.addView(textView, params);
        return this;
    }

    public void addDivider() {
        View dividerView = new View(mContext);
        // A one-pixel line across the full width.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);

        dividerView.setBackgroundColor(Color.parseColor("#d9d9d9"));
        mContainer.addView(dividerView, dividerParams);
    }

    /**
     * Use this method for add space
     */
    public ZegoPopupWindow addSpace(int height) {
        TextView textViewEmpty = new TextView(mContext);
        LinearLayout.LayoutParams paramsEmpty = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);

        mContainer.addView(textViewEmpty, paramsEmpty);
        return this;
    }

    /**
     * Use this method for setting dismiss listener
     */
    public ZegoPopupWindow setOnDismissListener(PopupWindow.OnDismissListener listener) {
        mOnDismissListener = listener;
        return this;
    }

    /**
     * Use this method for showing anchor
     */
    public void showAtLocation(View anchor, int position, int x, int y) {
        mPopupWindow = new PopupWindow(mContainer, mWidth, mHeight);
        mPopupWindow.setOutsideTouchable(true);
        // An empty background drawable is set together with setOutsideTouchable so outside taps
        // dismiss the popup, which older platform versions do only when a background exists.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOnDismissListener(mOnDismissListener);
        mPopupWindow.setAnimationStyle(R.style.BottomDialogAnimation);
        mPopupWindow.showAtLocation(anchor, position, x, y);
    }

    /**
     * Use this method for dismiss pop window
     */
    public void dismiss() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

}
