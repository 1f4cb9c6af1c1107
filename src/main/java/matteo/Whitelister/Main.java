/*
 * Defines the server config lists, the network payload codec and the client and server join
 * handlers. The client sends its mod IDs with versions and its resource pack file names on login,
 * and sends them again when the pack screen closes with a changed set. On the server,
 * Packets.handle stores both as strings in the shared packlist and modlist fields and calls
 * serverJoin. serverJoin checks them against the notify, ban, blacklist and required lists and
 * then clears the fields, so it works only right after a payload has set them.
 */
package matteo.Whitelister;

import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.IpBanListEntry;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("whitelister")
@SuppressWarnings({"Convert2Lambda", "unused"})
public class Main
{
    protected static ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    protected static ModConfigSpec SPEC;
    protected static ModConfigSpec.ConfigValue<List<? extends String>> whitelister;
    protected static ModConfigSpec.ConfigValue<List<? extends String>> blacklister;
    protected static ModConfigSpec.ConfigValue<List<? extends String>> banlister;
    protected static ModConfigSpec.ConfigValue<List<? extends String>> notifyOperators;
    protected static ModConfigSpec.ConfigValue<List<? extends String>> exceptPlayers;
    protected static ModConfigSpec.ConfigValue<List<? extends String>> containNotify;

    protected static Logger LOGGER = LogManager.getLogger("Whitelister");
    protected static String version = "4";
    protected static String packlist;
    protected static String modlist;
    // The channel id has namespace whitelister and the version string as its path, and
    // registerPackets passes the same string to the registrar, so changing version changes both.
    protected static CustomPacketPayload.Type<Packets> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("whitelister", version));
    // Built once at class load from the local mod list, and this is the map the client sends;
    // Collectors.toMap throws IllegalStateException if two entries share a mod ID.
    static Map<String, String> mods = ModList.get().getMods().stream().collect(Collectors.toMap(IModInfo::getModId, mod -> mod.getVersion().toString()));

    // Wire layout: a varint count, then that many mod ID and version UTF pairs, then a varint
    // count and that many pack names; the decoder must read in exactly this order. For mods {a=1}
    // and packs {x.zip} the stream is 1, "a", "1", 1, "x.zip".
    public static final StreamCodec<RegistryFriendlyByteBuf, Packets> CODEC = StreamCodec.of(
            (buf, packet) ->
            {
                buf.writeVarInt(packet.mods().size());
                for (var entry : packet.mods().entrySet())
                {
                    buf.writeUtf(entry.getKey());
                    buf.writeUtf(entry.getValue());
                }
                buf.writeVarInt(packet.packs().size());
                for (String entry : packet.packs())
                {
                    buf.writeUtf(entry);
                }
            },
            buf ->
            {
                int mapSize = buf.readVarInt();
                Map<String, String> mods = new HashMap<>();
                for (int i = 0; i < mapSize; i++)
                {
                    mods.put(buf.readUtf(), buf.readUtf());
                }
                int setSize = buf.readVarInt();
                // Decoded names go into a HashSet, so a repeated pack name is kept once.
                Set<String> packs = new HashSet<>();
                for (int i = 0; i < setSize; i++)
                {
                    packs.add(buf.readUtf());
                }
                return new Packets(mods, packs);
            }
    );

    static
    {
        BUILDER.comment("Warning: This mod is not perfect and people with good enough knowledge can find ways to trick it\nChange this config only when the server is offline, Forge will cancel the modifications otherwise\nOperators will automatically bypass every of these followings");
        // Each entry is matched as a substring against the client's list strings in serverJoin,
        // and every list may be empty.
        whitelister = BUILDER.defineListAllowEmpty("required mods/resource packs", List.of("neoforge", "whitelister"), Main::acceptEntry);
        blacklister = BUILDER.defineListAllowEmpty("blacklisted mods/resource packs", List.of(), Main::acceptEntry);
        banlister = BUILDER.defineListAllowEmpty("ban if attempting to join with any of these mods/resource packs", List.of("xray", "cheatutils", "Xray", "X-Ray"), Main::acceptEntry);
        notifyOperators = BUILDER.defineListAllowEmpty("notify operators if the player join with any of these mods/resource packs", List.of("xray", "cheatutils", "Xray", "X-Ray"), Main::acceptEntry);
        exceptPlayers = BUILDER.defineListAllowEmpty("allow the following usernames from bypassing the restrictions", List.of(":P ->", "ExamplePlayerOne", "ExamplePlayerTwo", "<- :P"), Main::acceptEntry);
        // Built only after every list is defined, because the constructor registers SPEC as it
        // stands.
        SPEC = BUILDER.build();
    }

    public Main(ModContainer mod)
    {
        LOGGER.info("baking");
        // Registered as a SERVER-type config, so these values are read on the server side.
        mod.registerConfig(ModConfig.Type.SERVER, Main.SPEC);
        mod.getEventBus().addListener(this::registerPackets);
    }

    protected void registerPackets(RegisterPayloadHandlersEvent event)
    {
        PayloadRegistrar register = event.registrar(version);
        // Registered for both directions, and each arriving payload is passed to Packets.handle.
        register.playBidirectional(TYPE, CODEC, (packet, context) -> packet.handle(context));
    }

    // accepts every config list entry
    protected static boolean acceptEntry(final Object object)
    {
        return true;
    }

    @EventBusSubscriber(bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
    @SuppressWarnings("NullableProblems")
    protected static class ClientEvents
    {
        /**
         * Holds the last pack set sent, so clientPackChanges can tell whether the set has changed.
         */
        protected static Set<String> packs = readPacks();

        // the file names in the game folder's resourcepacks/
        protected static Set<String> readPacks()
        {
            // File.list returns null when resourcepacks is not a readable directory, and
            // requireNonNull turns that into a NullPointerException; folders and zip files are
            // both listed by name.
            return Arrays.stream(Objects.requireNonNull(FMLPaths.GAMEDIR.get().resolve("resourcepacks").toFile().list())).collect(Collectors.toSet());
        }

        @SubscribeEvent
        @SuppressWarnings("DataFlowIssue")
        public static void clientJoin(final ClientPlayerNetworkEvent.LoggingIn event)
        {
            // Skipped when no server data is set, as in singleplayer; the folder is read again so
            // the server sees the packs present at login.
            if (Minecraft.getInstance().getCurrentServer() != null)
            {
                packs = readPacks();
                PacketDistributor.sendToServer(new Packets(mods, packs));
            }
        }

        @SubscribeEvent
        @SuppressWarnings("DataFlowIssue")
        public static void clientPackChanges(final ScreenEvent.Closing event)
        {
            // Only the pack selection screen counts, and a payload is sent only when the folder
            // listing differs from the last one sent; storing current keeps the next comparison
            // against what the server already has.
            if (event.getScreen() instanceof PackSelectionScreen && Minecraft.getInstance().getCurrentServer() != null)
            {
                Set<String> current = readPacks();
                if (!current.equals(packs))
                {
                    packs = current;
                    PacketDistributor.sendToServer(new Packets(mods, packs));
                }
            }
        }
    }

    @OnlyIn(Dist.DEDICATED_SERVER)
    protected static class ServerEvent
    {
        /**
         * Runs four checks in order: notify, ban, blacklist, required. An excepted username skips
         * them all, and a player with permission level 4 only sets isOperator and is never warned
         * about, banned or kicked. modlist is the map's toString, such as {neoforge=…, xray=…},
         * and is searched for the lower-cased entry. packlist is the set's toString and is
         * searched case-sensitively, so the entry Xray matches [Xray.zip] but xray does not.
         */
        @SuppressWarnings("SpellCheckingInspection")
        protected static void serverJoin(Player player, MinecraftServer server)
        {
            boolean except = exceptPlayers.get().contains(player.getName().getString());
            boolean isOperator = false;
            // Set when any operator is warned and never reset, so later matching entries in this
            // loop are not written to a file.
            boolean operatorOnline = false;
            for (String notifiers : notifyOperators.get())
            {
                if ((modlist.contains(notifiers.toLowerCase()) || packlist.contains(notifiers)) && !except)
                {
                    if (player.hasPermissions(4))
                    {
                        isOperator = true;
                    }
                    else
                    {
                        // Every online player with level 4 gets a short overlay line and a full
                        // chat message; the joining player lacks level 4 in this branch, so it is
                        // never counted.
                        for (Player operator : player.getServer().getPlayerList().getPlayers())
                        {
                            if (operator.hasPermissions(4))
                            {
                                operator.displayClientMessage(Component.literal(player.getName().getString() + " §cDETECTED WITH§r " + notifiers), true);
                                operator.displayClientMessage(Component.literal("§cWhitelister Detector§r\n§cDETECTION WARNING!§r\nPlayer:" + player.getName().getString() + "\nString:" + notifiers + "\nResource packs: " + packlist + "\n" + notifiers + " ModID loaded: " + modlist.contains(notifiers.toLowerCase())), false);
                                operatorOnline = true;
                            }
                        }
                        // no operator received the warning, keep it in a file instead
                        if (!operatorOnline) JsonConfig.load(server, player, notifiers);
                    }
                }
            }
            for (String banlist : banlister.get())
            {
                if ((modlist.contains(banlist.toLowerCase()) || packlist.contains(banlist)) && !except)
                {
                    if (player.hasPermissions(4))
                    {
                        isOperator = true;
                    }
                    else if (player.getServer().getPlayerList().getPlayer(player.getUUID()) != null)
                    {
                        // ban expires on 19 January 2038, 03:14:08
                        Calendar calendar = Calendar.getInstance();
                        // The calendar fields are set in the JVM default time zone, and the
                        // millisecond field keeps its current value.
                        calendar.set(Calendar.YEAR, 2038);
                        calendar.set(Calendar.MONTH, Calendar.JANUARY);
                        calendar.set(Calendar.DATE, 19);
                        calendar.set(Calendar.HOUR_OF_DAY, 3);
                        calendar.set(Calendar.MINUTE, 14);
                        calendar.set(Calendar.SECOND, 8);
                        // The IP and the game profile are banned with the same start, expiry and
                        // reason, then the connection is closed; each step looks the player up
                        // again by UUID, and this runs only while the player list still resolves
                        // that UUID.
                        player.getServer().getPlayerList().getIpBans().add(new IpBanListEntry(player.getServer().getPlayerList().getPlayer(player.getUUID()).getIpAddress(), Date.from(Instant.now()), "Whitelister config", calendar.getTime(), "Usage of " + banlist));
                        player.getServer().getPlayerList().getBans().add(new UserBanListEntry(player.getServer().getPlayerList().getPlayer(player.getUUID()).getGameProfile(), Date.from(Instant.now()), "Whitelister config", calendar.getTime(), "Usage of " + banlist));
                        player.getServer().getPlayerList().getPlayer(player.getUUID()).connection.disconnect(Component.literal("You are banned for usage of " + banlist + " please contact one of the server moderators if you believe this was a mistake"));
                    }
                }
            }
            for (String blacklist : blacklister.get())
            {
                if ((modlist.contains(blacklist.toLowerCase()) || packlist.contains(blacklist)) && !except)
                {
                    if (player.hasPermissions(4))
                    {
                        isOperator = true;
                    }
                    else if (player.getServer().getPlayerList().getPlayer(player.getUUID()) != null)
                    {
                        // The kick message lists the required entries from whitelister, not the
                        // blacklisted ones.
                        player.getServer().getPlayerList().getPlayer(player.getUUID()).connection.disconnect(Component.literal(blacklist + " is blacklisted:\n\nThe following mods/resource packs are required:\n\n" + whitelister.get()));
                    }
                }
            }
            for (String whitelist : whitelister.get())
            {
                // An entry counts as present when either list string contains it, so any substring
                // of a mod ID, a version text or a pack name satisfies it.
                if (!modlist.contains(whitelist.toLowerCase()) && !packlist.contains(whitelist) && !except)
                {
                    if (player.hasPermissions(4))
                    {
                        isOperator = true;
                    }
                    else if (player.getServer().getPlayerList().getPlayer(player.getUUID()) != null)
                    {
                        player.getServer().getPlayerList().getPlayer(player.getUUID()).connection.disconnect(Component.literal(whitelist + " is missing\n\nThe following/resource packs are required:\n\n" + whitelister.get()));
                    }
                }
            }
            // Sent once after all four loops, however many entries were bypassed.
            if (isOperator)
            {
                player.displayClientMessage(Component.literal("<Whitelister>: You triggered but bypassed some restrictions"), false);
            }
            // Operators also get a reminder whenever the folder that JsonConfig writes to exists
            // and contains any file.
            if (player.hasPermissions(4) && server.getWorldPath(new LevelResource("serverconfig")).resolve("whitelister").toFile().exists() && Objects.requireNonNull(server.getWorldPath(new LevelResource("serverconfig")).resolve("whitelister").toFile().list()).length != 0)
            {
                player.displayClientMessage(Component.literal("The whitelister folder inside the server config is not empty, it's possible a player joined with a mod normally notified while no operator was online to receive the notification at the time. This message will stop appearing once the folder is empty."), false);
            }
            // Cleared so that a later serverJoin cannot reuse this player's lists; the next
            // payload sets them again.
            packlist = null;
            modlist = null;
        }
    }
}
