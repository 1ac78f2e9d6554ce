/*
 * Gets login's code and user; generic over the decoded data class.
 */
package im.zego.gochat.protocol;

public interface ILoginCallback<T> {
    void onLogin(int errorCode, T info);
}
