/*
 * Popup that lists raised hands in a vertical RecyclerView backed by RaiseHandAdapter, with a
 * separate empty view in the same layout. The constructor builds the window once. Callers then use
 * initRaiseHandList to toggle the two views from ChatRoomManager's list and have the adapter
 * reload.
 */
package im.zego.gochat.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.zego.gochat.R;
import im.zego.gochat.chatroom.ChatRoomManager;
import im.zego.gochat.chatroom.adapter.RaiseHandAdapter;
import im.zego.gochat.utils.MiscUtils;

public class RaiseHandListPopWindow extends PopupWindow{
    private RecyclerView recyclerView;
    private View emptyView;
    private RaiseHandAdapter adapter;
    public RaiseHandListPopWindow(Context context) {
        super();
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view  = inflater.inflate(R.layout.pop_raise_hand,null,false);
        recyclerView = view.findViewById(R.id.rv_raise_hand_list);
        emptyView = view.findViewById(R.id.raise_hand_list_empty);
        adapter = new RaiseHandAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        setContentView(view);
        setOutsideTouchable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Height is fixed: the value 335 goes through MiscUtils.dp2px, while width fills the
        // parent, so a long list scrolls inside the window rather than growing it.
        int height = MiscUtils.dp2px(context,335);
        setHeight(height);
    }


    /**
     * Reloads the adapter, and shows the empty view instead of the list when the loaded list has
     * no entries.
     */
    public void initRaiseHandList() {
        // Emptiness is read from ChatRoomManager before the adapter reloads, so the view toggling
        // does not depend on the adapter's item count.
        boolean empty = ChatRoomManager.getInstance().getRaiseHandList().isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        adapter.initRaiseHandList();
    }

}
