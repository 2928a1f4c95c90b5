package org.bukkit;

import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

// Stand-in for the Paper server with its Messenger and PluginManager; main runs it with a console.
public class Server {

    final Map<String, Player> players = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    public final Set<String> outgoing = new LinkedHashSet<>();
    private final Map<String, PluginMessageListener> incoming = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        server.load(Path.of("plugins"));
        Scanner console = new Scanner(System.in);
        while (console.hasNextLine()) {
            String line = console.nextLine();
            String[] words = line.split(" ", 3);
            try {
                Player player = words.length > 1 ? Bukkit.getPlayerExact(words[1]) : null;
                switch (words[0]) {
                    case "join" -> server.join(words[1], line.endsWith(" mod"));
                    case "quit" -> server.quit(player);
                    case "deny" -> player.denied.add(words[2]);
                    case "cmd" -> server.dispatchCommand(player, words[2]);
                    case "tab" -> System.out.println(server.tabComplete(player, words[2]));
                    case "upload" -> {
                        String[] upload = words[2].split(" ");
                        player.upload(upload[0], Files.readAllBytes(Path.of(upload[1])), upload.length > 2 ? upload[2] : "");
                    }
                    case "play" -> player.request(words[2]);
                    case "tick" -> server.scheduler.tick(Integer.parseInt(words[1]));
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    public void load(Path pluginsFolder) throws ReflectiveOperationException {
        Bukkit.server = this;
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        ((Map<String, ?>) description.get("commands")).keySet().forEach(name -> commands.put(name, new Command(name)));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        String name = (String) description.get("name");
        plugin.init(this, name, pluginsFolder.resolve(name));
        // No onLoad call comes before onEnable, unlike Paper.
        plugin.onEnable();
    }

    /**
     * Returns the server itself, where Paper has separate Messenger and PluginManager objects.
     */
    public Server getMessenger() {
        return this;
    }

    public Server getPluginManager() {
        return this;
    }

    public Command getPluginCommand(String name) {
        return commands.get(name);
    }

    /**
     * The plugin argument is ignored; Paper ties each registration to its plugin.
     */
    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        incoming.put(channel, listener);
    }

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.add(channel);
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        incoming.get(channel).onPluginMessageReceived(channel, source, message);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public void callEvent(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Handlers run in listener and reflection order, without the priorities or
                // ignoreCancelled that Paper applies.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public Player join(String name, boolean mod) {
        Player player = new Player(this, name, mod);
        players.put(name.toLowerCase(), player);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        players.remove(player.getName().toLowerCase());
        callEvent(new PlayerQuitEvent(player));
    }

    public boolean dispatchCommand(Player sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        return commands.get(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(Player sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        return commands.get(words[0]).tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
