/*
 * Channel creator whose createChannels does nothing, so posting proceeds without creating
 * channels.
 */
package app.notification;

public final class NoOpChannelsCreator implements ConversationRequest {
    @Override
    public void createChannels() {
    }
}
