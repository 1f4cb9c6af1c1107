/*
 * Writes a detection record to a text file under the world's serverconfig/whitelister directory,
 * used when no operator was online to see a warning. load tries file names of the form player name
 * plus the shared counter, raising the counter on each existing file, then creates the directory
 * and writes the player, the current time and the detected string.
 */
package matteo.Whitelister;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;

public class JsonConfig
{
    /**
     * Uses {@link net.minecraft.world.level.storage.LevelResource LevelResource} to store the named level resource (directory) to be used for /whitelister/
     */
    private static final LevelResource SERVERCONFIG = new LevelResource("serverconfig");
    /**
     * Shared by all players and kept between calls, so a search starts from the last counter
     * value: with the counter at 3, a player with no earlier files gets Name_3.txt.
     */
    public static int numberOfConfigs = 0;

    public static void load(MinecraftServer server, Player player, String detected)
    {
        Path path = server.getWorldPath(SERVERCONFIG).resolve("whitelister");
        File configFile = path.resolve(player.getName().getString() + "_" + numberOfConfigs + ".txt").toFile();
        try
        {
            if (!Files.exists(configFile.toPath()))
            {
                Files.createDirectories(path);
                try (FileWriter writer = new FileWriter(configFile))
                {
                    writer.write("Player: " + player.getName().getString() + "\nSystemTime: " + Date.from(Instant.now()) + "\nDetected: " + detected);
                }
                catch (Exception exception)
                {
                    // A write failure is wrapped here and then wrapped again by the outer catch.
                    throw new RuntimeException("Failed to write a new config. Please join the discord server of the mod.", exception);
                }
            }
            else
            {
                // On a collision, for example Name_0.txt already existing, the counter becomes 1
                // and the recursive call tries Name_1.txt.
                numberOfConfigs++;
                load(server, player, detected);
            }
        }
        catch (Exception exception)
        {
            throw new RuntimeException("Try deleting the Whitelister folder. Otherwise please join the discord server of the mod.", exception);
        }
    }
}
