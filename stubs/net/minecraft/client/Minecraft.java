// Stand-in for Minecraft's client, which can't be had here: only the server the player is connected to.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ServerData;

public class Minecraft
{
    private static final Minecraft INSTANCE = new Minecraft();
    /** Set by the host when the player connects to a server; null in singleplayer. */
    public ServerData currentServer;

    public static Minecraft getInstance()
    {
        return INSTANCE;
    }

    public ServerData getCurrentServer()
    {
        return currentServer;
    }
}
