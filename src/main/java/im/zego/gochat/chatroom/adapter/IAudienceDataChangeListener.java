/*
 * Receives the audience list size after each change to it.
 */
package im.zego.gochat.chatroom.adapter;

public interface IAudienceDataChangeListener {
    void onDataChange(int count);
}
