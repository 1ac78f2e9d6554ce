/*
 * Shows room entries as rows with the room name, online count and speaker count, and reports a row
 * click with its position and room entry. The backing list is replaced by refreshData or extended
 * by addData. Neither call tells the RecyclerView, so the caller has to notify it afterwards.
 */
package im.zego.gochat.roomlist.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import im.zego.gochat.R;
import im.zego.gochat.model.RoomListInfo;

import java.util.ArrayList;
import java.util.List;

public class RoomListAdapter extends RecyclerView.Adapter<RoomListAdapter.RoomListViewHolder>{
    private OnClickListener mOnClickListener;

    private List<RoomListInfo.RoomListDTO> mData = new ArrayList<>();

    @NonNull
    @Override
    public RoomListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_list, parent, false);
        return new RoomListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RoomListViewHolder holder, int position) {
        // The holder's adapter position is read here instead of the position argument, and the
        // same list is indexed again at click time.
        RoomListInfo.RoomListDTO roomListDTO = mData.get(holder.getAdapterPosition());
        holder.mTvRoomName.setText(roomListDTO.getSubject());
        holder.mTvTotalPeople.setText(getSumString(roomListDTO.getOnlineCount()));
        holder.mTvTotalGuest.setText(getSumString(roomListDTO.getSpeakCount()));

        // A new click listener is set on every bind, replacing the one left from the holder's
        // previous room.
        holder.mClRoomListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // The position is read at click time, because the holder may have moved since
                    // it was bound. It has none while a data change waits for the next layout.
                    mOnClickListener.onClick(view, holder.getAdapterPosition(), mData.get(holder.getAdapterPosition()));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The null check lets refreshData(null) show an empty list instead of failing on size.
        return mData == null ? 0 : mData.size();
    }

    /**
     * The given list itself is kept, not a copy, so later addData calls and outside changes to
     * that list act on the same list.
     */
    public void refreshData (List<RoomListInfo.RoomListDTO> data) {
        mData = data;
    }

    public void addData (List<RoomListInfo.RoomListDTO> data) {
        // Appends to whichever list is current, which after refreshData is the caller's list.
        mData.addAll(data);
    }

    public void setOnClickListener (OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Counts below 1000 print as they are. Larger counts are cut, not rounded, to one decimal in
     * thousands: 1234 gives 12 hundreds, then 1.2, shown as 1.2k, and 1999 shows as 1.9k.
     */
    private String getSumString (int count) {
        if (count < 1000) {
            return String.valueOf(count);
        } else {
            return (count / 100) / 10.0 + "k";
        }
    }

    /**
     * Looks up the row container and the three text views once in the inflated item_room_list
     * layout, so binding only sets text and the listener.
     */
    class RoomListViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout mClRoomListItem;

        public TextView mTvRoomName;
        public TextView mTvTotalPeople;
        public TextView mTvTotalGuest;

        private RoomListViewHolder(@NonNull View itemView) {
            super(itemView);
            mClRoomListItem = itemView.findViewById(R.id.cl_room_list_item);
            mTvRoomName = itemView.findViewById(R.id.tv_room_name);
            mTvTotalPeople = itemView.findViewById(R.id.tv_total_people);
            mTvTotalGuest = itemView.findViewById(R.id.tv_total_guest);
        }
    }

    public interface OnClickListener {
        void onClick (View view, int position, RoomListInfo.RoomListDTO room);
    }
}
