package im.zego.gochat.chatroom;

/**
 * The result of a room request: onSuccess on code 0, otherwise onFailed with the server or network
 * code.
 */
public interface IExecuteCallback {
    /**
     * 成功
     */
    void onSuccess();

    /**
     * 失败
     *
     * @param errorcode
     */
    void onFailed(int errorcode);
}
