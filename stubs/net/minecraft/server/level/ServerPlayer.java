// Stand-in for Minecraft's player on the server: its address and its connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player
{
    private final String ipAddress;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);

    /**
     * Permission fixed here; the game checks its operator list instead.
     */
    public ServerPlayer(GameProfile profile, int permissionLevel, MinecraftServer server, String ipAddress)
    {
        super(profile, permissionLevel, server);
        this.ipAddress = ipAddress;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }
}
