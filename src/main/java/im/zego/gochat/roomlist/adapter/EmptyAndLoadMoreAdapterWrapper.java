/*
 * Wraps another RecyclerView adapter and adds at most one extra row. When an empty view is set and
 * the wrapped adapter has no items, that row is a single empty-view row. Otherwise it is an
 * optional load-more row after the wrapped items. Count, view type, holder creation and binding
 * all test for the empty case first, then for a position past the wrapped items. Every other
 * position passes through to the wrapped adapter with the same index.
 */
package im.zego.gochat.roomlist.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class EmptyAndLoadMoreAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both types sit at the top of the int range so they differ from the wrapped adapter's own
     * types, unless it happens to use these same values.
     */
    public final static int ITEM_TYPE_EMPTY = Integer.MAX_VALUE - 1;
    public final static int ITEM_TYPE_LOAD_MORE = Integer.MAX_VALUE - 2;

    private View mEmptyView;
    private View mLoadMoreView;

    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
    private OnLoadMoreListener mOnLoadMoreListener;

    public EmptyAndLoadMoreAdapterWrapper (RecyclerView.Adapter adapter) {
        mAdapter = adapter;
    }

    /**
     * With no empty view set, an empty wrapped list shows only the load-more row, if one is set.
     */
    private boolean isEmpty () {
        return mEmptyView != null && mAdapter.getItemCount() == 0;
    }

    /**
     * With five wrapped items and a load-more view, position 5 is the load-more row, since 5 is
     * not below the wrapped count.
     */
    private boolean isLoadMore(int position) {
        return mLoadMoreView != null && position >= mAdapter.getItemCount();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // This is checked before the view type, so while the list is empty every holder made wraps
        // the empty view.
        if (isEmpty()) {
            return new EmptyViewHolder(mEmptyView);
        } else if (viewType == ITEM_TYPE_LOAD_MORE) {
            return new LoadMoreViewHolder(mLoadMoreView);
        } else {
            return mAdapter.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isEmpty()) {
            return;
        } else if (isLoadMore(position)) {
            if (mOnLoadMoreListener != null) {
                mOnLoadMoreListener.onLoadMore();
            }
        } else {
            mAdapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row is added: the empty view, or the load-more row when a load-more view is
        // set.
        if (isEmpty()) {
            return 1;
        } else {
            return mAdapter.getItemCount() + (mLoadMoreView != null ? 1 : 0);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isEmpty()) {
            return ITEM_TYPE_EMPTY;
        } else if (isLoadMore(position)) {
            return ITEM_TYPE_LOAD_MORE;
        } else {
            return mAdapter.getItemViewType(position);
        }
    }

    public void setEmptyView (View view) {
        mEmptyView = view;
    }

    public View getEmptyView () {
        return mEmptyView;
    }

    public void setLoadMoreView (View view) {
        mLoadMoreView = view;
    }

    public View getLoadMoreView () {
        return mLoadMoreView;
    }

    public void setOnLoadMoreListener (OnLoadMoreListener onLoadMoreListener) {
        mOnLoadMoreListener = onLoadMoreListener;
    }

    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        public LoadMoreViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore ();
    }
}
