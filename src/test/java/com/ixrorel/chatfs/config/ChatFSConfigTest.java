/*
 * Checks ChatFSConfig's defaults and its save and load round trip on the game's
 * config/chatfs.json. Each test backs that file up first and writes it back afterwards, so the
 * running game keeps its download folder.
 */
package com.ixrorel.chatfs.config;

import com.ixrorel.chatfs.TestGame;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChatFSConfigTest {
    private File file;
    private String saved;

    @BeforeEach
    void keepTheGamesConfig() throws Exception {
        file = new File(TestGame.DIR, "config/chatfs.json");
        saved = file.exists() ? Files.readString(file.toPath()) : null;
    }

    @AfterEach
    void restore() throws Exception {
        if (saved != null) Files.writeString(file.toPath(), saved);
    }

    @Test
    void defaultsAreThePlatformsDownloadsAndTheDefaultPaperclip() {
        ChatFSConfig config = new ChatFSConfig();
        // The default download folder is Downloads under the user's home directory.
        assertEquals(Paths.get(System.getProperty("user.home"), "Downloads").toString(), config.downloadFolder);
        assertEquals(-1, config.paperclipX);
        assertEquals(-1, config.paperclipY);
    }

    @Test
    void savedValuesLoadBackAndAnUnreadableFileGivesDefaults() throws Exception {
        ChatFSConfig config = new ChatFSConfig();
        config.downloadFolder = "/somewhere";
        config.paperclipX = 12;
        config.save();
        ChatFSConfig loaded = ChatFSConfig.load();
        assertEquals("/somewhere", loaded.downloadFolder);
        assertEquals(12, loaded.paperclipX);

        // A file that does not parse gives the defaults and is left on disk unchanged.
        Files.writeString(file.toPath(), "{ not json");
        assertEquals(new ChatFSConfig().downloadFolder, ChatFSConfig.load().downloadFolder);
        assertEquals("{ not json", Files.readString(file.toPath()));
        // Valid JSON without downloadFolder still gives the default folder.
        Files.writeString(file.toPath(), "{\"paperclipY\": 7}");
        assertEquals(new ChatFSConfig().downloadFolder, ChatFSConfig.load().downloadFolder);
    }
}
