package com.ixrorel.chatfs.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;

import net.minecraft.class_310;

public class ChatFSConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The path is resolved once, when the class loads, against field_1697 of
     * class_310.method_1551().
     */
    private static final File CONFIG_FILE = new File(class_310.method_1551().field_1697, "config/chatfs.json");

    public String downloadFolder;
    public int paperclipX = -1;
    public int paperclipY = -1;

    private static ChatFSConfig INSTANCE;

    public ChatFSConfig() {
        // Gson uses this no-argument constructor, so any key missing from the JSON keeps this
        // default.
        this.downloadFolder = Paths.get(System.getProperty("user.home"), "Downloads").toString();
    }

    /**
     * Loaded on first call only. Every caller then shares one object, and changes made to it reach
     * disk only through save().
     */
    public static ChatFSConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = load();
        }
        return INSTANCE;
    }

    public static ChatFSConfig load() {
        if (CONFIG_FILE.exists()) {
            try (FileReader reader = new FileReader(CONFIG_FILE)) {
                ChatFSConfig config = GSON.fromJson(reader, ChatFSConfig.class);
                // fromJson yields null for an empty file. That case falls through and writes the
                // defaults over the file; a read or parse error keeps the file for the user to mend.
                if (config != null) {
                    return config;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ChatFSConfig();
            }
        }

        // Default config if file doesn't exist or fails parsing
        ChatFSConfig defaultConfig = new ChatFSConfig();
        defaultConfig.save();
        return defaultConfig;
    }

    public void save() {
        try {
            File parentDir = CONFIG_FILE.getParentFile();
            // FileWriter does not create missing folders, so the config folder is made first.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            try (FileWriter writer = new FileWriter(CONFIG_FILE)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
