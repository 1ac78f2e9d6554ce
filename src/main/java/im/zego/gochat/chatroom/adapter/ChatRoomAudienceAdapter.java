/*
 * Keeps the room's audience members in a list sorted by login time and shows each one as an avatar
 * and nickname row. initUserList rebuilds the list from ChatRoomManager's user map, and onUserIn
 * and onUserOut then change it one user at a time. Each of these goes through notifyData, so the
 * count listener and the view refresh together. Row taps go to the IAvatarClickListener given at
 * construction.
 */
package im.zego.gochat.chatroom.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.zego.gochat.R;
import im.zego.gochat.chatroom.ChatRoomManager;
import im.zego.gochat.model.UserInfo;
import im.zego.gochat.utils.GlideImageLoader;

import java.util.Map;

public class ChatRoomAudienceAdapter extends RecyclerView.Adapter<ChatRoomAudienceAdapter.AudienceViewHolder> {

    /**
     * Sorted by login timestamp, and a user whose ID is already present is not added again, so a
     * repeated onUserIn leaves the list unchanged.
     */
    private final UserInfoOrderedSet audienceList = new UserInfoOrderedSet(UserInfoOrderedSet.ORDER_BY_ENTERROOM);
    private IAudienceDataChangeListener mIAudienceDataChangeListener;


    private IAvatarClickListener mListener;

    public ChatRoomAudienceAdapter(IAvatarClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public AudienceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audience_list, parent, false);
        return new AudienceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AudienceViewHolder holder, int position) {
        UserInfo userInfo = audienceList.get(position);
        GlideImageLoader.getInstance().displayImageByAvatar(userInfo.getAvatar(), holder.avatar);
        holder.userName.setText(userInfo.getNickName());
        holder.itemView.setOnClickListener(v -> {
            UserInfo selfUserInfo = ChatRoomManager.getInstance().getMyUserInfo();
            // Reads the row by its position at tap time rather than the position captured at bind
            // time, so the right user is found after later inserts or removals.
            UserInfo localUserInfo = audienceList.get(holder.getLayoutPosition());
            // Tapping one's own row goes to clickSelf; tapping another member reaches
            // clickAudience only when the local user is host, and otherwise does nothing.
            if (selfUserInfo.getUserID() == localUserInfo.getUserID()) {
                mListener.clickSelf(localUserInfo);
                return;
            }
            if (selfUserInfo.isHost()) {
                mListener.clickAudience(localUserInfo);
            }

        });
    }

    @Override
    public int getItemCount() {
        return audienceList.size();
    }

    public void initUserList() {
        audienceList.clear();
        Map<Long, UserInfo> userInfoMap = ChatRoomManager.getInstance().getUserModelMap();
        for (Map.Entry<Long, UserInfo> longUserInfoEntry : userInfoMap.entrySet()) {
            UserInfo userInfo = longUserInfoEntry.getValue();
            // Users for whom isAudience is false are skipped; the map's iteration order does not
            // matter because add sorts by login time.
            if (userInfo.isAudience()) {
                audienceList.add(userInfo);
            }
        }
        notifyData();
    }

    public void onUserIn(UserInfo userInfo) {
        audienceList.add(userInfo);
        notifyData();
    }

    public void onUserOut(long userID) {
        audienceList.remove(userID);
        notifyData();
    }

    private void notifyData() {
        // The optional listener gets the new count before the views are told to redraw, and is
        // skipped when unset.
        if (mIAudienceDataChangeListener != null) {
            mIAudienceDataChangeListener.onDataChange(getItemCount());
        }
        notifyDataSetChanged();
    }

    public void setIAudienceDataChangeListener(IAudienceDataChangeListener listener) {
        this.mIAudienceDataChangeListener = listener;
    }


    static
    class AudienceViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatar;
        private TextView userName;


        public AudienceViewHolder(final View view) {
            super(view);
            avatar = view.findViewById(R.id.iv_avatar);
            userName = view.findViewById(R.id.tv_user_name);
        }
    }
}
