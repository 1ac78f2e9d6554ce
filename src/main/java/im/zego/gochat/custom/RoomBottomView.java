/*
 * Bottom toolbar for a room: it inflates room_bottom_bar into itself, listens for clicks on the
 * leave, raise-hand-list, mic and raise-hand controls, and forwards each tap to the
 * IRoomBottomViewCallBack given to setCallBack. The owner drives the display: setBottomView picks
 * which controls show for a role and sets the mic icon, setRaiseHandCount updates the badge, and
 * updateRaiseHandStatus swaps the raise-hand icon. Because setRaiseHandCount checks the list
 * entry's visibility, it has effect only after setBottomView has been called with role 3.
 */
package im.zego.gochat.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import im.zego.gochat.R;

public class RoomBottomView extends RelativeLayout implements  View.OnClickListener {

    private ImageView leaveRoomImageView;
    private RelativeLayout raiseHandList;
    private ImageView micImageView;
    private ImageView raiseHandImageView;
    private TextView tvRaiseHandNum;

    private IRoomBottomViewCallBack callBack;

    public RoomBottomView(Context context) {
        super(context);
        initView(context);
    }

    public RoomBottomView(Context context, AttributeSet attrs){
        super(context,attrs);
        initView(context);
    }

    public RoomBottomView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        initView(context);
    }

    /**
     * All three constructors route here, so the view is built the same way whether it is created
     * in code or declared in XML.
     */
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.room_bottom_bar, this);
        leaveRoomImageView = findViewById(R.id.iv_leave_room);
        raiseHandList = findViewById(R.id.rl_raise_hand_list);
        micImageView = findViewById(R.id.iv_toolbar_mic);
        raiseHandImageView = findViewById(R.id.iv_toolbar_raise_hand);
        tvRaiseHandNum = findViewById(R.id.tv_raise_hand_num);
        leaveRoomImageView.setOnClickListener(this);
        raiseHandList.setOnClickListener(this);
        micImageView.setOnClickListener(this);
        raiseHandImageView.setOnClickListener(this);
    }

    /**
     * Only one callback is held; a later call replaces the earlier one, and passing null makes
     * every tap ignored.
     */
    public void setCallBack(IRoomBottomViewCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Role 1 (audience) shows only the raise-hand button, 2 (stage guest) only the mic, and 3
     * (host) the mic plus the raise-hand list; any other value leaves visibility as it was. The
     * mic icon is refreshed in every case, even while the mic is hidden.
     */
    public void setBottomView(int role, boolean micOpen){
        if(role == 1){
            raiseHandImageView.setVisibility(View.VISIBLE);
            micImageView.setVisibility(View.GONE);
            raiseHandList.setVisibility(View.GONE);
        }else if (role == 2){
            raiseHandImageView.setVisibility(View.GONE);
            micImageView.setVisibility(View.VISIBLE);
            raiseHandList.setVisibility(View.GONE);
        }else if(role == 3){
            raiseHandImageView.setVisibility(View.GONE);
            micImageView.setVisibility(View.VISIBLE);
            raiseHandList.setVisibility(View.VISIBLE);
        }
        if(micOpen){
            micImageView.setImageDrawable(ContextCompat.getDrawable(getContext(),R.mipmap.toolbar_mic_on));
        }else {
            micImageView.setImageDrawable(ContextCompat.getDrawable(getContext(),R.mipmap.toolbar_mic_off));
        }

    }

    /**
     * The count is applied only while the list entry is visible, so a count set under role 1 or 2
     * is dropped rather than kept for later.
     */
    public void  setRaiseHandCount(int count){
        if(raiseHandList.getVisibility() ==View.VISIBLE){
            if(count >0){
                tvRaiseHandNum.setVisibility(View.VISIBLE);
                tvRaiseHandNum.setText(String.valueOf(count));
            }else{
                // INVISIBLE rather than GONE keeps the badge's space in the layout, so the list
                // entry does not shift when the count drops to zero.
                tvRaiseHandNum.setVisibility(INVISIBLE);
            }
        }

    }

    public void setMicStatus(boolean isOn) {

    }

    /**
     * Swaps the raise-hand icon between the applying and idle images; visibility is untouched, so
     * it also works while the button is hidden.
     */
    public void updateRaiseHandStatus(boolean isApplyingSpeaker){
        if(isApplyingSpeaker) {
            raiseHandImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.toolbar_raisehand_applying));
        }else{
            raiseHandImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.toolbar_raise_hand));
        }
    }


    @Override
    public void onClick(View v) {
        // Taps before setCallBack, or after it was given null, do nothing.
        if (null == callBack) {
            return;
        }
        // Dispatch is by view id, matching the four listeners registered in initView; other ids
        // fall to default and are ignored.
        switch (v.getId()){
            case R.id.iv_toolbar_mic:
                callBack.onClickMic();
                break;
            case R.id.iv_toolbar_raise_hand:
                callBack.onClickRaiseHand();
                break;
            case R.id.rl_raise_hand_list:
                callBack.onClickRaiseHandList();
                break;
            case R.id.iv_leave_room:
                callBack.onClickLeaveRoom();
            default:
                break;
        }
    }

    /**
     * Implemented by the screen that owns the toolbar; each method maps to one control's tap.
     */
    public  interface  IRoomBottomViewCallBack{
        void onClickMic();
        void onClickRaiseHand();
        void onClickRaiseHandList();
        void onClickLeaveRoom();
    }
}
