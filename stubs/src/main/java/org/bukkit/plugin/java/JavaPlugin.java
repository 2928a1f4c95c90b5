package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

// Stand-in for Paper's JavaPlugin.
public abstract class JavaPlugin {

    private Server server;
    private Path configFile;
    private Logger logger;
    private FileConfiguration config;

    public void init(Server server, String name, Path dataFolder) {
        this.server = server;
        this.configFile = dataFolder.resolve("config.yml");
        this.logger = Logger.getLogger(name);
    }

    public abstract void onEnable();

    public Server getServer() {
        return server;
    }

    public Command getCommand(String name) {
        return server.getPluginCommand(name);
    }

    public Logger getLogger() {
        return logger;
    }

    public void saveDefaultConfig() {
        try {
            Files.createDirectories(configFile.getParent());
            if (Files.notExists(configFile)) Files.copy(getClass().getResourceAsStream("/config.yml"), configFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        try {
            // Read once and cached, with no jar defaults; a missing file throws here, where Paper
            // gives an empty configuration.
            if (config == null) config = new FileConfiguration(new Yaml().load(Files.readString(configFile)));
            return config;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
