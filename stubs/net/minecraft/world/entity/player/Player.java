// Stand-in for Minecraft's player: name, permission level, server, and the messages it was shown.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class Player
{
    private final GameProfile profile;
    private final int permissionLevel;
    private final MinecraftServer server;
    public final List<String> chat = new ArrayList<>();
    public final List<String> actionBar = new ArrayList<>();

    public Player(GameProfile profile, int permissionLevel, MinecraftServer server)
    {
        this.profile = profile;
        this.permissionLevel = permissionLevel;
        this.server = server;
    }

    public Component getName()
    {
        return Component.literal(profile.name());
    }

    public UUID getUUID()
    {
        return profile.id();
    }

    public GameProfile getGameProfile()
    {
        return profile;
    }

    public boolean hasPermissions(int level)
    {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer()
    {
        return server;
    }

    /**
     * The game sends this message to the player's client; this stub only keeps its text, in
     * actionBar or chat.
     */
    public void displayClientMessage(Component message, boolean actionBar)
    {
        (actionBar ? this.actionBar : chat).add(message.getString());
    }
}
