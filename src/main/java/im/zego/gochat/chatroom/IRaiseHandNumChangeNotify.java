/*
 * Receives the new raise-hand count each time it changes.
 */
package im.zego.gochat.chatroom;

public interface IRaiseHandNumChangeNotify {
    void onRaiseHandNumChange(int currentNum);
}
