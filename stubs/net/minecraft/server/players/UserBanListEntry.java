// Stand-in for Minecraft's name ban entry: keeps what it is given.
package net.minecraft.server.players;

import java.util.Date;

import com.mojang.authlib.GameProfile;

public record UserBanListEntry(GameProfile user, Date created, String source, Date expires, String reason)
{
}
