/*
 * Runs the mod end to end through Host: each test lays out a server folder and a client folder
 * under a fresh temporary directory, drops empty jar or pack files and a server config there,
 * builds a Host, which loads the mod and its config, and has the player join. The tests then read
 * what the mod did from the Host's captured log, each player's chat, action bar and disconnect
 * lists, the server's ban lists and the note files in the whitelister folder. Mod jars and the
 * config are read when the Host is built, so they must be written first, while packs are still
 * picked up when added after that, as the tests on joining and on screens show.
 */
package matteo.Whitelister;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Stream;

import host.Host;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.IpBanListEntry;
import net.minecraft.server.players.UserBanListEntry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job through the stand-in host: a server with the mod, and a client that joins it. */
class WhitelisterTest
{
    @TempDir
    Path dir;

    /**
     * Creates the parent folders, and an empty file only if none exists yet, then returns the
     * path, so calling it twice for one path is harmless; empty jars are enough because the Host
     * builds its mod list from file names alone.
     */
    private Path file(String path) throws Exception
    {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.exists(file) ? file : Files.createFile(file);
    }

    /**
     * Overwrites the server config with just the given keys; it must run before the Host is built,
     * since the Host loads this file while it is built.
     */
    private void config(String toml) throws Exception
    {
        Files.writeString(file("server/world/serverconfig/whitelister-server.toml"), toml);
    }

    /** The player joins; the named operators are online already, but for the player. */
    private Host join(String player, String... operators) throws Exception
    {
        // Operators other than the player are put online first, so join("Admin", "Admin") makes
        // the joining player an operator with nobody else online, and join("Steve") has no
        // operator at all.
        Host host = new Host(dir.resolve("server"), dir.resolve("client"), player, List.of(operators), Stream.of(operators).filter(name -> !name.equals(player)).toList());
        host.join(true);
        return host;
    }

    private static ServerPlayer online(Host host, String name)
    {
        // Throws, and so fails the test, when no player of that name is online.
        return host.server.getPlayerList().getPlayers().stream().filter(player -> player.getName().getString().equals(name)).findFirst().orElseThrow();
    }

    private Path notes()
    {
        // Folder of the note files; several tests check that it was never created.
        return dir.resolve("server/world/serverconfig/whitelister");
    }

    @Test
    void loadingWritesTheConfigAndRegistersThePayload() throws Exception
    {
        // Building a Host without joining is enough for the mod to write its default config.
        Host host = new Host(dir.resolve("server"), dir.resolve("client"), "Steve", List.of(), List.of());
        String config = Files.readString(dir.resolve("server/world/serverconfig/whitelister-server.toml"));
        assertTrue(config.contains("\"required mods/resource packs\" = [\"neoforge\", \"whitelister\"]"), config);
        assertTrue(config.contains("\"blacklisted mods/resource packs\" = []"), config);
        assertTrue(config.contains("\"ban if attempting to join with any of these mods/resource packs\" = [\"xray\", \"cheatutils\", \"Xray\", \"X-Ray\"]"), config);
        assertTrue(config.contains("\"notify operators if the player join with any of these mods/resource packs\" = [\"xray\", \"cheatutils\", \"Xray\", \"X-Ray\"]"), config);
        assertTrue(config.contains("\"allow the following usernames from bypassing the restrictions\" = [\":P ->\", \"ExamplePlayerOne\", \"ExamplePlayerTwo\", \"<- :P\"]"), config);

        host.join(false);
        // Payload made by hand in the buffer's format: a UTF-8 type id, two var-ints and a pack
        // name, each string preceded by its byte length as a var-int; receive handles it as if the
        // client had sent it.
        RegistryFriendlyByteBuf bytes = new RegistryFriendlyByteBuf();
        bytes.writeUtf("whitelister:4");
        bytes.writeVarInt(0);
        bytes.writeVarInt(1);
        bytes.writeUtf("sent.zip");
        PayloadRegistrar.receive(bytes.toByteArray(), host);
        assertTrue(host.log.contains("Steve is using the following resource packs: [sent.zip]"), host.log.toString());
    }

    @Test
    void joiningReportsModsWithVersionsAndPacksOnlyToAServer() throws Exception
    {
        file("client/mods/tool-2.1.jar");
        config("\"blacklisted mods/resource packs\" = [\"tool=2.1\"]");
        Host singleplayer = new Host(dir.resolve("server"), dir.resolve("client"), "Steve", List.of(), List.of());
        singleplayer.join(false);
        // With no server, the blacklisted tool=2.1 neither disconnects nor is reported: the log
        // holds this one line only.
        assertEquals(List.of("baking"), singleplayer.log);

        // a pack added in the menu, after the game's start, is reported on joining
        Host host = new Host(dir.resolve("server"), dir.resolve("client"), "Steve", List.of(), List.of());
        host.closeScreen(new Screen());
        file("client/resourcepacks/look.zip");
        host.join(true);
        assertTrue(host.log.contains("Steve is using the following resource packs: [look.zip]"), host.log.toString());
        // The jar name tool-2.1.jar gives mod id tool and version 2.1, which is how the blacklist
        // entry tool=2.1 matches it.
        assertTrue(host.player.connection.disconnects.get(0).startsWith("tool=2.1 is blacklisted"));
    }

    @Test
    void closingThePackScreenSendsThePacksAddedSinceTheJoin() throws Exception
    {
        Host host = join("Steve");
        file("client/resourcepacks/new.zip");
        // Clearing the log leaves only what the screen closings send: a plain Screen sends
        // nothing, while the pack screen sends the pack added after the join.
        host.log.clear();
        host.closeScreen(new Screen());
        assertEquals(List.of(), host.log);
        host.closeScreen(new PackSelectionScreen());
        assertTrue(host.log.contains("Steve is using the following resource packs: [new.zip]"), host.log.toString());
    }

    @Test
    void aMissingRequiredEntryDisconnectsWithTheRequiredList() throws Exception
    {
        config("\"required mods/resource packs\" = [\"neoforge\", \"needed\", \"wanted\"]");
        // Only the first missing entry, needed, is named, in a single disconnect, though wanted is
        // missing too.
        assertEquals(List.of("needed is missing\n\nThe following/resource packs are required:\n\n[neoforge, needed, wanted]"), join("Steve").player.connection.disconnects);
    }

    @Test
    void aBlacklistedPackDisconnects() throws Exception
    {
        file("client/resourcepacks/bad.zip");
        config("\"blacklisted mods/resource packs\" = [\"bad.zip\"]");
        // Only the blacklist key is written, so the message carries the default required list.
        assertEquals(List.of("bad.zip is blacklisted:\n\nThe following mods/resource packs are required:\n\n[neoforge, whitelister]"), join("Steve").player.connection.disconnects);
    }

    @Test
    void aBannedModBansByIpAndNameUntil2038() throws Exception
    {
        file("client/mods/xray-1.0.jar");
        Host host = join("Steve");
        IpBanListEntry ipBan = host.server.getPlayerList().getIpBans().get(0);
        UserBanListEntry nameBan = host.server.getPlayerList().getBans().get(0);
        LocalDateTime expiry = LocalDateTime.of(2038, 1, 19, 3, 14, 8);
        assertEquals("127.0.0.1", ipBan.ip());
        // Expiries are compared as date and time in the system time zone, to the second.
        assertEquals(expiry, LocalDateTime.ofInstant(ipBan.expires().toInstant(), ZoneId.systemDefault()).withNano(0));
        assertEquals("Steve", nameBan.user().name());
        assertEquals(expiry, LocalDateTime.ofInstant(nameBan.expires().toInstant(), ZoneId.systemDefault()).withNano(0));
        assertEquals("Usage of xray", nameBan.reason());
        assertTrue(host.player.connection.disconnects.get(0).startsWith("You are banned for usage of xray"));
    }

    @Test
    void aNotifiedModWarnsTheOperatorsOnlineOrLeavesNotes() throws Exception
    {
        file("client/mods/xray-1.0.jar");
        // Admin is an operator online when Steve joins, so the warning goes to Admin's chat and
        // action bar and no note file is written.
        ServerPlayer admin = online(join("Steve", "Admin"), "Admin");
        assertTrue(admin.chat.get(0).contains("DETECTION WARNING!§r\nPlayer:Steve\nString:xray"), admin.chat.toString());
        assertEquals("Steve §cDETECTED WITH§r xray", admin.actionBar.get(0));
        assertFalse(Files.exists(notes()));

        // The second join, in the same folders but with no operator online, leaves note files for
        // Steve, numbered from 0, instead.
        join("Steve");
        assertTrue(Files.readString(notes().resolve("Steve_0.txt")).matches("Player: Steve\nSystemTime: .+\nDetected: xray"));
        assertTrue(Files.readString(notes().resolve("Steve_1.txt")).endsWith("Detected: Xray"));
    }

    @Test
    void theServerLogsMissingAndExtraMods() throws Exception
    {
        file("server/mods/map-1.0.jar");
        file("client/mods/tool-2.1.jar");
        Host host = join("Steve");
        // Mods are compared by id: map is only on the server and tool only on the client, and
        // versions do not appear in these lines.
        assertTrue(host.log.contains("Steve missing mods:\n[map]"), host.log.toString());
        assertTrue(host.log.contains("Steve extra mods:\n[tool]"), host.log.toString());
    }

    @Test
    void operatorsBypassEveryListAndAreTold() throws Exception
    {
        file("client/mods/xray-1.0.jar");
        file("client/mods/bad-1.0.jar");
        config("\"required mods/resource packs\" = [\"needed\"]\n\"blacklisted mods/resource packs\" = [\"bad\"]");
        // Admin joins as an operator with xray from the default ban list, bad blacklisted and
        // needed missing, yet gets one chat line and no disconnect, ban or note.
        Host host = join("Admin", "Admin");
        assertEquals(List.of("<Whitelister>: You triggered but bypassed some restrictions"), host.player.chat);
        assertEquals(List.of(), host.player.connection.disconnects);
        assertEquals(List.of(), host.server.getPlayerList().getBans());
        assertFalse(Files.exists(notes()));
    }

    @Test
    void anExceptedPlayerPassesEveryList() throws Exception
    {
        file("client/mods/xray-1.0.jar");
        file("client/mods/bad-1.0.jar");
        // Steve is no operator but is the only name in the bypass list written here.
        config("\"required mods/resource packs\" = [\"needed\"]\n\"blacklisted mods/resource packs\" = [\"bad\"]\n\"allow the following usernames from bypassing the restrictions\" = [\"Steve\"]");
        Host host = join("Steve");
        assertEquals(List.of(), host.player.connection.disconnects);
        assertEquals(List.of(), host.server.getPlayerList().getBans());
        assertFalse(Files.exists(notes()));
    }

    @Test
    void anOperatorIsToldOfNotesLeftForThem() throws Exception
    {
        // A note left beforehand is enough for a joining operator to be told, in the first chat
        // line, that the folder is not empty.
        file("server/world/serverconfig/whitelister/Steve_0.txt");
        assertTrue(join("Admin", "Admin").player.chat.get(0).startsWith("The whitelister folder inside the server config is not empty"));
    }
}
