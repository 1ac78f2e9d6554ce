/*
 * Receives avatar taps from the audience and stage lists, split by who was tapped.
 */
package im.zego.gochat.chatroom.adapter;

import im.zego.gochat.model.UserInfo;

public interface IAvatarClickListener {
    void clickSelf(UserInfo userInfo);

    void clickStageGuest(UserInfo userInfo);

    void clickAudience(UserInfo userInfo);
}
