package im.zego.gochat.model;

/**
 * Used to receive an empty data
 */
public class NoInfo {
}
