// Stand-in for Minecraft's entry of a server in the multiplayer list.
package net.minecraft.client.multiplayer;

public record ServerData(String name, String ip)
{
}
