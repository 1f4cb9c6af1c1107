// Stand-in for Minecraft's packet buffer: var-ints and UTF-8 strings written to and read from real bytes.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class RegistryFriendlyByteBuf
{
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteBuffer in;

    public RegistryFriendlyByteBuf()
    {
        this(new byte[0]);
    }

    public RegistryFriendlyByteBuf(byte[] received)
    {
        in = ByteBuffer.wrap(received);
    }

    public byte[] toByteArray()
    {
        return out.toByteArray();
    }

    public void writeVarInt(int value)
    {
        while ((value & ~0x7F) != 0)
        {
            out.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /**
     * Unlike Minecraft's buffer, which throws once a var-int runs past five bytes, this stub keeps
     * reading without a limit.
     */
    public int readVarInt()
    {
        int value = 0;
        int shift = 0;
        int read;
        do
        {
            read = in.get();
            value |= (read & 0x7F) << shift;
            shift += 7;
        }
        while ((read & 0x80) != 0);
        return value;
    }

    public void writeUtf(String text)
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        out.writeBytes(bytes);
    }

    public String readUtf()
    {
        byte[] bytes = new byte[readVarInt()];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
