/*
 * Reads and writes UTF-8 strings and byte arrays on Java data streams; the string methods only
 * convert and delegate, so both share one length prefix.
 */
package org.dralalix.plasmoVoiceMessagesPaper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// Strings and byte arrays as the client mod's packet buffers hold them: a VarInt length, then the bytes.
public class PacketUtils {

    public static void writeString(DataOutputStream out, String value) throws IOException {
        writeByteArray(out, value.getBytes(StandardCharsets.UTF_8));
    }

    public static String readString(DataInputStream in) throws IOException {
        return new String(readByteArray(in), StandardCharsets.UTF_8);
    }

    public static void writeByteArray(DataOutputStream out, byte[] data) throws IOException {
        int length = data.length;
        // Seven bits a byte, low bits first, with 0x80 set on all but the last: 30000 gives 0xB0
        // 0xEA 0x01, and any length below 128 takes one byte.
        for (; (length & ~0x7F) != 0; length >>>= 7) out.writeByte(length & 0x7F | 0x80);
        out.writeByte(length);
        out.write(data);
    }

    public static byte[] readByteArray(DataInputStream in) throws IOException {
        int length = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in.readByte();
            length |= (b & 0x7F) << shift;
            // A signed byte is non-negative exactly when its 0x80 continuation bit is clear.
            if (b >= 0) break;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }
}
