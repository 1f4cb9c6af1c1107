/*
 * Carries the client's mod ID to version map and its pack names to the server, where handle queues
 * the work onto the main thread. The queued task logs the packs and the mod IDs missing from or
 * extra to the server's list. It then stores the client's lists as strings in Main's shared fields
 * and calls Main.ServerEvent.serverJoin, which reads and clears them.
 */
package matteo.Whitelister;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Payload carrying the client's mods and resource packs
 */
public record Packets(Map<String, String> mods, Set<String> packs) implements CustomPacketPayload
{
    public void handle(IPayloadContext ctx)
    {
        ctx.enqueueWork(() ->
        {
            Player player = ctx.player();
            // missing holds server mod IDs the client lacks, and extra holds client mod IDs the
            // server lacks: a server with {neoforge, a} and a client with {neoforge, b} give
            // missing [a] and extra [b]. Both are only logged.
            Map<String, String> serverMods = ModList.get().getMods().stream().collect(Collectors.toMap(IModInfo::getModId, mod -> mod.getVersion().toString()));
            Set<String> missing = new HashSet<>(serverMods.keySet());
            missing.removeAll(this.mods().keySet());
            Set<String> extra = new HashSet<>(this.mods().keySet());
            extra.removeAll(serverMods.keySet());
            // Must be set before serverJoin runs, because it reads these strings.
            Main.packlist = packs.toString();
            Main.modlist = mods.toString();
            Main.LOGGER.info(player.getName().getString() + " is using the following resource packs: " + packs);
            Main.LOGGER.info(player.getName().getString() + " missing mods:\n" + missing);
            Main.LOGGER.info(player.getName().getString() + " extra mods:\n" + extra);
            Main.ServerEvent.serverJoin(player, player.getServer());
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        // Returns the same TYPE that Main registers, which ties this payload to its codec and
        // handler.
        return Main.TYPE;
    }
}
