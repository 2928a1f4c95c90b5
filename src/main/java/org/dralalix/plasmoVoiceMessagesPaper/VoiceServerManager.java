/*
 * Keeps voice messages in memory and moves them between clients. receiveChunk appends a sender's
 * chunks under a "uuid:messageId" key until the last one arrives. It then stores the audio,
 * timestamps it and posts a clickable chat line. sendAudioToPlayer splits stored audio back into
 * chunks for a listener. The timer started in init expires old messages and tells clients they are
 * gone. init must run first, because every other method uses the plugin reference it sets. The
 * maps are concurrent because the timer runs off the main thread.
 */
package org.dralalix.plasmoVoiceMessagesPaper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class VoiceServerManager {

    /**
     * Partial uploads keyed by uploadKey; an entry is removed once its last chunk arrives or its
     * owner's uploads are cleared.
     */
    private static final Map<String, ByteArrayOutputStream> uploadingAudio = new ConcurrentHashMap<>();

    private static final Map<String, byte[]> savedVoiceMessages = new ConcurrentHashMap<>();

    private static final Map<String, Long> messageTimestamps = new ConcurrentHashMap<>();

    /**
     * Equals 28,800,000 bytes, using the same 96,000 bytes per second that
     * broadcastVoiceMessageToChat divides by.
     */
    private static final int MAX_AUDIO_BYTES = 96000 * 60 * 5; // five minutes of audio

    private static PlasmoVoiceMessagesPaper plugin;

    public static void init(PlasmoVoiceMessagesPaper pl) {
        plugin = pl;

        // Runs first after 1,200 ticks and then every 1,200 ticks, each about a minute. Removing
        // the timestamp entry also drops the stored audio, so both maps shrink together.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            if (!plugin.getConfig().getBoolean("delete_old_messages")) return;

            long now = System.currentTimeMillis();
            // For example, delete_time_minutes of 30 gives 1,800,000 ms.
            long maxAge = plugin.getConfig().getInt("delete_time_minutes") * 60000L;

            messageTimestamps.entrySet().removeIf(entry -> {
                if (now - entry.getValue() > maxAge) {
                    String id = entry.getKey();
                    savedVoiceMessages.remove(id);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        PacketUtils.writeString(new DataOutputStream(baos), id);
                        byte[] payload = baos.toByteArray();

                        for (Player p : Bukkit.getOnlinePlayers()) {
                            if (p.getListeningPluginChannels().contains("plasmovoice_messages:voice_deleted")) {
                                p.sendPluginMessage(plugin, "plasmovoice_messages:voice_deleted", payload);
                            }
                        }
                    } catch (IOException ignored) { }

                    return true;
                }
                return false;
            });
        }, 20L * 60, 20L * 60);
    }

    public static void receiveChunk(Player sender, String messageId, int chunkIndex, boolean isLast, byte[] chunkData, String targetName) {
        // A null or empty target means a global message, which needs a different permission than a
        // private one.
        boolean isPrivate = targetName != null && !targetName.isEmpty();
        String permission = isPrivate ? "plasmovoice_messages.record.private" : "plasmovoice_messages.record.global";

        if (!sender.hasPermission(permission)) {
            // Every denied chunk is dropped, but only chunk 0 triggers the notice, so the sender
            // sees it once per recording.
            if (chunkIndex == 0) {
                sender.sendMessage(plugin.getMsg("no_permission"));
            }
            return;
        }

        // Chunks for an id that is already stored are ignored, so a finished message cannot be
        // overwritten or extended.
        if (savedVoiceMessages.containsKey(messageId)) {
            return;
        }

        String uploadKey = uploadKey(sender, messageId);
        // Starting a new message id discards any unfinished upload from the same sender.
        if (!uploadingAudio.containsKey(uploadKey)) clearUploads(sender); // one upload at a time
        ByteArrayOutputStream stream = uploadingAudio.computeIfAbsent(uploadKey, k -> new ByteArrayOutputStream());
        try {
            // Chunks are appended in arrival order; chunkIndex is not used for placement. Bytes
            // beyond MAX_AUDIO_BYTES are silently cut: with 28,790,000 already buffered, only
            // 10,000 bytes of the next chunk are kept.
            stream.write(chunkData, 0, Math.min(chunkData.length, MAX_AUDIO_BYTES - stream.size()));
        } catch (Exception ignored) {}

        if (isLast) {
            byte[] completeAudio = stream.toByteArray();
            uploadingAudio.remove(uploadKey);

            // putIfAbsent keeps the first finisher when two senders complete the same id at once;
            // the later one is not stored or announced.
            if (savedVoiceMessages.putIfAbsent(messageId, completeAudio) != null) {
                return;
            }
            messageTimestamps.put(messageId, System.currentTimeMillis());

            broadcastVoiceMessageToChat(sender, messageId, completeAudio, targetName);
        }
    }

    public static void clearUploads(Player player) {
        // Matches every key of this player, whatever the message id.
        String prefix = player.getUniqueId() + ":";
        uploadingAudio.keySet().removeIf(key -> key.startsWith(prefix));
    }

    private static String uploadKey(Player sender, String messageId) {
        return sender.getUniqueId() + ":" + messageId;
    }

    public static void sendAudioToPlayer(Player player, String messageId) {
        if (!player.hasPermission("plasmovoice_messages.listen")) {
            player.sendMessage(plugin.getMsg("no_permission"));
            return;
        }

        byte[] audio = savedVoiceMessages.get(messageId);
        if (audio == null) {
            player.sendMessage(plugin.getMsg("message_deleted"));
            return;
        }

        // For example, 75,000 bytes gives ceil(2.5) = 3 chunks covering 0–30,000, 30,000–60,000
        // and 60,000–75,000, with only the third flagged last. Empty audio gives 0 chunks and
        // sends nothing.
        int chunkSize = 30000;
        int totalChunks = (int) Math.ceil((double) audio.length / chunkSize);

        for (int i = 0; i < totalChunks; i++) {
            int start = i * chunkSize;
            int end = Math.min(audio.length, start + chunkSize);
            byte[] chunkData = Arrays.copyOfRange(audio, start, end);
            boolean isLast = (i == totalChunks - 1);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            try {
                PacketUtils.writeString(out, messageId);
                out.writeInt(i);
                out.writeBoolean(isLast);
                PacketUtils.writeByteArray(out, chunkData);

                // An empty target keeps the packet in the same layout as client uploads.
                PacketUtils.writeString(out, "");

                player.sendPluginMessage(plugin, "plasmovoice_messages:voice_chunk", baos.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void broadcastVoiceMessageToChat(Player sender, String messageId, byte[] audio, String targetName) {
        // Whole seconds, truncated: 150,000 bytes gives 1 and is shown as "0:01".
        int seconds = audio.length / 96000;
        String waveData = encodeWaveform(audio, 100);
        // Clicking the chat line makes the client run this command with the id, the length and the
        // waveform letters.
        String command = "/playvoice " + messageId + " " + seconds + " " + waveData;
        String timeStr = String.format("%d:%02d", seconds / 60, seconds % 60);
        String rawText = plugin.getConfig().getString("messages.voice_message_text", " [▶] Voice message (%time%)").replace("%time%", timeStr);
        String hoverText = plugin.getConfig().getString("messages.hover_text", "Listen/Pause");
        TextComponent voiceComponent = LegacyComponentSerializer.legacyAmpersand().deserialize(rawText)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(LegacyComponentSerializer.legacyAmpersand().deserialize(hoverText)));

        if (targetName != null && !targetName.isEmpty()) {
            Component finalMessage = Component.text("<" + sender.getName() + " -> " + targetName + "> ").append(voiceComponent);

            sender.sendMessage(finalMessage);

            Player target = Bukkit.getPlayerExact(targetName);
            // The target check keeps the sender from receiving the line twice when messaging
            // themselves.
            if (target != null && target != sender) {
                target.sendMessage(finalMessage);
            }
        } else {
            Component finalMessage = Component.text("<" + sender.getName() + "> ").append(voiceComponent);
            Bukkit.broadcast(finalMessage);
        }
    }

    // Encodes the 16-bit little-endian PCM audio as one letter per bar, the letter giving the bar's height.
    private static String encodeWaveform(byte[] audio, int barsCount) {
        int totalSamples = audio.length / 2;
        // With 100 bars and 1,000,000 bytes there are 500,000 samples, or 5,000 per bar. Fewer
        // samples than bars forces 1 per bar, so the bars past the end stay empty and get the
        // minimum height.
        int samplesPerBar = totalSamples / barsCount;
        if (samplesPerBar == 0) samplesPerBar = 1;
        // The floor of 1000 stops near-silent recordings from being scaled up to full height.
        int maxAmp = 1000;
        int[] barAvgs = new int[barsCount];

        for (int i = 0; i < barsCount; i++) {
            long sum = 0;
            int count = 0;
            for (int j = i * samplesPerBar; j < (i + 1) * samplesPerBar && j < totalSamples; j++) {
                int index = j * 2;
                if (index + 1 < audio.length) {
                    // The low byte comes first. Masking stops sign extension, and the short cast
                    // restores the sample's sign.
                    short sample = (short) (audio[index] & 0xFF | (audio[index + 1] & 0xFF) << 8);
                    sum += Math.abs(sample);
                    count++;
                }
            }
            barAvgs[i] = count > 0 ? (int) (sum / count) : 0;
            if (barAvgs[i] > maxAmp) maxAmp = barAvgs[i];
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < barsCount; i++) {
            // The exponent raises quiet bars: an average of 250 against a maximum of 1000 gives
            // 0.25^0.65 ≈ 0.406, so h is 4 and the letter is 'e'.
            double normalized = Math.pow((double) barAvgs[i] / maxAmp, 0.65);
            int h = (int) (normalized * 10);
            // Because the normalised value is at most 1, h lands between 1 and 10, giving letters
            // 'b' to 'k'.
            h = Math.max(1, Math.min(12, h));
            char c = (char) ('a' + h);
            sb.append(c);
        }
        return sb.toString();
    }
}
