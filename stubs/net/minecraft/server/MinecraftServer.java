// Stand-in for Minecraft's dedicated server, which can't be had here: its world folder and its players.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer
{
    private final Path world;
    private final PlayerList players = new PlayerList();

    public MinecraftServer(Path world)
    {
        this.world = world;
    }

    public Path getWorldPath(LevelResource resource)
    {
        return world.resolve(resource.id());
    }

    public PlayerList getPlayerList()
    {
        return players;
    }
}
