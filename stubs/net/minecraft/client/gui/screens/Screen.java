// Stand-in for Minecraft's base class of the client's screens.
package net.minecraft.client.gui.screens;

public class Screen
{
}
