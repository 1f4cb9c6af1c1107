// Stand-in for Minecraft's server side of a player's connection: keeps the reason of each disconnect, and takes the
// player off the server's list of players online, as the game does at once on its own thread.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl
{
    public final List<String> disconnects = new ArrayList<>();
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player)
    {
        this.player = player;
    }

    public void disconnect(Component reason)
    {
        disconnects.add(reason.getString());
        player.getServer().getPlayerList().getPlayers().remove(player);
    }
}
