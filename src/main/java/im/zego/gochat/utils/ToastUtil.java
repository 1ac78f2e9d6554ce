/*
 * Shows long-duration toasts in two styles, normal and warning, from any thread. Each public
 * overload turns a resource id into text if needed and passes it to showToast. showToast posts to
 * the main thread and picks either a plain system toast or a full-width custom view colored by
 * type.
 */
package im.zego.gochat.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import im.zego.gochat.GochatApplication;
import im.zego.gochat.R;

public class ToastUtil {
    /**
     * Bound to the main looper so toasts can be requested from background threads and still be
     * shown on the UI thread.
     */
    private final static Handler toastHandler = new Handler(Looper.getMainLooper());

    public enum ToastMessageType {
        NORMAL,
        WARN
    }

    public static void showNormalToast(String message) {
        showToast(ToastMessageType.NORMAL, message);
    }

    /**
     * The string resource is resolved on the caller's thread before posting; only the display is
     * deferred.
     */
    public static void showNormalToast(int resId) {
        showToast(ToastMessageType.NORMAL, GochatApplication.getAppContext().getString(resId));
    }

    public static void showWarnToast(String message) {
        showToast(ToastMessageType.WARN, message);
    }

    public static void showWarnToast(int resId) {
        showToast(ToastMessageType.WARN, GochatApplication.getAppContext().getString(resId));
    }

    private static void showToast(ToastMessageType type, final String message) {
        // On Android 11 and later, toasts with custom views are blocked while the app is in the
        // background, so a plain text toast is used there and the message type is ignored.
        if (GochatApplication.isOnBackground() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            toastHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GochatApplication.getAppContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            toastHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (type == ToastMessageType.NORMAL) {
                        showColorToast(ToastMessageType.NORMAL, message);
                    } else {
                        showColorToast(ToastMessageType.WARN, message);
                    }
                }
            });
        }
    }

    private static void showColorToast(ToastMessageType type, String message) {
        // Inflated with no parent because the toast, not a view hierarchy, owns the view.
        View toastView = LayoutInflater.from(GochatApplication.getAppContext()).inflate(R.layout.view_top_toast, null);
        TextView tvToastMessage = toastView.findViewById(R.id.tv_toast_message);
        tvToastMessage.setText(message);
        if (type == ToastMessageType.NORMAL) {
            tvToastMessage.setBackgroundColor(GochatApplication.getAppContext().getResources().getColor(R.color.bg_top_toast_normal));
        } else {
            tvToastMessage.setBackgroundColor(GochatApplication.getAppContext().getResources().getColor(R.color.bg_top_toast_warn));
        }
        // Set to the full screen width in pixels so the colored bar spans the display edge to
        // edge.
        tvToastMessage.setWidth(GochatApplication.getAppContext().getResources().getDisplayMetrics().widthPixels);

        Toast toast = new Toast(GochatApplication.getAppContext());  //创建Toast信息框
        // TOP with FILL_HORIZONTAL and zero offsets and margins pins the bar to the top edge
        // across the full width.
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.setMargin(0, 0);
        toast.show();
    }

}
