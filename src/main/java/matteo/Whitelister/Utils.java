/*
 * Lookup helpers over the data held in Main, plus SHA-256 hashing of mod and resource pack files.
 * Main.modAll entries are read as arrays, with index 0 returned as the name and index 2 compared
 * as the hash. Main.packs maps pack names to hashes. Lookups that find nothing return fixed
 * message text instead of null, so callers compare or display that text as if it were a real
 * result.
 */
package matteo.Whitelister;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.Environment;
import net.minecraftforge.forgespi.language.IModFileInfo;

public class Utils {

    protected static boolean findMod(String text) {
        // Joins id, version and hash with spaces, strips commas and square brackets, collapses
        // double spaces, then tests for a substring. For example, {"foo","1.0","ab12"} becomes
        // "foo 1.0 ab12", so "o 1" matches.
        return Main.modAll.stream().anyMatch(mod -> (mod[0] + " " + mod[1] + " " + mod[2]).replace(",", "").replace("[", "").replace("]", "").replace("  ", " ").contains(text));
    }

    protected static boolean findPack(String text) {
        // Builds each pack's "name hash" text and tests it for a substring.
        return Main.packs.entrySet().stream().anyMatch(pack -> (pack.getKey() + " " + pack.getValue()).contains(text));
    }

    protected static String findModFromHash(String hash) {
        // Returns index 0 of the first entry whose index 2 equals the hash exactly.
        for (String[] mod : Main.modAll.stream().toList()) {
            if (mod[2].equals(hash)) {
                return mod[0];
            }
        }
        return "Nothing found while finding the mod. Please report this bug in Whitelister's discord server!";
    }

    protected static String findResourcePackFromHash(String hash) {
        // Returns the first key, in the map's iteration order, whose value equals the hash.
        for (Map.Entry<String, String> pack : Main.packs.entrySet()) {
            if (pack.getValue().equals(hash)) {
                return pack.getKey();
            }
        }
        return "Nothing found while finding the pack. Please report this bug in the Whitelister's discord server!";
    }

    protected static String findServerModHash(String modId) {
        // Hashes the file behind a loaded mod id on the side running this code. An id that is not
        // loaded returns "No such Mod ID found", and a hashing failure returns another message.
        IModFileInfo mod = ModList.get().getModFileById(modId);
        Main.LOGGER.debug("running findServerModHash on " + Environment.get());

        if (ModList.get().isLoaded(modId)) try {
            return hashcode(mod.getFile().getFilePath());
        } catch (Exception exception) {
            return "Whitelister encountered a exception! Please report this bug in the mod's discord server.";
        }
        return "No such Mod ID found";
    }

    protected static String findClientModHash(String modId) {
        // With duplicate ids, findAny may return any one of their hashes.
        return Main.modAll.stream().filter(mod -> mod[0].equals(modId)).map(hash -> hash[2]).findAny().orElse("No such Mod ID found");
    }

    protected static String findResourcePackHash(String packName) {
        Path packs = Minecraft.m_91087_().m_245161_();
        // Hashes the first folder entry whose name contains packName, in list() order. A null
        // listing skips the loop and falls through to the not-found text.
        if (packs.toFile().list() != null) for (String pack : packs.toFile().list()) {
            if (pack.contains(packName)) {
                try {
                    return hashcode(packs.resolve(pack));
                } catch (Exception exception) {
                    return "the hashcode for findResourcePackHash went into a exception. Please report this bug in the mod's discord server";
                }


            }
        }
        return "findResourcePackHash found nothing";
    }

    protected static String findResourcePackHashFromServer(String packName) {
        for (Map.Entry<String, String> pack : Main.packs.entrySet()) {
            // Returns the hash of the first key containing packName, so "pack" also matches
            // "mypack.zip".
            if (pack.getKey().contains(packName)) {
                return pack.getValue();
            }
        }
        return "0 Resource Pack with this name found";
    }

    protected static String hashcode(Path path) throws Exception {
        // Streams the file through SHA-256 in 8192-byte chunks and returns the digest as 64
        // lowercase hex characters. Any read failure is rethrown as a RuntimeException;
        // findServerModHash and findResourcePackHash turn it into message text.
        MessageDigest message = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[8192];
        try (InputStream stream = Files.newInputStream(path)) {
            int n;
            while ((n = stream.read(buf)) != -1) message.update(buf, 0, n);
        } catch (Exception exception) {
            throw new RuntimeException("If the client crashed, Whitelister encountered a issue getting the hashcode for the mods. If the server crashed, the mod encountered a exception after someone ran the /whitelister hashcode -> the exact command can be found in the debug.log file. Please report this bug in the mod's discord server.", exception);
        }
        return HexFormat.of().formatHex(message.digest());
    }

}
