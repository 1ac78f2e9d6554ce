/*
 * Adds the same top gap above every item in a RecyclerView, turning a size given in dp into pixels
 * once, at construction.
 */
package im.zego.gochat.roomlist.view;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RoomListItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Static, so the last decoration constructed sets the gap for all instances.
     */
    private static int heightPx;

    public RoomListItemDecoration(int height) {
        // System resources give the screen density without needing a Context.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // px = density * dp;
        heightPx = (int) (height * dm.density + 0.5f);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only the top is set, so the first item gets the gap too.
        outRect.top = heightPx;
    }
}
