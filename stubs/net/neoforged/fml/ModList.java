// Stand-in for NeoForge's list of the loaded mods, of the side whose code runs.
package net.neoforged.fml;

import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModList
{
    private static ModList current;
    private final List<IModInfo> mods;

    public ModList(List<IModInfo> mods)
    {
        this.mods = mods;
    }

    public static ModList get()
    {
        return current;
    }

    /** Set by the host to the list of the side whose code runs next. */
    public static void set(ModList side)
    {
        current = side;
    }

    public List<IModInfo> getMods()
    {
        return mods;
    }
}
