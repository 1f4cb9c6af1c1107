// Stand-in for NeoForge's container of a loaded mod: its event bus and the configs it registers.
package net.neoforged.fml;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer
{
    private final IEventBus eventBus;
    public final Map<ModConfig.Type, ModConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);

    public ModContainer(IEventBus eventBus)
    {
        this.eventBus = eventBus;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec)
    {
        configs.put(type, spec);
    }

    public IEventBus getEventBus()
    {
        return eventBus;
    }
}
