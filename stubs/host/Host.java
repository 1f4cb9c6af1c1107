// Stand-in host: does the part of NeoForge and Minecraft that this mod needs, since neither can be had here.
// It loads the mod on a server, lets one player's client join it, and prints what the mod did.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.IpBanListEntry;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;

public class Host implements IPayloadContext
{
    private static final Pattern JAR = Pattern.compile("(.+?)-(.+)\\.jar");

    private record ModInfo(String getModId, String getVersion) implements IModInfo
    {
    }

    public final MinecraftServer server;
    public final ServerPlayer player;
    public final List<String> log = new ArrayList<>();
    private final ModList serverMods;
    private final ModList clientMods;
    private final IEventBus gameBus = BusBuilder.builder().build();
    private int ipBansShown;
    private int bansShown;

    /** Starts the server with the mod, then the player's client; the operators have permission level 4. */
    public Host(Path serverDir, Path clientDir, String name, List<String> operators, List<String> online) throws Exception
    {
        captureLog();
        URL modsToml = Host.class.getResource("/META-INF/neoforge.mods.toml");
        Config mod = new TomlParser().parse(modsToml).<List<Config>>get("mods").get(0);
        serverMods = mods(serverDir, mod);
        clientMods = mods(clientDir, mod);

        // The mod's classes load apart for each host, on the client's side: Main.mods is read as its class loads.
        Path root = Path.of(modsToml.toURI()).resolve("../..").normalize();
        List<String> classes;
        try (Stream<Path> files = Files.walk(root))
        {
            classes = files.map(file -> root.relativize(file).toString()).filter(file -> file.endsWith(".class"))
                    .map(file -> file.substring(0, file.length() - 6).replace(root.getFileSystem().getSeparator(), ".")).toList();
        }
        String modClass = null;
        for (String className : classes)
        {
            Mod annotation = Class.forName(className, false, Host.class.getClassLoader()).getAnnotation(Mod.class);
            if (annotation != null && annotation.value().equals(mod.get("modId"))) modClass = className;
        }
        String modPackage = modClass.substring(0, modClass.lastIndexOf('.') + 1);
        ClassLoader loader = new URLClassLoader(new URL[]{root.toUri().toURL()}, Host.class.getClassLoader())
        {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException
            {
                synchronized (getClassLoadingLock(className))
                {
                    Class<?> loaded = findLoadedClass(className);
                    return loaded != null ? loaded : className.startsWith(modPackage) ? findClass(className) : super.loadClass(className, resolve);
                }
            }
        };
        ModList.set(clientMods);
        FMLPaths.GAMEDIR.set(clientDir);
        Files.createDirectories(clientDir.resolve("resourcepacks"));
        Class<?> main = Class.forName(modClass, true, loader);

        // The server: the mod is constructed, its config loaded and its payload registered.
        ModList.set(serverMods);
        server = new MinecraftServer(serverDir.resolve("world"));
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modBus);
        main.getConstructor(ModContainer.class).newInstance(container);
        container.configs.get(ModConfig.Type.SERVER).load(server.getWorldPath(new LevelResource("serverconfig")).resolve(mod.get("modId") + "-server.toml"));
        modBus.post(new RegisterPayloadHandlersEvent());
        for (String other : online)
        {
            server.getPlayerList().getPlayers().add(player(other, operators));
        }
        player = player(name, operators);

        // The client: the mod's client listeners are registered on the game bus.
        ModList.set(clientMods);
        for (String className : classes)
        {
            if (!className.startsWith(modPackage)) continue;
            Class<?> subscriber = Class.forName(className, false, loader);
            EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
            if (annotation != null && List.of(annotation.value()).contains(Dist.CLIENT)) gameBus.register(subscriber);
        }
    }

    /** The player connects: to the server, or in singleplayer to none. */
    public void join(boolean toServer)
    {
        server.getPlayerList().getPlayers().add(player);
        Minecraft.getInstance().currentServer = toServer ? new ServerData("Minecraft Server", "localhost") : null;
        // Payloads the client sends reach the server's receiver within the same call, with this
        // Host as their context, where the game would send them over a network connection.
        PacketDistributor.toServer = bytes -> PayloadRegistrar.receive(bytes, this);
        gameBus.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    public void closeScreen(Screen screen)
    {
        gameBus.post(new ScreenEvent.Closing(screen));
    }

    /**
     * Runs the work at once on the caller's thread, with the server's mod list set while it runs
     * and the client's restored even if it throws, and returns a future already completed;
     * NeoForge instead queues the work for the main thread and completes the future after it has
     * run.
     */
    @Override
    public CompletableFuture<Void> enqueueWork(Runnable work)
    {
        ModList.set(serverMods);
        try
        {
            work.run();
        }
        finally
        {
            ModList.set(clientMods);
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public Player player()
    {
        return player;
    }

    /** Prints what happened since the last report. */
    public void report(PrintStream out) throws IOException
    {
        print(out, "[log] ", log);
        PlayerList players = server.getPlayerList();
        List<ServerPlayer> shown = new ArrayList<>(players.getPlayers());
        if (!shown.contains(player)) shown.add(player);
        for (ServerPlayer online : shown)
        {
            String name = online.getName().getString();
            print(out, "[chat to " + name + "] ", online.chat);
            print(out, "[action bar to " + name + "] ", online.actionBar);
            print(out, "[disconnected " + name + "] ", online.connection.disconnects);
        }
        for (IpBanListEntry ban : players.getIpBans().subList(ipBansShown, players.getIpBans().size()))
        {
            out.println("[IP ban] " + ban.ip() + " until " + ban.expires() + ": " + ban.reason());
        }
        for (UserBanListEntry ban : players.getBans().subList(bansShown, players.getBans().size()))
        {
            out.println("[name ban] " + ban.user().name() + " until " + ban.expires() + ": " + ban.reason());
        }
        ipBansShown = players.getIpBans().size();
        bansShown = players.getBans().size();
        Path notes = server.getWorldPath(new LevelResource("serverconfig")).resolve("whitelister");
        if (!Files.isDirectory(notes)) return;
        try (Stream<Path> files = Files.list(notes).sorted())
        {
            for (Path file : files.toList())
            {
                out.println("[file " + file.getFileName() + "]\n" + Files.readString(file));
            }
        }
    }

    /** Prints the lines, each behind the prefix, and empties the list. */
    private static void print(PrintStream out, String prefix, List<String> lines)
    {
        lines.forEach(line -> out.println(prefix + line));
        lines.clear();
    }

    private ServerPlayer player(String name, List<String> operators)
    {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new ServerPlayer(new GameProfile(uuid, name), operators.contains(name) ? 4 : 0, server, "127.0.0.1");
    }

    /** The game's own mods, this mod, and one mod for each <modid>-<version>.jar in the game folder's mods. */
    private static ModList mods(Path game, Config mod) throws IOException
    {
        List<IModInfo> mods = new ArrayList<>(List.of(new ModInfo("minecraft", "1.21"), new ModInfo("neoforge", "21.0"), new ModInfo(mod.get("modId"), mod.get("version"))));
        Files.createDirectories(game.resolve("mods"));
        try (Stream<Path> jars = Files.list(game.resolve("mods")))
        {
            jars.map(jar -> JAR.matcher(jar.getFileName().toString())).filter(Matcher::matches).forEach(jar -> mods.add(new ModInfo(jar.group(1), jar.group(2))));
        }
        return new ModList(mods);
    }

    /** The host prints the log lines itself, at INFO. */
    private void captureLog()
    {
        AbstractAppender appender = new AbstractAppender("host", null, null, true, Property.EMPTY_ARRAY)
        {
            @Override
            public void append(LogEvent event)
            {
                log.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        Logger root = (Logger) LogManager.getRootLogger();
        root.getAppenders().values().forEach(root::removeAppender);
        root.addAppender(appender);
        Configurator.setRootLevel(Level.INFO);
    }

    /** Arguments: server folder, client folder, player, operators and other players online (comma-separated). */
    public static void main(String[] args) throws Exception
    {
        Host host = new Host(Path.of(args[0]), Path.of(args[1]), args[2], names(args, 3), names(args, 4));
        host.join(true);
        host.report(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
            if (line.trim().equals("packs")) host.closeScreen(new PackSelectionScreen());
            else if (line.trim().equals("screen")) host.closeScreen(new Screen());
            host.report(System.out);
        }
    }

    private static List<String> names(String[] args, int index)
    {
        return args.length > index && !args[index].isBlank() ? List.of(args[index].split(",")) : List.of();
    }
}
