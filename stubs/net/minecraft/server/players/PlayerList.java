// Stand-in for Minecraft's list of the players online and of the bans.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList
{
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Plain lists here, unlike the game's ban lists, which are saved to files.
     */
    private final List<IpBanListEntry> ipBans = new ArrayList<>();
    private final List<UserBanListEntry> bans = new ArrayList<>();

    public List<ServerPlayer> getPlayers()
    {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid)
    {
        return players.stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public List<IpBanListEntry> getIpBans()
    {
        return ipBans;
    }

    public List<UserBanListEntry> getBans()
    {
        return bans;
    }
}
