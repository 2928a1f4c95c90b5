/*
 * Connects client voice-message traffic to the server-side store in VoiceServerManager. Packets on
 * voice_chunk are parsed and passed to receiveChunk. Packets on voice_request are passed to
 * sendAudioToPlayer. The /pvm command tells the sender's own client to open a private recording
 * for a named online player. The join handler kicks players whose client never opens the
 * voice_chunk channel when mod_required is set, and the quit handler drops any upload the player
 * left unfinished.
 */
package org.dralalix.plasmoVoiceMessagesPaper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

import su.plo.voice.api.server.PlasmoVoiceServer;

public final class PlasmoVoiceMessagesPaper extends JavaPlugin implements PluginMessageListener, CommandExecutor, TabCompleter,Listener {


    /**
     * Handed to the PlasmoVoice addon loader in onEnable; the plugin keeps no other use of it.
     */
    private final VoiceMessagesServerAddon addon = new VoiceMessagesServerAddon();

    /**
     * Reads messages.<path> from the config and parses & colour codes; a missing key falls back to
     * the path itself, so an absent "no_permission" entry is shown as the literal text
     * "no_permission".
     */
    public Component getMsg(String path) {
        String text = getConfig().getString("messages." + path, path);
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }
    /**
     * Same lookup as above, with every %player% in the text replaced by playerName before parsing.
     */
    public Component getMsg(String path, String playerName) {
        String text = getConfig().getString("messages." + path, path).replace("%player%", playerName);
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    @Override
    public void onEnable() {
        this.saveDefaultConfig();
        getLogger().info("Starting PlasmoVoice Messages plugin...");
        PlasmoVoiceServer.getAddonsLoader().load(this.addon);
        // VoiceServerManager.init runs before the channels are registered, so its plugin reference
        // is already set when the first chunk or request arrives.
        VoiceServerManager.init(this);
        this.getServer().getMessenger().registerIncomingPluginChannel(this, "plasmovoice_messages:voice_chunk", this);
        this.getServer().getMessenger().registerIncomingPluginChannel(this, "plasmovoice_messages:voice_request", this);
        // Outgoing channels must be registered here before sendPluginMessage is called on them,
        // both in this class and in VoiceServerManager.
        this.getServer().getMessenger().registerOutgoingPluginChannel(this, "plasmovoice_messages:voice_chunk");
        this.getServer().getMessenger().registerOutgoingPluginChannel(this, "plasmovoice_messages:open_private_record");
        this.getServer().getMessenger().registerOutgoingPluginChannel(this, "plasmovoice_messages:voice_deleted");
        // Throws during enable if "pvm" is not declared in plugin.yml.
        Objects.requireNonNull(this.getCommand("pvm")).setExecutor(this);
        Objects.requireNonNull(this.getCommand("pvm")).setTabCompleter(this);
        this.getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (this.getConfig().getBoolean("mod_required")) {
            // The check waits 40 ticks, about two seconds, to give the client time to register its
            // channels; isOnline guards against a player who left during that wait.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                Player p = event.getPlayer();
                if (p.isOnline() && !p.getListeningPluginChannels().contains("plasmovoice_messages:voice_chunk")) {
                    p.kick(this.getMsg("kick_no_mod"));
                }
            }, 40L);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Without this, a partial upload from a player who quits would stay in memory.
        VoiceServerManager.clearUploads(event.getPlayer());
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel, @NotNull Player player, byte @NotNull [] message) {
        try {
            // Fields are read in a fixed order that the client must write in the same order:
            // message id, chunk index, last flag, audio bytes, target name.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
            if (channel.equals("plasmovoice_messages:voice_chunk")) {
                String messageId = PacketUtils.readString(in);
                int chunkIndex = in.readInt();
                boolean isLast = in.readBoolean();
                byte[] chunkData = PacketUtils.readByteArray(in);
                String targetName = PacketUtils.readString(in);

                VoiceServerManager.receiveChunk(player, messageId, chunkIndex, isLast, chunkData, targetName);

            } else if (channel.equals("plasmovoice_messages:voice_request")) {
                String messageId = PacketUtils.readString(in);
                VoiceServerManager.sendAudioToPlayer(player, messageId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // Console and other non-player senders are ignored; returning true suppresses the usage
        // text.
        if (!(sender instanceof Player player)) return true;
        if (command.getName().equalsIgnoreCase("pvm")) {

            if (!player.hasPermission("plasmovoice_messages.record.private")) {
                player.sendMessage(this.getMsg("no_permission"));
                return true;
            }

            if (args.length == 0) {
                player.sendMessage(Component.text("Usage: /pvm <username>").color(NamedTextColor.RED));
                return true;
            }

            // Only an exact, currently online name is accepted.
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                player.sendMessage(this.getMsg("player_not_found"));
                return true;
            }

            // The payload goes to the command sender, not the target; it is sent only when the
            // target's client listens on voice_chunk and so can receive the recording later.
            if (target.getListeningPluginChannels().contains("plasmovoice_messages:voice_chunk")) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(baos);
                    PacketUtils.writeString(out, target.getName());
                    player.sendPluginMessage(this, "plasmovoice_messages:open_private_record", baos.toByteArray());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                player.sendMessage(this.getMsg("target_no_mod", target.getName()));
            }
            return true;
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String @NotNull [] args) {
        // Offers online names that start with the typed text, ignoring case, and only for the
        // first argument; other positions get an empty list.
        List<String> completions = new ArrayList<>();
        if (command.getName().equalsIgnoreCase("pvm") && args.length == 1) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(args[0].toLowerCase())) {
                    completions.add(p.getName());
                }
            }
        }
        return completions;
    }
}
