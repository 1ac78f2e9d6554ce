/*
 * Base for app dialogs: subclasses supply the content through createView and tune the window
 * through overridable hooks. The lifecycle reads them in order: style in onCreate, gravity in
 * onCreateView, cancel rules in onActivityCreated, and size plus dim in onStart. The show methods,
 * dismiss, isShowing and onDismiss share the showedBySelf flag. It is set as soon as a show starts
 * and cleared only when the dialog is dismissed, so repeated show calls on one instance are
 * ignored in between. If the normal show throws, the fragment is added with a state-loss-allowing
 * commit instead.
 */
package im.zego.gochat.custom;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import im.zego.gochat.R;

public abstract class ZegoBaseDialogFragment extends DialogFragment {

    private OnDismissListener dismissListener;
    private boolean showedBySelf; //标记是否被外部代码主动展示过

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the dialog title bar; the theme comes from getDialogStyle, and it
        // must be set here before the dialog is created.
        setStyle(STYLE_NO_TITLE, getDialogStyle());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog already exists when onCreateView runs, so its window can be positioned here
        // before the content view is returned.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = getGravity();
        window.setAttributes(attributes);
        return createView(inflater, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(canceledOnTouchOutside());
            getDialog().setCancelable(cancelable());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            Point dialogSize = getDialogSize();
            if (dialogSize != null){
                // Runs after super.onStart has shown the dialog, so this size replaces what the
                // window theme applied; a null size leaves it alone.
                window.setLayout(dialogSize.x, dialogSize.y);
            }
            window.setDimAmount(backgroundDimAmount());
        }
    }


    @Override
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        // Returns 0 without committing when already added or shown, so the result is not a real
        // commit id.
        if (isAdded() || showedBySelf) {
            return 0;
        }
        // Set before committing because a commit runs later, leaving isAdded false for a while;
        // the flag closes that gap against a second show.
        showedBySelf = true;
        try {
            return super.show(transaction, tag);
        } catch (Exception e) {
            transaction.add(this, tag);
            return transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        if (isFragmentAdded(manager)) {
            return;
        }
        showedBySelf = true;
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void showNow(@NonNull FragmentManager manager, @Nullable String tag) {
        if (isFragmentAdded(manager)) {
            return;
        }
        showedBySelf = true;
        try {
            super.showNow(manager, tag);
        } catch (Exception e) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitNowAllowingStateLoss();
        }
    }

    private boolean isFragmentAdded(FragmentManager manager) {
        // Checks the flag and the manager's list as well as isAdded, since an add still waiting to
        // run is not yet reflected by isAdded.
        return isAdded() || manager.getFragments().contains(this) || showedBySelf;
    }

    @Override
    public void dismiss() {
        // Ignored unless a show method ran; uses the state-loss variant so it can be called after
        // the host saved its state.
        if (showedBySelf) {
            dismissAllowingStateLoss();
        }
    }

    public boolean isShowing() {
        return showedBySelf;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing here lets the same instance be shown again after it closes.
        showedBySelf = false;
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * 创建view,可以对里面的组件进行数据绑定
     *
     * @param inflater
     * @param container
     * @return view
     */
    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    /**
     * 子类可以重写改变style
     *
     * @return style
     */
    protected int getDialogStyle() {
        return R.style.DialogFragmentStyle;
    }

    /**
     * 子类可以重写修改gravity<br/>
     *
     * @return gravity
     * @see Gravity
     */
    protected int getGravity() {
        return Gravity.CENTER;
    }

    /**
     * getDialogSize
     * @return size of dialog
     */
    protected Point getDialogSize() {
        // Null makes onStart skip setLayout, keeping the window size from the theme and layout.
        return null;
    }

    /**
     * 点外部是否可以消失
     *
     * @return canceledOnTouchOutside
     */
    protected boolean canceledOnTouchOutside() {
        return true;
    }


    /**
     * @return dialog 背景阴影透明度
     */
    protected float backgroundDimAmount() {
        return 0.15f;
    }

    /**
     * 是否自动消失
     */
    protected boolean cancelable() {
        return true;
    }

    public void setOnDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface OnDismissListener {
        void onDismiss();
    }

}
