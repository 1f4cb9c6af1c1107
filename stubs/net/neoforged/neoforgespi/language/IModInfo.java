// Stand-in for NeoForge's description of a loaded mod.
package net.neoforged.neoforgespi.language;

public interface IModInfo
{
    String getModId();

    String getVersion();
}
