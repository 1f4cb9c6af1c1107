/*
 * Server-side checks of a joining player's mods and packs, read from Main.modAll, Main.mods and
 * Main.packs and checked against the config lists held in Main. serverJoin is the entry point:
 * unless the player's name is on the exception list, it runs basic for the plain lists, contains
 * for the contains-lists, then compares the client and server hash of the whitelister mod itself.
 * A rule hit can message players passing m_20310_(4), pass report text to JsonConfig.load, add IP
 * and user ban entries, or hand the player a text through f_8906_.m_9942_. Players passing
 * m_20310_(4) are never acted on; they only get a one-time notice. The static flags opMessageSent
 * and folderMessageSent limit each notice to once per serverJoin call.
 */
package matteo.Whitelister;

import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.IpBanListEntry;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(value = Dist.DEDICATED_SERVER, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class Server {
    protected static class ServerEvents {

        protected static boolean basicRun = false;

        protected static boolean containsRun = false;

        protected static boolean hashsRun = false;
        /**
         * Shared by basic and contains, so a player who triggers rules in both still gets one
         * bypass notice per join.
         */
        protected static boolean opMessageSent = false;

        /**
         * Set once the non-empty folder notice has been shown in the current serverJoin call.
         */
        protected static boolean folderMessageSent = false;


        protected static void serverJoin(Player player, MinecraftServer server) {

            // The display name from m_7755_().getString() must equal an entry of exceptPlayers. An
            // excepted player skips every check, including the self-hash check.
            boolean except = Main.exceptPlayers.get().contains(player.m_7755_().getString());

            if (!except) {

                // A check group is skipped only when every list it covers is null.
                boolean basic = Main.whitelister != null || Main.blacklister != null || Main.banlister != null || Main.notifyOperators != null;

                boolean contains = Main.containsBlacklister != null || Main.containsBanlister != null || Main.containsNotifier != null;

                if (basic) {
                    basic(player, server);
                }

                if (contains) {
                    contains(player, server);
                }

                // The client hash is read from Main.modAll and the server hash from the local jar.
                // Failed lookups return text, so if both sides lack the mod, both return "No such
                // Mod ID found" and compare equal.
                if (!Utils.findClientModHash("whitelister").equals(Utils.findServerModHash("whitelister"))) {
                    boolean isOperatorOnline = false;
                    // Every online player passing m_20310_(4) gets the mismatch message.
                    // isOperatorOnline records whether any did.
                    for (ServerPlayer operator : server.m_6846_().m_11314_()) {
                        if (operator.m_20310_(4)) {
                            operator.m_5661_(Component.m_237113_("<§eWhitelister§r>: The Hash Code of Whitelister itself provided by " + player.m_7755_().getString() + " doesn't match the hash code in the server side! The mod between the client and the server is different"), false);
                            isOperatorOnline = true;
                        }
                    }
                    // The report is written when no such player was online, or always when
                    // alwaysOfflineNotifiers is on.
                    if (!isOperatorOnline || Main.alwaysOfflineNotifiers.get()) {
                        JsonConfig.load(server, player, "Hash Code of Whitelister itself doesn't match between the client and server!\nThis could be a indicator of modifications inside their client mod, potentially to bypass the mod and break the rules.\n\nResource Packs: " + Main.packs + "\n\nMods: " + Main.modAll.stream().map(Arrays::toString).collect(Collectors.joining(", ")));
                    }
                }
            } else {
                Main.LOGGER.info(player.m_7755_().getString() + " is on the exception list");
            }
            // Both flags are cleared only here, after all checks, so the next call to serverJoin
            // can show each notice again.
            opMessageSent = false;

            folderMessageSent = false;
        }

        /**
         * Checks four lists in order: notify, ban, blacklist, whitelist. No loop returns early, so
         * later lists still run after a ban or a blacklist message for the same player. isOperator
         * collects hits by a player passing m_20310_(4), for the single notice at the end.
         */
        protected static void basic(Player player, MinecraftServer server) {
            boolean operatorOnline = false;

            boolean isOperator = false;

            for (String notifiers : Main.notifyOperators.get()) {
                // An entry hits through findMod (a substring of any mod's id, version and hash
                // line), or as a substring of any pack's "name hash" text. For example, "abc" hits
                // a pack named "xabcy.zip".
                if (Utils.findMod(notifiers) || Main.packs.entrySet().stream().anyMatch(pack -> (pack.getKey() + " " + pack.getValue()).contains(notifiers))) {
                    if (player.m_20310_(4)) {
                        isOperator = true;
                    } else {
                        for (Player operator : player.m_20194_().m_6846_().m_11314_()) {
                            if (operator.m_20310_(4)) {
                                operator.m_5661_(Component.m_237113_(player.m_7755_().getString() + " §cDETECTED WITH§r " + notifiers), true);
                                // An entry equal to a known mod or pack hash gets the hash report,
                                // which names the pack through findResourcePackFromHash. Any other
                                // entry gets the plain-string report.
                                if (Main.modHashs.contains(notifiers) || Main.packs.containsValue(notifiers)) {
                                    operator.m_5661_(Component.m_237113_("§cWhitelister Detector§r\n§cDETECTION WARNING!§r\n" + "Player: " + player.m_7755_().getString() + "\n" + "Hash: " + notifiers + "\n" + "Hash source: " + Utils.findResourcePackFromHash(notifiers)), false);
                                } else {
                                    operator.m_5661_(Component.m_237113_("§cWhitelister Detector§r\n§cDETECTION WARNING!§r\nPlayer:" + player.m_7755_().getString() + "\nString:" + notifiers + "\nResource Packs: " + Main.packs + "\n " + notifiers + "ModID loaded: " + Objects.equals(Main.mods, notifiers)), false);
                                    operatorOnline = true;

                                }
                            }
                        }

                        // The offline report is written once per matching entry, not once per
                        // join.
                        if (!operatorOnline || Main.alwaysOfflineNotifiers.get()) {
                            JsonConfig.load(server, player, notifiers + "\n\nResource Packs: " + Main.packs + "\n\nMods: " + Main.modAll.stream().map(Arrays::toString).collect(Collectors.joining(", ")));
                        }
                    }
                }
            }
            for (String banlist : Main.banlister.get()) {
                // Ban entries match through findMod's substring test, or as an exact pack name or
                // pack hash.
                if (Utils.findMod(banlist) || Main.packs.containsKey(banlist) || Main.packs.containsValue(banlist)) {
                    if (player.m_20310_(4)) {
                        isOperator = true;
                    } else {
                        // The expiry starts from the current time. Only year, month, day, HOUR,
                        // minute and second are overwritten, so fields such as AM_PM and
                        // milliseconds keep their current values.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, 2038);
                        calendar.set(Calendar.MONTH, Calendar.JANUARY);
                        calendar.set(Calendar.DAY_OF_MONTH, 19);
                        calendar.set(Calendar.HOUR, 3);
                        calendar.set(Calendar.MINUTE, 14);
                        calendar.set(Calendar.SECOND, 8);
                        // An exact pack hash, or an entry found inside a mod's hash field (index
                        // 2), gets a reason citing findModFromHash. Otherwise the entry is cited
                        // as plain text. Both branches add an IP entry from the connection's
                        // m_9239_() and a user entry from m_36316_(), then send the player a text.
                        if (Main.packs.containsValue(banlist) || Main.modAll.stream().anyMatch(mod -> mod[2].contains(banlist))) {
                            player.m_20194_().m_6846_().m_11299_().m_11381_(new IpBanListEntry(player.m_20194_().m_6846_().m_11259_(player.m_20148_()).m_9239_(), Date.from(Instant.now()), "Whitelister Hash config: " + Utils.findModFromHash(banlist) + " is " + banlist, calendar.getTime(), "You are banned. Please contact a moderator if you believe this is a mistake"));
                            player.m_20194_().m_6846_().m_11295_().m_11381_(new UserBanListEntry(player.m_36316_(), Date.from(Instant.now()), "Whitelister Hash config: " + Utils.findModFromHash(banlist) + " is " + banlist, calendar.getTime(), "You are banned. Please contact a moderator if you believe this is a mistake"));
                            player.m_20194_().m_6846_().m_11259_(player.m_20148_()).f_8906_.m_9942_(Component.m_237113_("You are banned. Please contact a moderator if you believe this is a mistake"));
                        } else {
                            player.m_20194_().m_6846_().m_11299_().m_11381_(new IpBanListEntry(player.m_20194_().m_6846_().m_11259_(player.m_20148_()).m_9239_(), Date.from(Instant.now()), "Whitelister config", calendar.getTime(), "Usage of " + banlist));
                            player.m_20194_().m_6846_().m_11295_().m_11381_(new UserBanListEntry(player.m_36316_(), Date.from(Instant.now()), "Whitelister config", calendar.getTime(), "Usage of " + banlist));
                            player.m_20194_().m_6846_().m_11259_(player.m_20148_()).f_8906_.m_9942_(Component.m_237113_("You are banned for usage of " + banlist + " please contact one of the server moderators if you believe this was a mistake"));
                        }
                    }
                }
            }
            for (String blacklist : Main.blacklister.get()) {
                if (Utils.findMod(blacklist) || Main.packs.containsKey(blacklist) || Main.packs.containsValue(blacklist)) {
                    if (player.m_20310_(4)) {
                        isOperator = true;
                    } else if (Main.packs.containsValue(blacklist) || Main.modAll.stream().anyMatch(mod -> mod[2].contains(blacklist))) {
                        player.m_20194_().m_6846_().m_11259_(player.m_20148_()).f_8906_.m_9942_(Component.m_237113_("You are using a blacklisted mod. Please read the server rules, otherwise contact a moderator" + "\n\n" + "The following mods or resource packs are also required:" + "\n\n" + Main.whitelister.get()));
                    } else {
                        player.m_20194_().m_6846_().m_11259_(player.m_20148_()).f_8906_.m_9942_(Component.m_237113_(blacklist + " is blacklisted\n\nThe following mods/resource packs are required:\n\n" + Main.whitelister.get()));
                    }
                }
            }
            for (String whitelist : Main.whitelister.get()) {
                // An entry counts as present if findMod matches it, or it equals a pack name or a
                // pack hash. Each missing entry triggers its own m_9942_ call.
                if (!Utils.findMod(whitelist) && !Main.packs.containsKey(whitelist) && !Main.packs.containsValue(whitelist)) {
                    if (player.m_20310_(4)) {
                        isOperator = true;
                    } else {
                        player.m_20194_().m_6846_().m_11259_(player.m_20148_()).f_8906_.m_9942_(Component.m_237113_(whitelist + " is missing\n\nThe following/resource packs are required:\n\n" + Main.whitelister.get()));
                    }
                }
            }
            // The notice is shown only if this player hit some rule and no notice was shown yet in
            // this join.
            if (isOperator && !opMessageSent) {
                player.m_5661_(Component.m_237113_("<§eWhitelister§r>: You triggered some restrictions, thankfully operators bypass them."), false);
                opMessageSent = true;
            }

            // The notice applies only to a player passing m_20310_(4), and only when
            // serverconfig/whitelister exists.
            if (player.m_20310_(4) && server.m_129843_(new LevelResource("serverconfig")).resolve("whitelister").toFile().exists()) {
                if (!folderMessageSent) {
                    // Shows when the folder holds at least one entry. requireNonNull throws if
                    // list() returns null, as it does when the path is a file rather than a
                    // folder.
                    if (Objects.requireNonNull(server.m_129843_(new LevelResource("serverconfig")).resolve("whitelister").toFile().list()).length != 0) {
                        player.m_5661_(Component.m_237113_("The whitelister folder is not empty, it's possible no operator was online when a player joined in a scenario that should have been notified to the operators. Please read the files inside the folder and empty it to stop this message."), false);
                        folderMessageSent = true;
                    }
                }
            }
        }

        /**
         * Mirrors basic for the notify, ban and blacklist contains-lists, with no whitelist pass.
         * It matches only through Main.mods.contains and exact Main.packs keys, never through pack
         * hashes or findMod.
         */
        protected static void contains(Player player, MinecraftServer server) {

            boolean operatorOnline = false;

            boolean isOperator = false;
            for (String notifiers : Main.containsNotifier.get()) {
                // A hit messages every online player passing m_20310_(4) with the entry and the
                // pack map.
                if (Main.mods.contains(notifiers) || Main.packs.containsKey(notifiers)) {
                    if (player.m_20310_(4)) {
                        isOperator = true;
                    } else {
                        for (Player operator : player.m_20194_().m_6846_().m_11314_()) {
                            if (operator.m_20310_(4)) {
                                operator.m_5661_(Component.m_237113_(player.m_7755_().getString() + " §cDETECTED A PROJECT NAME THAT CONTAINS§r " + notifiers), true);
                                operator.m_5661_(Component.m_237113_("§cWhitelister Detector§r\n§cDETECTION WARNING!§r\nPlayer:" + player.m_7755_().getString() + "\nString:" + notifiers + "\nResource Packs: " + Main.packs + "\nDoes any ModID contains " + notifiers + " : " + Objects.equals(Main.mods, notifiers)), false);
                                operatorOnline = true;
                            }
                        }
                        // As in basic, the report is written when nobody was notified, or always
                        // when alwaysOfflineNotifiers is on.
                        if (!operatorOnline || Main.alwaysOfflineNotifiers.get()) {
                            JsonConfig.load(server, player, "Project name that contains " + notifiers + "\nResource Packs: " + Main.packs + "\n\nMods: " + Main.modAll.stream().map(Arrays::toString).collect(Collectors.joining(", ")));
                        }
                    }
                }
            }
            // Contains-list bans always use the plain "Usage of" reason, since no hash lookup is
            // done here.
            for (String banlist : Main.containsBanlister.get()) {
                if (Main.mods.contains(banlist) || Main.packs.keySet().contains(banlist)) {
                    if (player.m_20310_(4)) {
                        isOperator = true;
                    } else {
                        // The same calendar handling as in basic: only the listed fields are
                        // overwritten.
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, 2038);
                        calendar.set(Calendar.MONTH, Calendar.JANUARY);
                        calendar.set(Calendar.DAY_OF_MONTH, 19);
                        calendar.set(Calendar.HOUR, 3);
                        calendar.set(Calendar.MINUTE, 14);
                        calendar.set(Calendar.SECOND, 8);
                        player.m_20194_().m_6846_().m_11299_().m_11381_(new IpBanListEntry(player.m_20194_().m_6846_().m_11259_(player.m_20148_()).m_9239_(), Date.from(Instant.now()), "Whitelister config", calendar.getTime(), "Usage of " + banlist));
                        // Here the user entry takes m_36316_() from the player looked up by UUID
                        // through m_11259_, not from the player argument.
                        player.m_20194_().m_6846_().m_11295_().m_11381_(new UserBanListEntry(player.m_20194_().m_6846_().m_11259_(player.m_20148_()).m_36316_(), Date.from(Instant.now()), "Whitelister config", calendar.getTime(), "Usage of " + banlist));
                        player.m_20194_().m_6846_().m_11259_(player.m_20148_()).f_8906_.m_9942_(Component.m_237113_("You are banned for usage of " + banlist + " please contact of the server moderators if you believe this was a mistake"));
                    }
                }
            }

            for (String blacklist : Main.containsBlacklister.get()) {
                // A hit by a player failing m_20310_(4) sends one text per matching entry,
                // followed by the full whitelist.
                if (Main.mods.contains(blacklist) || Main.packs.keySet().contains(blacklist)) {
                    if (player.m_20310_(4)) {
                        isOperator = true;
                    } else {
                        player.m_20194_().m_6846_().m_11259_(player.m_20148_()).f_8906_.m_9942_(Component.m_237113_("every mods and resource packs containing\" " + blacklist + " \" in their names are blacklisted" + "\n\n" + "The following mods/resource packs are required:" + "\n\n" + Main.whitelister.get()));
                    }

                }
            }
            // Checks the same shared flag as basic, so the notice appears at most once per join.
            if (isOperator && !opMessageSent) {
                player.m_5661_(Component.m_237113_("<§eWhitelister§r>: You triggered some restrictions, thankfully operators bypass them."), false);
                opMessageSent = true;
            }
            // A repeat of the folder notice in basic. folderMessageSent stops a second display
            // when both basic and contains run.
            if (player.m_20310_(4) && server.m_129843_(new LevelResource("serverconfig")).resolve("whitelister").toFile().exists()) {
                if (!folderMessageSent) {
                    if (Objects.requireNonNull(server.m_129843_(new LevelResource("serverconfig")).resolve("whitelister").toFile().list()).length != 0) {
                        player.m_5661_(Component.m_237113_("The whitelister folder is not empty, it's possible no operator was online when a player joined in a scenario that should have been notified to the operators. Please read the files inside the folder and empty it to stop this message."), false);
                        folderMessageSent = true;
                    }
                }
            }
        }

    }

}
