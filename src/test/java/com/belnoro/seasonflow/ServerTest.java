package com.belnoro.seasonflow;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/**
 * Runs SeasonFlow in the stand-in server on each test's own folder and keeps what the server prints.
 */
abstract class ServerTest {

    /**
     * The form the config's start-date and DATE triggers use.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * A fresh folder for each test, so no config or database carries over.
     */
    @TempDir
    Path directory;
    /**
     * Kept across restarts, so printed() covers the whole test.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private ConsoleServer server;

    /** Starts the server; a null config leaves the data folder to the plug-in's defaults. */
    void start(String config) throws IOException {
        if (config != null) {
            writeConfig(config);
        }
        start();
    }

    /**
     * A season that starts the given number of days from now, with a stage of each trigger type,
     * a goal of each type, and the schedule checked every second.
     */
    static String config(int startInDays) {
        // Local time, truncated to the minute by DATE, so the start can lie up to 59 s before the
        // requested moment.
        LocalDateTime start = LocalDateTime.now().plusDays(startInDays);
        // check-interval-seconds 1 lets timed stages show within awaitPrinted's five seconds.
        return """
                season:
                  start-date: "%s"
                  duration-days: 60
                  check-interval-seconds: 1
                locked-dimensions: [NETHER, THE_END]
                stages:
                  - id: grow
                    trigger: {type: DAY, value: 2}
                    unlocks: {border-size: 3000, broadcast: "Border grows"}
                  - id: nether
                    trigger: {type: GOAL, value: diamonds}
                    unlocks: {dimension: NETHER, broadcast: "Nether open"}
                  - id: end
                    trigger: {type: DATE, value: "%s"}
                    unlocks: {dimension: THE_END}
                goals:
                  - {id: diamonds, display: Miners, type: BLOCK_BREAK, target-material: DIAMOND_ORE, amount: 3,
                     on-complete-broadcast: "Diamonds done"}
                  - {id: zombies, type: ENTITY_KILL, target-entity: ZOMBIE, amount: 10}
                  - {id: bread, type: ITEM_CRAFT, target-material: BREAD, amount: 10}
                """.formatted(DATE.format(start), DATE.format(start.plusDays(2)));
    }

    void writeConfig(String config) throws IOException {
        Path file = directory.resolve("plugins/SeasonFlow/config.yml");
        // The data folder may not exist yet on a fresh run.
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    ConsoleServer server() {
        return server;
    }

    private void start() {
        // Autoflush, so output reaches the buffer before run reads it.
        server = new ConsoleServer(directory.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.start();
    }

    void restart() {
        stop();
        start();
    }

    @AfterEach
    void stop() {
        // The null check lets a test call stop itself before the @AfterEach call.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs a console line and returns what the server printed meanwhile. */
    String run(String line) {
        // A byte offset, so anything the schedule prints during the dispatch is included too.
        int from = printed.size();
        server.dispatch(line);
        byte[] all = printed.toByteArray();
        return new String(all, from, all.length - from, StandardCharsets.UTF_8);
    }

    String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Waits up to five seconds for the server to print the text, as the schedule runs by itself. */
    void awaitPrinted(String text) throws InterruptedException {
        // Polls every 50 ms for up to 5000 ms.
        long deadline = System.currentTimeMillis() + 5000;
        while (!printed().contains(text)) {
            if (System.currentTimeMillis() > deadline) {
                // Includes all output so the failure shows what did print.
                fail("Not printed: " + text + "\n" + printed());
            }
            Thread.sleep(50);
        }
    }
}
