// Stand-in for NeoForge's payload registrar: keeps each payload type's codec and handler, and turns payloads
// into bytes and back with them.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PayloadRegistrar
{
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, IPayloadContext> handler)
    {
    }

    private static final Map<String, Registration<?>> REGISTERED = new HashMap<>();

    public <T extends CustomPacketPayload> void playBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, IPayloadContext> handler)
    {
        REGISTERED.put(type.id().toString(), new Registration<>(codec, handler));
    }

    /** The payload's type, then the payload written by the codec registered for that type. */
    public static byte[] encode(CustomPacketPayload payload)
    {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        buffer.writeUtf(payload.type().id().toString());
        registration(payload.type().id().toString()).codec().encode(buffer, payload);
        return buffer.toByteArray();
    }

    /** Reads a payload with the codec registered for its type and hands it to that type's handler. */
    public static void receive(byte[] bytes, IPayloadContext context)
    {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes);
        Registration<CustomPacketPayload> registration = registration(buffer.readUtf());
        registration.handler().accept(registration.codec().decode(buffer), context);
    }

    @SuppressWarnings("unchecked")
    private static Registration<CustomPacketPayload> registration(String type)
    {
        return (Registration<CustomPacketPayload>) REGISTERED.get(type);
    }
}
