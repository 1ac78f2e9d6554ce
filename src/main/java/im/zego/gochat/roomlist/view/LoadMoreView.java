/*
 * A list footer that inflates the view_load_more layout into itself. It switches between a loading
 * state and a finished state by showing one of its two sections and hiding the other. Every
 * constructor runs initView, so a new view starts in the loading state.
 */
package im.zego.gochat.roomlist.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import im.zego.gochat.R;

public class LoadMoreView extends FrameLayout {

    private ConstraintLayout mClLoadingMore;
    private ConstraintLayout mClLoadMoreFinish;

    public LoadMoreView(@NonNull Context context) {
        super(context);
        initView();
    }

    public LoadMoreView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadMoreView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void initView () {
        // With attachToRoot true, inflate returns this view itself, so the lookups and the layout
        // params below apply to this LoadMoreView.
        View parent = LayoutInflater.from(getContext()).inflate(R.layout.view_load_more, this, true);
        mClLoadingMore = parent.findViewById(R.id.cl_loading_more);
        mClLoadMoreFinish = parent.findViewById(R.id.cl_load_more_finish);

        showLoading();

        // Gives this view full parent width and content height before it is placed in a list row.
        parent.setLayoutParams(new FrameLayout.LayoutParams(new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT)));
    }

    public void showLoading () {
        mClLoadingMore.setVisibility(View.VISIBLE);
        mClLoadMoreFinish.setVisibility(View.GONE);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden section takes no space.
     */
    public void showFinish () {
        mClLoadingMore.setVisibility(View.GONE);
        mClLoadMoreFinish.setVisibility(View.VISIBLE);
    }
}
