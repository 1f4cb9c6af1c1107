// Stand-in for NeoForge's events of the client's connection.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event
{
    /** Posted on the client when its player has joined a world. */
    public static class LoggingIn extends ClientPlayerNetworkEvent
    {
    }
}
