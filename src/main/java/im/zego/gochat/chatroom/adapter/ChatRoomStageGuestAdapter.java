/*
 * Shows the users on stage, with the host first and guests after in the order they came up. Each
 * row has an avatar, a nickname, a talking ring and a muted-mic marker. initUserList builds the
 * list from ChatRoomManager's user map, and onUserOnStage, onUserOffStage and
 * onUserMicStatusChanged change it afterwards. Sound levels arrive separately through
 * onUserVolumeUpdated and are stored by user ID, then read only during binding, so volume and mic
 * state combine only when a row is redrawn.
 */
package im.zego.gochat.chatroom.adapter;

import android.graphics.drawable.Drawable;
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
import im.zego.gochat.utils.MiscUtils;

import java.util.HashMap;
import java.util.Map;

public class ChatRoomStageGuestAdapter extends RecyclerView.Adapter<ChatRoomStageGuestAdapter.GuestViewHolder> {

    /**
     * Uses the default ORDER_BY_ONSTAGE mode, so adding a user who is already present moves them
     * to the end.
     */
    private UserInfoOrderedSet guestList = new UserInfoOrderedSet();

    private IAvatarClickListener mListener;

    /**
     * Last known sound level per user ID; levels for users not in the list are kept too, and an
     * entry is dropped when that user's mic closes.
     */
    private HashMap<Long, Float> userVolumeMap = new HashMap<>();

    public ChatRoomStageGuestAdapter(IAvatarClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public GuestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guest_list, parent, false);
        return new GuestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GuestViewHolder holder, int position) {

        UserInfo userInfo = guestList.get(position);
        GlideImageLoader.getInstance().displayImageByAvatar(userInfo.getAvatar(), holder.avatar);
        holder.userName.setText(userInfo.getNickName());
        Float volume = userVolumeMap.get(userInfo.getUserID());
        // The ring shows only when the mic is open and the last level is above 1; a user with no
        // reported level counts as silent.
        if (userInfo.isMicOpen() && volume != null && volume > 1) {
            holder.avatarTalking.setVisibility(View.VISIBLE);
        } else {
            holder.avatarTalking.setVisibility(View.INVISIBLE);
        }
        // The mic icon is the muted marker, so it is visible exactly when the mic is closed.
        if (userInfo.isMicOpen()) {
            holder.mic.setVisibility(View.INVISIBLE);
        } else {
            holder.mic.setVisibility(View.VISIBLE);
        }
        if (userInfo.isHost()) {
            // setCompoundDrawables needs explicit bounds, so they are set from the minimum size;
            // the else branch clears the icon because holders are reused across rows.
            Drawable hostDrawable = holder.userName.getContext().getResources().getDrawable(R.mipmap.host);
            hostDrawable.setBounds(0, 0,
                    hostDrawable.getMinimumWidth(), hostDrawable.getMinimumHeight());
            holder.userName.setCompoundDrawablePadding(MiscUtils.dp2px(holder.userName.getContext(), 3));
            holder.userName.setCompoundDrawables(hostDrawable, null, null, null);
        } else {
            holder.userName.setCompoundDrawables(null, null, null, null);
        }

        holder.itemView.setOnClickListener(v -> {
            UserInfo selfUserInfo = ChatRoomManager.getInstance().getMyUserInfo();
            UserInfo localUserInfo = guestList.get(holder.getLayoutPosition());

            // A host tapping another user gets clickStageGuest, and a non-host tapping their own
            // row gets clickSelf; a host tapping themselves, or a non-host tapping others, does
            // nothing.
            if (selfUserInfo.isHost()) {
                if (selfUserInfo.getUserID() != localUserInfo.getUserID()) {
                    mListener.clickStageGuest(localUserInfo);
                }
            } else {
                if (selfUserInfo.getUserID() == localUserInfo.getUserID()) {
                    mListener.clickSelf(localUserInfo);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return guestList.size();
    }

    public void initUserList() {
        guestList.clear();
        Map<Long, UserInfo> userInfoMap = ChatRoomManager.getInstance().getUserModelMap();
        for (Map.Entry<Long, UserInfo> longUserInfoEntry : userInfoMap.entrySet()) {
            UserInfo userInfo = longUserInfoEntry.getValue();
            if (userInfo.isStageGuest()) {
                guestList.add(userInfo);
            } else if (userInfo.isHost()) {
                // add(0, ...) removes the host if present and puts them at the front, so the host
                // ends up first however the map orders its entries.
                guestList.add(0, userInfo);
            }
        }
        notifyDataSetChanged();
    }

    public void onUserVolumeUpdated(HashMap<Long, Float> soundLevelMap) {
        userVolumeMap.putAll(soundLevelMap);
        for (Long userID : soundLevelMap.keySet()) {
            // Refreshes only the rows of users now in the list, one notifyItemChanged each,
            // instead of the whole list.
            int position = guestList.indexOf(userID);
            if (position >= 0) {
                notifyItemChanged(position);
            }
        }
    }

    public void onUserOnStage(UserInfo userInfo) {
        guestList.add(userInfo);
        notifyDataSetChanged();
    }

    public void onUserOffStage(long userID) {
        guestList.remove(userID);
        notifyDataSetChanged();
    }

    public void onUserMicStatusChanged(UserInfo userInfo) {
        UserInfo updateUserInfo = guestList.update(userInfo);

        if (updateUserInfo == null) {
            // user not in the list yet: treat the mic status change as going on stage
            onUserOnStage(userInfo);
        }
        if (!userInfo.isMicOpen()) {
            userVolumeMap.remove(userInfo.getUserID());
        }
        // For a new user, updateUserInfo is null and indexOf finds nothing; the
        // notifyDataSetChanged inside onUserOnStage has already redrawn everything.
        int index = guestList.indexOf(updateUserInfo);
        if (index >= 0) {
            notifyItemChanged(index);
        }
    }

    static
    class GuestViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatar;
        private ImageView avatarTalking;
        private TextView userName;
        private ImageView mic;

        public GuestViewHolder(final View view) {
            super(view);
            avatar = view.findViewById(R.id.iv_avatar);
            avatarTalking = view.findViewById(R.id.iv_avatar_talking);
            userName = view.findViewById(R.id.tv_user_name);
            mic = view.findViewById(R.id.iv_mic);
        }
    }
}
