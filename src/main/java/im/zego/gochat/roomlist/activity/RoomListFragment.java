/*
 * Shows rooms as a paged list. A swipe or the first view creation fetches the first page from
 * cursor 0, and reaching the list end asks for the next page starting at the createTime of the
 * last room received. Pages hold COUNT_SIZE (10) rooms, and a shorter page marks the list
 * finished. mState keeps refresh and load-more requests from clashing, and mTimestamp carries the
 * cursor between them. RoomListAdapter holds the rows, while EmptyAndLoadMoreAdapterWrapper adds
 * the empty and footer views, so change notices go through the wrapper; tapping a room logs into
 * it through ChatRoomManager.
 */
package im.zego.gochat.roomlist.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import im.zego.gochat.GochatApplication;
import im.zego.gochat.R;
import im.zego.gochat.chatroom.ChatRoomManager;
import im.zego.gochat.login.LoginInfoManager;
import im.zego.gochat.model.RoomListInfo;
import im.zego.gochat.protocol.IGetRoomListCallback;
import im.zego.gochat.protocol.RoomAPI;
import im.zego.gochat.roomlist.adapter.EmptyAndLoadMoreAdapterWrapper;
import im.zego.gochat.roomlist.adapter.RoomListAdapter;
import im.zego.gochat.roomlist.view.LoadMoreView;
import im.zego.gochat.roomlist.view.RoomListItemDecoration;
import im.zego.gochat.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class RoomListFragment extends Fragment {

    /**
     * Cursor sent on each refresh; each successful reply then moves mTimestamp to its last room's
     * createTime.
     */
    private static final int BEGIN_TIME = 0;
    private static final int COUNT_SIZE = 10;
    /**
     * STATE_NORMAL is the only state in which onLoadMore sends a request, so FINISH and ERROR stop
     * paging until a refresh resets the state.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_REFRESH = 1;
    private static final int STATE_LOADING = 2;
    private static final int STATE_FINISH = 3;
    private static final int STATE_ERROR = 4;

    /**
     * Kept across onCreateView calls; with the retained instance, the same view tree is returned
     * instead of inflating and loading again.
     */
    private View view;
    private SwipeRefreshLayout mSrlRoomList;
    private RecyclerView mRvRoomList;
    private RoomListAdapter mAdapter;
    private long mTimestamp = BEGIN_TIME;

    private int mState;

    private EmptyAndLoadMoreAdapterWrapper emptyAndLoadMoreAdapterWrapper;

    private LoadMoreView loadMoreView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 保留fragment对象，配置变化时可以重用
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Setup and the first load run only on the first call, because a retained fragment gets
        // onCreateView again after a configuration change.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_room_list, null, false);
            initView(view);
            initRecycleView();
            initListener();
            initLoadData();
        }
        return view;
    }

    private void initView(View view) {
        mSrlRoomList = view.findViewById(R.id.srl_room_list);
        mRvRoomList = view.findViewById(R.id.rv_room_list);
    }

    private void initRecycleView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRvRoomList.setLayoutManager(linearLayoutManager);
        mAdapter = new RoomListAdapter();

        View emptyView = LayoutInflater.from(getContext()).inflate(R.layout.view_empty_list, mSrlRoomList, false);
        loadMoreView = new LoadMoreView(getContext());
        // The wrapper adds the empty view and the load-more footer around the room rows, so
        // notifications are sent to it rather than to mAdapter.
        emptyAndLoadMoreAdapterWrapper = new EmptyAndLoadMoreAdapterWrapper(mAdapter);
        emptyAndLoadMoreAdapterWrapper.setEmptyView(emptyView);
        emptyAndLoadMoreAdapterWrapper.setLoadMoreView(loadMoreView);
        mRvRoomList.setAdapter(emptyAndLoadMoreAdapterWrapper);

        RoomListItemDecoration roomListItemDecoration = new RoomListItemDecoration(15);
        mRvRoomList.addItemDecoration(roomListItemDecoration);
    }

    private void initListener() {
        mSrlRoomList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                RoomListFragment.this.onRefresh();
            }
        });

        mAdapter.setOnClickListener(new RoomListAdapter.OnClickListener() {
            @Override
            public void onClick(View view, int position, RoomListInfo.RoomListDTO roomListDTO) {
                // Login is rechecked on each tap because the uid for loginRoom comes from the
                // stored login info.
                if (!LoginInfoManager.getInstance().isLogin()) {
                    GochatApplication.restartLogin();
                    return;
                }
                // 点击房间列表时登录房间
                ChatRoomManager.getInstance().loginRoom(getActivity(), LoginInfoManager.getInstance().getLoginInfo().getUid(), roomListDTO.getRoomId());
            }
        });

        emptyAndLoadMoreAdapterWrapper.setOnLoadMoreListener(new EmptyAndLoadMoreAdapterWrapper.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                RoomListFragment.this.onLoadMore();
            }
        });
    }

    private void initLoadData() {
        // Shows the spinner for this programmatic load, since only a swipe shows it by itself; the
        // refresh callback clears it.
        mSrlRoomList.setRefreshing(true);
        onRefresh();
    }

    private void onRefresh() {
        // STATE_REFRESH blocks onLoadMore until this request answers, and a load-more answer that
        // comes after a refresh started is dropped, so a page fetched from an old cursor cannot be
        // appended to a fresh list.
        mState = STATE_REFRESH;
        // 下拉刷新再次获取RoomList时，timestamp置为0
        mTimestamp = BEGIN_TIME;
        RoomAPI.getRoomList(LoginInfoManager.getInstance().getLoginInfo().getUid(), COUNT_SIZE, mTimestamp, new IGetRoomListCallback() {
            @Override
            public void onGetRoomList(int errorCode, RoomListInfo roomListInfo) {
                // The spinner clears on every reply, success or not.
                mSrlRoomList.setRefreshing(false);
                if (errorCode == 0) {
                    // A missing list counts as empty: rows are cleared and paging stays NORMAL, so
                    // reaching the end sends another request from cursor 0.
                    if (roomListInfo == null || roomListInfo.getRoomList() == null) {
                        mState = STATE_NORMAL;
                        mAdapter.refreshData(new ArrayList<RoomListInfo.RoomListDTO>());
                        emptyAndLoadMoreAdapterWrapper.notifyDataSetChanged();
                        return;
                    }

                    List<RoomListInfo.RoomListDTO> list = roomListInfo.getRoomList();
                    // For example, 7 rooms back with COUNT_SIZE 10 means no more pages, so the
                    // state is FINISH and the footer shows finished. Exactly 10 keeps NORMAL, so
                    // one more request may come back empty.
                    if (list.size() < COUNT_SIZE) {
                        mState = STATE_FINISH;
                        loadMoreView.showFinish();
                    } else {
                        mState = STATE_NORMAL;
                    }
                    // The cursor moves only when rooms came back; the next page starts from the
                    // last room's createTime.
                    if (list.size() > 0) {
                        mTimestamp = list.get(list.size() - 1).getCreateTime();
                    }
                    mAdapter.refreshData(roomListInfo.getRoomList());
                    emptyAndLoadMoreAdapterWrapper.notifyDataSetChanged();
                } else {
                    if (errorCode == -2) {
                        ToastUtil.showWarnToast(R.string.fail_network);
                    }
                    // On error the old rows stay, and paging stops until a later refresh succeeds.
                    mState = STATE_ERROR;
                }
            }
        });
    }

    private void onLoadMore() {
        if (mState == STATE_REFRESH) {
            return;
        }

        // LOADING also falls through without a request, so only one page request is in flight at a
        // time.
        if (mState == STATE_NORMAL) {
            mState = STATE_LOADING;
            loadMoreView.showLoading();

            RoomAPI.getRoomList(LoginInfoManager.getInstance().getLoginInfo().getUid(), COUNT_SIZE, mTimestamp, new IGetRoomListCallback() {
                @Override
                public void onGetRoomList(int errorCode, RoomListInfo roomListInfo) {
                    // A refresh made since this request was sent replaces the list, so this page
                    // is dropped.
                    if (mState != STATE_LOADING) {
                        return;
                    }
                    if (errorCode == 0) {
                        if (roomListInfo == null || roomListInfo.getRoomList() == null) {
                            // Unlike on refresh, a missing list here ends paging instead of
                            // leaving it open.
                            mState = STATE_ERROR;
                            loadMoreView.showFinish();
                            return;
                        }

                        List<RoomListInfo.RoomListDTO> list = roomListInfo.getRoomList();
                        if (list.size() < COUNT_SIZE) {
                            mState = STATE_FINISH;
                            loadMoreView.showFinish();
                        } else {
                            mState = STATE_NORMAL;
                        }
                        if (list.size() > 0) {
                            mTimestamp = list.get(list.size() - 1).getCreateTime();
                        }
                        // Rows are appended, and the insert position comes from mAdapter's count
                        // after addData; for example, 10 old plus 10 new gives 20 - 10 = 10,
                        // inserting 10 items at position 10.
                        mAdapter.addData(roomListInfo.getRoomList());
                        emptyAndLoadMoreAdapterWrapper.notifyItemRangeInserted(mAdapter.getItemCount() - roomListInfo.getRoomList().size(), roomListInfo.getRoomList().size());
                    } else {
                        if (errorCode == -2) {
                            ToastUtil.showWarnToast(R.string.fail_network);
                        }
                        // Errors show the finished footer and block paging until a refresh
                        // succeeds.
                        mState = STATE_ERROR;
                        loadMoreView.showFinish();
                    }
                }
            });

        }
    }
}
