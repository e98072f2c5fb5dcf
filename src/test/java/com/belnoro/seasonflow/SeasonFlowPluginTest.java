/*
 * Starts the plug-in on a fresh folder, an unusable database path and a config full of bad
 * entries, and checks from the printed output that it copes. It then checks what /season offers
 * for completion to the admin console and to alex.
 */
package com.belnoro.seasonflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Enabling and disabling the plug-in, reading its config, and /season's completion. */
class SeasonFlowPluginTest extends ServerTest {

    @Test
    void enablingOnAFreshDataFolderWritesTheConfigAndOpensTheDatabase() throws Exception {
        start(null);

        assertTrue(Files.exists(directory.resolve("plugins/SeasonFlow/config.yml")));
        assertTrue(Files.exists(directory.resolve("plugins/SeasonFlow/seasonflow.db")));
        assertTrue(run("season").contains("[to CONSOLE] Season 1"));
    }

    @Test
    void aDatabaseThatCannotOpenDisablesThePlugin() throws Exception {
        // The database file lies in a folder that does not exist, so SQLite cannot create it.
        start(config(3) + "storage: {file: missing/seasonflow.db}\n");

        assertTrue(printed().contains("SEVERE: Could not open the SQLite database, disabling plugin"));
        assertTrue(run("season").contains("is disabled"));
        stop();
        // onDisable ran once, when the plug-in was disabled, and coped with the managers it lacks.
        assertEquals(1, printed().split("SeasonFlow disabled", -1).length - 1);
        assertFalse(printed().contains("Error"));
    }

    @Test
    void badStagesAndGoalsAreSkippedAndTheGoodOnesKept() throws Exception {
        // Dropped: a stage without id, the second good, type WEEK, a non-numeric day, an
        // unparseable date; a goal without id, the second ore, type FISHING, amount 0, entity
        // DRAGONFLY.
        start("""
                stages:
                  - {trigger: {type: DAY, value: 1}}
                  - {id: good, trigger: {type: DAY, value: 5}}
                  - {id: good, trigger: {type: DAY, value: 6}}
                  - {id: weekly, trigger: {type: WEEK, value: 1}}
                  - {id: soon, trigger: {type: DAY, value: soon}}
                  - {id: someday, trigger: {type: DATE, value: tomorrow}}
                goals:
                  - {id: ore, type: BLOCK_BREAK, target-material: [DIAMOND_ORE, NOT_A_BLOCK], amount: 5}
                  - {type: BLOCK_BREAK, target-material: DIRT, amount: 1}
                  - {id: ore, type: BLOCK_BREAK, target-material: DIRT, amount: 1}
                  - {id: fishing, type: FISHING, target-material: DIRT, amount: 1}
                  - {id: none, type: BLOCK_BREAK, target-material: DIRT, amount: 0}
                  - {id: dragons, type: ENTITY_KILL, target-entity: DRAGONFLY, amount: 1}
                """);

        String timeline = run("season timeline");
        assertTrue(timeline.contains("good (day 5)"));
        // (?s) lets . cross line breaks, so matches tests the whole output.
        assertFalse(timeline.matches("(?s).*(day 6|weekly|soon|someday).*"));
        String goals = run("season goals");
        assertTrue(goals.contains("ore [BLOCK_BREAK] 0/5"));
        // /1 followed by a space would reveal a kept goal of amount 1.
        assertFalse(goals.matches("(?s).*(/1 |fishing|none|dragons).*"));
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayRunAndUnknownSubcommandsAreRefused() throws Exception {
        start(config(3));

        assertTrue(run("tab season ").contains("[tab] goals timeline reload start stop advance setprogress"));
        // alex gets only goals and timeline; the newline proves nothing follows.
        assertTrue(run("as alex tab season ").contains("[tab] goals timeline\n"));
        // Prefixes match ignoring case.
        assertTrue(run("tab season ADV").contains("[tab] advance\n"));
        assertTrue(run("tab season advance ").contains("[tab] grow nether end"));
        // Of the goal ids, only zombies starts with z.
        assertTrue(run("tab season setprogress z").contains("[tab] zombies\n"));
        assertTrue(run("as alex tab season advance ").contains("[tab] (none)"));
        assertTrue(run("season dance").contains("Unknown subcommand"));
    }
}
