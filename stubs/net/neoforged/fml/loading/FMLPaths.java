// Stand-in for NeoForge's game paths.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths
{
    GAMEDIR;

    private Path path;

    public Path get()
    {
        return path;
    }

    /** Set by the host to the game folder it runs. */
    public void set(Path path)
    {
        this.path = path;
    }
}
