/*
 * Lists the users who raised a hand, taken from ChatRoomManager when initRaiseHandList is called,
 * and lets the local user invite each of them onto the stage. A tap sends inviteOnstage with the
 * local user as inviter. Only on success is that position marked in selectedPositions and redrawn,
 * so the button then shows as selected with the invited text. A failed invite leaves the row
 * unchanged.
 */
package im.zego.gochat.chatroom.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.zego.gochat.R;
import im.zego.gochat.chatroom.ChatRoomManager;
import im.zego.gochat.chatroom.IExecuteCallback;
import im.zego.gochat.utils.GlideImageLoader;

public class RaiseHandAdapter extends RecyclerView.Adapter<RaiseHandAdapter.RaiseHandViewHolder> {

    private final UserInfoOrderedSet raiseHandList = new UserInfoOrderedSet();
    /**
     * Shared marker stored in selectedPositions; binding compares by identity, so a missing entry
     * or any other value means not yet invited.
     */
    private static final Object selectObject = new Object();
    /**
     * Keyed by adapter position rather than user ID; initRaiseHandList clears it together with the
     * list so old marks do not carry over.
     */
    private final SparseArray<Object> selectedPositions = new SparseArray<>();

    @Override
    public RaiseHandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_raise_hand_list, parent, false);
        return new RaiseHandViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RaiseHandViewHolder holder, int position) {

        GlideImageLoader.getInstance().displayImageByAvatar(raiseHandList.get(position).getAvatar(), holder.avatar);
        holder.userName.setText(raiseHandList.get(position).getNickName());
        // Both branches set the selection state and the text, because a recycled holder may still
        // show the other state.
        if (selectedPositions.get(position) == selectObject) {
            holder.button.setSelected(true);
            holder.button.setText(R.string.raise_hand_invited_button);
        } else {
            holder.button.setSelected(false);
            holder.button.setText(R.string.raise_hand_invite_button);
        }

        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatRoomManager.getInstance().inviteOnstage(ChatRoomManager.getInstance().getMyUserInfo().getUserID(),
                        raiseHandList.get(position).getUserID(),
                        new IExecuteCallback() {
                            @Override
                            public void onSuccess() {
                                // The mark goes to the invitee's position, and that row is bound
                                // again, whichever holder shows it by then.
                                selectedPositions.put(position, selectObject);
                                notifyItemChanged(position);
                            }

                            @Override
                            public void onFailed(int errorCode) {

                            }
                        });
            }
        });
    }

    @Override
    public int getItemCount() {
        return raiseHandList.size();
    }

    public void initRaiseHandList() {
        raiseHandList.clear();
        selectedPositions.clear();
        // Entries are appended as returned, without the duplicate check that add performs.
        raiseHandList.addAll(ChatRoomManager.getInstance().getRaiseHandList());
        notifyDataSetChanged();
    }

    /**
     * Not static, so each holder keeps a reference to its adapter.
     */
    class RaiseHandViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatar;
        private TextView userName;
        private Button button;

        public RaiseHandViewHolder(final View view) {
            super(view);
            avatar = view.findViewById(R.id.iv_raise_hand_avatar);
            userName = view.findViewById(R.id.tv_user_name);
            button = view.findViewById(R.id.bt_raise_hand_invite_onstage);
        }
    }
}
