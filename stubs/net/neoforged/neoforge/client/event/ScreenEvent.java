// Stand-in for NeoForge's events of the client's screens.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event
{
    private final Screen screen;

    protected ScreenEvent(Screen screen)
    {
        this.screen = screen;
    }

    public Screen getScreen()
    {
        return screen;
    }

    /** Posted on the client when a screen closes. */
    public static class Closing extends ScreenEvent
    {
        public Closing(Screen screen)
        {
            super(screen);
        }
    }
}
