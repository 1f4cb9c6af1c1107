/*
 * Client-side event handlers that collect every loaded mod's id, version and file hash, plus a
 * name-to-hash map of the folder returned by m_245161_(), and send both to the server over
 * Main.CHANNEL as a Packets message. Both collections are built once, when ClientEvents is
 * initialized, and the same values are resent on login and whenever a pack selection screen
 * closes.
 */
package matteo.Whitelister;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

public class Client {

    @Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    protected static class ClientEvents {
        /**
         * Each array is {mod id, version text, hash}, and the hash comes from findServerModHash:
         * the SHA-256 of the mod's file on this side, or that method's message text when the mod
         * is not loaded or hashing fails.
         */
        protected static List<String[]> mods = ModList.get().getMods().stream().map(mod -> new String[]{mod.getModId(), mod.getVersion().toString(), Utils.findServerModHash(mod.getModId())}).collect(Collectors.toList());

        /**
         * Keys are the entry names in that folder. Values come from findResourcePackHash, which
         * looks each name up again by substring match.
         */
        protected static Map<String, String> packs = Arrays.stream(Minecraft.m_91087_().m_245161_().toFile().list()).collect(Collectors.toMap(pack -> pack, Utils::findResourcePackHash));

        @SubscribeEvent
        public static void clientJoin(ClientPlayerNetworkEvent.LoggingIn event) {
            // The data is sent as soon as this login event fires, before any pack screen has been
            // opened.
            Main.CHANNEL.sendToServer(new Packets(mods, packs));
        }

        @SubscribeEvent
        public static void clientPackChanges(ScreenEvent.Closing event) {
            // Both checks must pass, m_91089_() non-null and a closing PackSelectionScreen; any
            // other screen closing sends nothing.
            if (Minecraft.m_91087_().m_91089_() != null) {
                if (event.getScreen() instanceof PackSelectionScreen) {
                    Main.CHANNEL.sendToServer(new Packets(mods, packs));
                }
            }
        }

    }

}
