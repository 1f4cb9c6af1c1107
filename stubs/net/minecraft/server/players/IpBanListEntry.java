// Stand-in for Minecraft's IP ban entry: keeps what it is given.
package net.minecraft.server.players;

import java.util.Date;

public record IpBanListEntry(String ip, Date created, String source, Date expires, String reason)
{
}
