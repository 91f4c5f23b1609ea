/*
 * Checks that the mod starts as the launcher boots it: both entrypoints register their commands on
 * the server and client dispatchers, CommonClass.init finds the Fabric helper and logs a
 * production environment, and a click on the paperclip of the chat screen opens the send form.
 */
package com.ixrorel.chatfs;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoadingTest {

    @Test
    void entrypointsRegisterCommandsAndCommonInitFindsFabric() {
        assertTrue(FabricLoader.getInstance().isModLoaded("chatfs"));
        CommandDispatcher<?> server = TestGame.GAME.server.dispatcher;
        assertTrue(server.handles("chatfs send Bob x"));
        assertTrue(ClientCommandManager.getActiveDispatcher().handles("chatfs_view x"));

        // The start-up line goes to standard error here, so it is captured, and the old stream is
        // put back in finally even when init throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            CommonClass.init();
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("ChatFS on Fabric in a production environment"), log.toString());
    }

    @Test
    void paperclipOnTheChatScreenOpensTheSendForm() throws Exception {
        TestGame.play("!chat", "!click 410 210");
        assertEquals("SendFileScreen", TestGame.screenName());
        TestGame.play("!key escape");
    }
}
