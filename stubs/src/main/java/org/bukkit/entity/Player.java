package org.bukkit.entity;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.nio.ByteBuffer;
import java.util.*;

import net.kyori.adventure.text.*;

import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

// Stand-in for a Paper player and his client, with or without the voice messages mod: what he gets is kept in got.
public class Player implements CommandSender {

    public final List<String> got = new ArrayList<>();
    public final Set<String> denied = new HashSet<>();
    public final Map<String, ByteArrayOutputStream> played = new HashMap<>();
    private final Server server;
    private final String name;
    private final boolean mod;

    public Player(Server server, String name, boolean mod) {
        this.server = server;
        this.name = name;
        this.mod = mod;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        // Derived from the name, unlike Paper's account UUIDs.
        return UUID.nameUUIDFromBytes(name.getBytes(UTF_8));
    }

    public boolean hasPermission(String permission) {
        // Grants every permission not in denied, with no operator or default handling.
        return !denied.contains(permission);
    }

    public boolean isOnline() {
        return Bukkit.getPlayerExact(name) == this;
    }

    public Set<String> getListeningPluginChannels() {
        return mod ? server.outgoing : Set.of();
    }

    public void sendMessage(Component message) {
        got("chat " + text(message));
    }

    public void kick(Component reason) {
        got("kicked " + text(reason));
        server.quit(this);
    }

    public void sendPluginMessage(JavaPlugin plugin, String channel, byte[] message) {
        if (!server.outgoing.contains(channel)) throw new IllegalArgumentException(channel);
        if (!mod) return;
        ByteBuffer in = ByteBuffer.wrap(message);
        String line = new String(read(in), UTF_8);
        if (channel.endsWith(":voice_chunk")) {
            int index = in.getInt();
            boolean last = in.get() != 0;
            byte[] data = read(in);
            // Chunk 0 starts a fresh buffer, so a replayed id overwrites its earlier audio.
            if (index == 0) played.put(line, new ByteArrayOutputStream());
            played.get(line).writeBytes(data);
            line += " chunk " + index + (last ? " last" : "") + ", " + data.length + " bytes";
        }
        got(channel + " " + line);
    }

    public void upload(String messageId, byte[] audio, String target) throws IOException {
        // index == 0 forces one chunk even for empty audio; 96000 bytes go as 30000, 30000, 30000
        // and a last chunk of 6000.
        for (int index = 0; index == 0 || index * 30000 < audio.length; index++) {
            int start = index * 30000, end = Math.min(audio.length, start + 30000);
            sendChunk(messageId, index, end == audio.length, Arrays.copyOfRange(audio, start, end), target);
        }
    }

    public void sendChunk(String messageId, int index, boolean last, byte[] data, String target) throws IOException {
        send("voice_chunk", messageId, index, last, data, target);
    }

    public void request(String messageId) throws IOException {
        send("voice_request", messageId);
    }

    private void send(String channel, Object... fields) throws IOException {
        // strings and byte arrays: a VarInt length, 7 bits a byte, low first, then the bytes
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(message);
        for (Object field : fields) {
            if (field instanceof Integer number) out.writeInt(number);
            else if (field instanceof Boolean flag) out.writeBoolean(flag);
            else {
                byte[] bytes = field instanceof String text ? text.getBytes(UTF_8) : (byte[]) field;
                int length = bytes.length;
                // The same VarInt as PacketUtils: 30000 becomes 0xB0 0xEA 0x01.
                for (; length >= 0x80; length >>>= 7) out.write(0x80 | length & 0x7F);
                out.write(length);
                out.write(bytes);
            }
        }
        server.dispatchIncomingMessage(this, "plasmovoice_messages:" + channel, message.toByteArray());
    }

    private static byte[] read(ByteBuffer in) {
        int length = 0;
        for (int shift = 0, b = 0x80; b >= 0x80; shift += 7) {
            b = in.get() & 0xFF;
            length |= (b & 0x7F) << shift;
        }
        byte[] bytes = new byte[length];
        in.get(bytes);
        return bytes;
    }

    private void got(String line) {
        got.add(line);
        System.out.println(name + ": " + line);
    }

    private static String text(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent t ? t.content() : "");
        component.children().forEach(child -> text.append(text(child)));
        if (component.clickEvent() != null) text.append(" | click ").append(component.clickEvent().value());
        if (component.hoverEvent() != null) text.append(" | hover ").append(text((Component) component.hoverEvent().value()));
        return text.toString();
    }
}
