/*
 * End-to-end tests: start optionally patches config.yml, loads the plugin and joins three players,
 * then each test drives uploads, requests, commands and scheduler ticks and compares the lines
 * each player got, in order.
 */
package org.dralalix.plasmoVoiceMessagesPaper;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.*;
import java.util.logging.Logger;

import org.bukkit.*;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Through the stand-in server; alice and bob have the client mod, carol has not.
class PlasmoVoiceMessagesPaperTest {

    static final String NO_PERMISSION = "chat You don't have permission to do that.";
    static final String DELETED = "chat This voice message has been deleted.";

    @TempDir Path plugins;
    final Server server = new Server();
    final String id = UUID.randomUUID().toString(); // stored messages outlive a test
    final byte[] voice = new byte[96000]; // a second of audio: silence, then loud
    Player alice, bob, carol;

    // change: a piece of config.yml and what replaces it
    void start(String... change) throws Exception {
        if (change.length > 0) {
            // Written before load, so saveDefaultConfig finds the file and leaves the patched text
            // in place.
            Path config = Files.createDirectories(plugins.resolve("PlasmoVoiceMessages")).resolve("config.yml");
            Files.writeString(config, defaults().replace(change[0], change[1]));
        }
        // Sets every second byte from 48001 on, so the first half of the buffer stays zero and the
        // second half does not.
        for (int i = 48001; i < voice.length; i += 2) voice[i] = 0x40;
        // Loading comes before the joins so the plugin's listeners are registered when the join
        // events fire.
        server.load(plugins);
        alice = server.join("alice", true);
        bob = server.join("bob", true);
        carol = server.join("carol", false);
    }

    String defaults() throws Exception {
        return new String(getClass().getResourceAsStream("/config.yml").readAllBytes());
    }

    String voiceLine(String from) {
        // The chat line expected for the one-second upload under this test's id, as Player renders
        // a component: its text, then the click value, then the hover text.
        return "chat <" + from + "> [▶] Voice message (0:01) | click /playvoice " + id + " 1 "
                + "b".repeat(50) + "k".repeat(50) + " | hover Listen/Pause";
    }

    @Test
    void enablingSavesTheDefaultConfigAndLoadsTheAddon() throws Exception {
        List<String> logged = new ArrayList<>();
        Logger.getLogger("PlasmoVoice").setFilter(record -> logged.add(record.getMessage()));
        start();
        assertEquals(List.of("Addon pv_addon_messages v1.1 loaded"), logged);
        assertEquals(defaults(), Files.readString(plugins.resolve("PlasmoVoiceMessages/config.yml")));
    }

    @Test
    void anUploadInChunksGoesToEveryPlayerInChatOnce() throws Exception {
        start();
        alice.upload(id, voice, "");
        bob.upload(id, voice, ""); // an id already stored changes nothing
        for (Player player : List.of(alice, bob, carol)) assertEquals(List.of(voiceLine("alice")), player.got);
    }

    @Test
    void aPrivateUploadGoesToTheSenderAndTheTargetAlone() throws Exception {
        start();
        alice.upload(id, voice, "bob");
        assertEquals(List.of(voiceLine("alice -> bob")), alice.got);
        assertEquals(List.of(voiceLine("alice -> bob")), bob.got);
        assertEquals(List.of(), carol.got);
    }

    @Test
    void aRequestGetsTheAudioBackInChunks() throws Exception {
        start();
        alice.upload(id, voice, "");
        // The id is already stored, so its 96000 bytes stay, and the request sends them back as
        // 30000, 30000, 30000 and a last chunk of 6000.
        bob.upload(id, new byte[6000], "");
        bob.got.clear();
        bob.request(id);
        // An id that isn't stored is answered with the DELETED chat line instead of chunks.
        bob.request("unknown");
        String chunk = "plasmovoice_messages:voice_chunk " + id + " chunk ";
        assertEquals(List.of(chunk + "0, 30000 bytes", chunk + "1, 30000 bytes", chunk + "2, 30000 bytes",
                chunk + "3 last, 6000 bytes", DELETED), bob.got);
        assertArrayEquals(voice, bob.played.get(id).toByteArray());
    }

    @Test
    void pvmOpensPrivateRecordingOrSaysWhyNot() throws Exception {
        start();
        // Four outcomes in order: a recording prompt on alice's client, usage for no argument, an
        // unknown name, and a player without the mod.
        for (String command : List.of("pvm bob", "pvm", "pvm nobody", "pvm carol")) server.dispatchCommand(alice, command);
        alice.denied.add("plasmovoice_messages.record.private");
        server.dispatchCommand(alice, "pvm bob");
        assertEquals(List.of("plasmovoice_messages:open_private_record bob", "chat Usage: /pvm <username>",
                "chat Player not found.", "chat carol doesn't have the voice messages mod.", NO_PERMISSION), alice.got);
    }

    @Test
    void pvmCompletesOnlineNamesByPrefixIgnoringCase() throws Exception {
        start();
        server.join("Bella", false);
        // bob comes before Bella because the players map keeps join order.
        assertEquals(List.of("bob", "Bella"), server.tabComplete(alice, "pvm B"));
    }

    @Test
    void modRequiredKicksAPlayerWithoutTheMod40TicksAfterJoining() throws Exception {
        start("mod_required: false", "mod_required: true");
        // After 39 ticks carol has got nothing; the 40th tick brings the kick, which also removes
        // her from the online players.
        Bukkit.getScheduler().tick(39);
        assertEquals(List.of(), carol.got);
        Bukkit.getScheduler().tick(1);
        assertEquals(List.of("kicked This server requires the PlasmoVoice Messages mod."), carol.got);
        assertTrue(alice.isOnline() && !carol.isOnline());
    }

    @Test
    void aHalfSentUploadGoesOnQuitOrANewUploadAndAudioStopsAtFiveMinutes() throws Exception {
        start();
        // alice quits before her first upload is finished, so the stored audio is only the
        // 6000-byte last chunk she sends after rejoining.
        alice.sendChunk(id, 0, false, voice, "");
        server.quit(alice);
        server.join("alice", true).sendChunk(id, 1, true, new byte[6000], "");
        bob.sendChunk(id + 1, 0, false, voice, "");
        // bob's new upload drops his unfinished id + 1, and 301 seconds of audio are cut to 300,
        // which is 28,800,000 bytes.
        bob.upload(id + 2, new byte[96000 * 301], "");
        bob.sendChunk(id + 1, 1, true, new byte[6000], "");
        for (String sent : List.of(id, id + 1, id + 2)) bob.request(sent);
        assertEquals(6000, bob.played.get(id).size());
        assertEquals(6000, bob.played.get(id + 1).size());
        assertEquals(96000 * 300, bob.played.get(id + 2).size());
    }

    @Test
    void theTimerDeletesOldMessagesAndTellsTheMod() throws Exception {
        start("delete_time_minutes: 60", "delete_time_minutes: 0");
        alice.upload(id, voice, "");
        // A few milliseconds pass so the message is older than the zero-minute limit when the
        // timer runs.
        Thread.sleep(5);
        // The deletion timer has not run after 1199 ticks, so bob still holds only the voice line.
        Bukkit.getScheduler().tick(1199);
        assertEquals(1, bob.got.size());
        Bukkit.getScheduler().tick(1);
        bob.request(id);
        assertTrue(bob.got.contains("plasmovoice_messages:voice_deleted " + id));
        assertEquals(DELETED, bob.got.get(bob.got.size() - 1));
        // carol lacks the mod, so the voice_deleted plugin message never reaches her list and she
        // keeps just the voice line.
        assertEquals(1, carol.got.size());
    }

    @Test
    void withDeleteOldMessagesFalseMessagesStay() throws Exception {
        start("delete_old_messages: true\ndelete_time_minutes: 60", "delete_old_messages: false\ndelete_time_minutes: 0");
        alice.upload(id, voice, "");
        Thread.sleep(5);
        Bukkit.getScheduler().tick(1200);
        bob.request(id);
        assertArrayEquals(voice, bob.played.get(id).toByteArray());
    }

    @Test
    void withoutPermissionNoPermissionComesOnceAndNothingIsStored() throws Exception {
        start();
        alice.denied.add("plasmovoice_messages.record.global");
        alice.upload(id, voice, "");
        bob.denied.add("plasmovoice_messages.record.private");
        bob.upload(id, voice, "alice");
        alice.request(id);
        bob.denied.add("plasmovoice_messages.listen");
        bob.request(id);
        // A denied upload gives one NO_PERMISSION, not one per chunk, and stores nothing, so
        // alice's request finds no message; alice gets nothing from bob's denied private upload
        // either.
        assertEquals(List.of(NO_PERMISSION, DELETED), alice.got);
        assertEquals(List.of(NO_PERMISSION, NO_PERMISSION), bob.got);
    }
}
