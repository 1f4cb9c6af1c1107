// Stand-in for Minecraft's name of a folder inside the world.
package net.minecraft.world.level.storage;

public record LevelResource(String id)
{
}
