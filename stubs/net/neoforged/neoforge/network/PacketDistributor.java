// Stand-in for NeoForge's packet distributor: the client's side of its connection to the server.
package net.neoforged.neoforge.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor
{
    /** Where the client's bytes go: set by the host when the player connects. */
    public static Consumer<byte[]> toServer;

    public static void sendToServer(CustomPacketPayload payload)
    {
        toServer.accept(PayloadRegistrar.encode(payload));
    }
}
