// Stand-in for Minecraft's resource pack screen.
package net.minecraft.client.gui.screens.packs;

import net.minecraft.client.gui.screens.Screen;

public class PackSelectionScreen extends Screen
{
}
