// Stand-in for Minecraft's server side of a player's connection: keeps the reason of each disconnect.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ServerGamePacketListenerImpl
{
    public final List<String> disconnects = new ArrayList<>();

    public void disconnect(Component reason)
    {
        disconnects.add(reason.getString());
    }
}
