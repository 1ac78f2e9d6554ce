/*
 * Two-button confirmation dialog built on ZegoBaseDialogFragment. newInstance stores title and
 * content in the arguments, and the setters store button text, colors and visibility in fields.
 * createView reads all of these once when the view is built, so setter calls must come before the
 * dialog is shown; updateRightView is the one way to refresh a label afterwards. The left button
 * cancels and always dismisses, the right button confirms, and the optional close icon only
 * dismisses. Back presses and outside taps are disabled, so those controls are the only way to
 * close it.
 */
package im.zego.gochat.custom;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.fragment.app.DialogFragment;

import im.zego.gochat.R;
import im.zego.gochat.utils.MiscUtils;

public class ZegoMeetingDialog extends ZegoBaseDialogFragment {

    private static final String TAG = "ZegoMeetingDialog";

    private CloseListener mCloseListener;
    private ConfirmListener mConfirmListener;
    private CancelListener mCancelListener;
    private ShowListener mShowListener;
    private DialogClickListener mDialogClickListener;
    private DialogClickListenerWithParam mDialogClickListenerWithParam;
    private TextView mTitle, mContent;
    private TextView mLeft;
    private TextView mRight;
    private ImageView mClose;

    private static final int default_left_btn_color = Color.parseColor("#666666");
    private static final int default_right_btn_color = Color.parseColor("#1a7bff");

    private String leftBtnString;
    private String rightBtnString;
    private boolean isCloseVisible = false;
    private boolean isLeftVisible = true;
    private boolean isRightVisible = true;

    /**
     * Fill colors for the button backgrounds built in initBtn; they replace whatever background
     * the layout gives the buttons.
     */
    private int leftBgColor = default_left_btn_color;
    private int rightBgColor = default_right_btn_color;

    /**
     * Corner radius of both button backgrounds, passed through MiscUtils.dp2px in initBtn.
     */
    private int radiusDp = 4;

    public void setShowListener(ShowListener listener) {
        mShowListener = listener;
    }

    public void setConfirmListener(ConfirmListener listener) {
        mConfirmListener = listener;
    }

    public void setDialogClickListener(DialogClickListener listener) {
        mDialogClickListener = listener;
    }

    public void setDialogClickListenerWithParam(DialogClickListenerWithParam listener) {
        mDialogClickListenerWithParam = listener;
    }

    /**
     * Title and content go into the fragment arguments; either may be null, which leaves that text
     * empty.
     */
    public static ZegoMeetingDialog newInstance(String title, String content) {
        ZegoMeetingDialog dialog = new ZegoMeetingDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", content);
        dialog.setArguments(bundle);
        return dialog;
    }

    
    //~--- set methods ------------------------------------------------------------------------

    public void setLeftBgColor(@ColorInt int leftColor) {
        this.leftBgColor = leftColor;
    }

    public void setRightColor(@ColorInt int rightColor) {
        this.rightBgColor = rightColor;
    }

    public void setLeftBtnVisible(boolean visible) {
        this.isLeftVisible = visible;
    }

    public void setRightBtnVisible(boolean visible) {
        this.isRightVisible = visible;
    }

    public void setCloseVisible(boolean visible) {
        this.isCloseVisible = visible;
    }

    public void setLeftBtnString(String btnString) {
        this.leftBtnString = btnString;
    }

    public void setRightBtnString(String btnString) {
        this.rightBtnString = btnString;
    }

    /**
     * Set by expandWidth and read only in createView, where it gives both buttons the same fixed
     * width.
     */
    boolean expanded = false;

    /**
     * 创建view,可以对里面的组件进行数据绑定
     * @param inflater
     * @param container
     * @return view
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.layout_zego_meeting_dialog, null);
        mTitle = rootView.findViewById(R.id.title);
        mContent = rootView.findViewById(R.id.content);

        mLeft = rootView.findViewById(R.id.left_btn);
        mRight = rootView.findViewById(R.id.right_btn);
        mClose = rootView.findViewById(R.id.close);


        Bundle bundle = getArguments();
        if (bundle != null) {
            String content = bundle.getString("content");
            String title = bundle.getString("title");
            mTitle.setText(title);
            mContent.setText(content);
        }
        // Both buttons get one width from dp2px(68); their existing layout params are edited and
        // set back so the change is applied.
        if (expanded) {
            int width = MiscUtils.dp2px(getContext(), 68);

            ViewGroup.LayoutParams params = mLeft.getLayoutParams();
            params.width = width;

            ViewGroup.LayoutParams params2 = mRight.getLayoutParams();
            params2.width = width;

            mLeft.setLayoutParams(params);
            mRight.setLayoutParams(params2);
        }
        initBtn();

        mLeft.setOnClickListener(v -> onCancel());
        mRight.setOnClickListener(v -> onConfirm());
        mClose.setOnClickListener(v -> onClose());
        // The show callback fires from createView, so it runs each time the view is built and
        // before the dialog window is displayed.
        if(mShowListener != null) {
            mShowListener.onShow();
        }

        return rootView;
    }

    public void expandWidth() {
        expanded = true;
    }

    /**
     * Pushes the current rightBtnString onto the button; before createView the button is null and
     * nothing happens, but initBtn will still apply the stored string.
     */
    public void updateRightView() {
        if (mRight != null) {
            mRight.setText(rightBtnString);
        }
    }

    /**
     * A visible button gets a fresh rounded GradientDrawable in its color, and a hidden one is set
     * GONE; labels are set on both either way, and a null label shows as empty.
     */
    private void initBtn() {
        if (isLeftVisible) {
            GradientDrawable leftBg = new GradientDrawable();
            leftBg.setColor(leftBgColor);
            leftBg.setCornerRadius(MiscUtils.dp2px(getContext(), radiusDp));
            mLeft.setBackground(leftBg);
            mLeft.setVisibility(View.VISIBLE);

        }else {
            mLeft.setVisibility(View.GONE);
        }

        if(isRightVisible) {
            GradientDrawable rightBg = new GradientDrawable();
            rightBg.setColor(rightBgColor);
            rightBg.setCornerRadius(MiscUtils.dp2px(getContext(), radiusDp));
            mRight.setBackground(rightBg);
            mRight.setVisibility(View.VISIBLE);
        }else {
            mRight.setVisibility(View.GONE);
        }

        if(isCloseVisible) {
            mClose.setVisibility(View.VISIBLE);
        }else {
            mClose.setVisibility(View.GONE);
        }

        mLeft.setText(leftBtnString);
        mRight.setText(rightBtnString);

    }
    /**
     * 子类可以重写改变style
     *
     * @return style
     */
    @Override
    protected int getDialogStyle() {
        return super.getDialogStyle();
    }

    /**
     * 回调
     */
    private void onConfirm() {
        // Confirming dismisses the dialog only when a ConfirmListener is set, and it dismisses
        // before calling back; with just the other listeners the dialog stays open unless they
        // close it.
        if (mConfirmListener != null) {
            this.dismiss();
            mConfirmListener.onConfirm();
        }
        if (mDialogClickListener != null) {
            mDialogClickListener.onConfirm();
        }
        // Every listener that is set is called, in this order, so one tap can notify up to three
        // of them.
        if (mDialogClickListenerWithParam != null) {
            mDialogClickListenerWithParam.onConfirm(this);
        }
    }

    private void onCancel() {
        // Cancel dismisses first in every case, then notifies the listeners; dismiss acts only if
        // the dialog was opened through a show method.
        this.dismiss();
        if (mDialogClickListener != null) {
            mDialogClickListener.onCancel();
        }
        if (mDialogClickListenerWithParam != null) {
            mDialogClickListenerWithParam.onCancel(this);
        }
    }

    private void onClose() {
        this.dismiss();
    }

    @Override
    protected float backgroundDimAmount() {
        return 0.5f;
    }

    @Override
    protected boolean cancelable() {
        // False here and in canceledOnTouchOutside, so the back key and outside taps cannot close
        // this dialog.
        return false;
    }

    @Override
    protected boolean canceledOnTouchOutside() {
        return false;
    }

    public interface CloseListener {
        void onClose();
    }

    public interface ShowListener {
        void onShow();
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public interface CancelListener {
        void onCancel();
    }

    public interface DialogClickListener {
        void onConfirm();

        void onCancel();
    }

    public interface DialogClickListenerWithParam {
        /**
         * The dialog is passed in so the callback can dismiss it or tell several dialogs apart.
         */
        void onConfirm(DialogFragment dialogFragment);

        void onCancel(DialogFragment dialogFragment);
    }
}
