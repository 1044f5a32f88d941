package core.api;

/**
 * Marker type of the chat account clients (ImClientBase and its protocol subclasses).
 */
public interface ChatPlugin {
}
