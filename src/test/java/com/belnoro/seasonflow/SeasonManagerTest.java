/*
 * Drives the season through console commands and its once-a-second schedule, checking summary,
 * timeline, border moves, portal stops and what a restart restores. Tests that rely on the
 * schedule move the start date into the past, so SeasonManager.tick starts the season itself.
 */
package com.belnoro.seasonflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The season's summary, timeline, commands, schedule, dimension lock and saved state. */
class SeasonManagerTest extends ServerTest {

    @Test
    void summaryShowsTheScheduledStartThenTheRunningSeason() throws Exception {
        start(config(3));
        // The start date is three days ahead, so tick leaves the season inactive.
        assertTrue(run("season").contains("No active season. Scheduled to start at "));

        run("season start");
        String summary = run("season");
        // The season started this second, so currentDay is 0 / 86400 + 1 = 1.
        assertTrue(summary.contains("Day 1 of 60 | Ends: "));
        assertTrue(summary.contains("Current stage: none yet"));
        assertTrue(summary.contains("Locked dimensions: NETHER, THE_END"));
    }

    @Test
    void summaryWithoutAutoStartHasNoSchedule() throws Exception {
        // The replace puts auto-start: false under the season key, so tick never starts a season.
        start(config(3).replace("season:\n", "season:\n  auto-start: false\n"));

        assertTrue(run("season").contains("No active season right now."));
    }

    @Test
    void timelineListsStagesWithTheirTriggersAndTicksTheActivatedOnes() throws Exception {
        start(config(3));
        // The stage activates with no season running, since activateStage does not check that one
        // is active.
        run("season advance nether");

        String timeline = run("season timeline");
        assertTrue(timeline.contains("• grow (day 2) - border 3000\n"));
        assertTrue(timeline.contains("✔ nether (goal 'diamonds') - opens NETHER\n"));
        // The end date is computed at run time, so only its pattern is checked.
        assertTrue(timeline.matches("(?s).*• end \\(\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\) - opens THE_END\n.*"));
    }

    @Test
    void startStopAndAdvanceAreForAdminsAndRefuseWhatIsAlreadySo() throws Exception {
        start(config(3));

        assertTrue(run("as alex season start").contains("You do not have permission"));
        String started = run("season start");
        // startSeason moves the border to the initial size, 2000 here, over 0 seconds.
        assertTrue(started.contains("[border] world moves to 2000.0 blocks over 0 s"));
        assertTrue(started.contains("Season started."));
        assertTrue(run("season start").contains("A season is already active."));

        assertTrue(run("season advance nowhere").contains("Unknown stage: nowhere"));
        String advanced = run("season advance GROW");
        // A stage's border moves over the configured transition time, 60 seconds here.
        assertTrue(advanced.contains("[border] world moves to 3000.0 blocks over 60 s"));
        assertTrue(advanced.contains("[broadcast] [SeasonFlow] Border grows"));
        assertTrue(advanced.contains("Stage grow activated."));
        assertTrue(run("season").contains("Current stage: grow"));
        // activateStage returns false for a stage already in its history.
        assertTrue(run("season advance grow").contains("Stage grow was already activated."));

        assertTrue(run("season stop").contains("Season stopped."));
        assertTrue(run("season stop").contains("There is no active season."));
    }

    @Test
    void theScheduleStartsTheSeasonAtItsDateAndActivatesDayAndDateStages() throws Exception {
        // Three days past the start date: one tick starts the season, then activates grow, due
        // from day 2, and end, whose date lies a day back; nether waits on its goal.
        start(config(-3));

        awaitPrinted("[broadcast] [SeasonFlow] Border grows");
        String summary = run("season");
        // Started at the start date three days ago, not when the check ran.
        assertTrue(summary.contains("Day 4 of 60"));
        assertTrue(summary.contains("Locked dimensions: NETHER\n"));
        assertTrue(run("season timeline").contains("✔ end"));
    }

    @Test
    void theSeasonEndsAfterItsDurationAndIsNotStartedAgain() throws Exception {
        // Started 61 days back and 60 days long, the season ends in the tick that starts it; later
        // ticks see startEpoch equal to the start date and do not restart it.
        start(config(-61));

        awaitPrinted("[border] world moves to 2000.0");
        Thread.sleep(1500);
        assertTrue(run("season").contains("No active season right now."));
        // One border line proves the season started once.
        assertEquals(1, printed().split("\\[border]", -1).length - 1);
    }

    @Test
    void portalsToALockedDimensionAreStoppedUntilAStageOpensIt() throws Exception {
        start(config(3));

        String stopped = run("portal steve NETHER");
        assertTrue(stopped.contains("[to steve] [SeasonFlow] This dimension is still locked."));
        assertTrue(stopped.contains("steve was stopped at the portal to world_nether"));
        run("season advance nether");
        assertTrue(run("portal steve NETHER").contains("steve went through the portal to world_nether"));
        // Opening NETHER leaves THE_END locked.
        assertTrue(run("portal steve THE_END").contains("steve was stopped"));
    }

    @Test
    void theSeasonStagesDimensionsAndGoalProgressSurviveARestart() throws Exception {
        start(config(3));
        run("season start");
        run("season advance nether");
        run("break steve DIAMOND_ORE");
        run("season setprogress zombies 10");

        // The restart reloads season, stage history, unlocked dimensions and goal progress from
        // the same folder's database.
        restart();
        String summary = run("season");
        assertTrue(summary.contains("Day 1 of 60"));
        assertTrue(summary.contains("Current stage: nether"));
        assertTrue(summary.contains("Locked dimensions: THE_END"));
        assertTrue(run("season timeline").contains("✔ nether"));
        String goals = run("season goals");
        assertTrue(goals.contains("Miners [BLOCK_BREAK] 1/3"));
        assertTrue(goals.contains("✔ zombies [ENTITY_KILL] 10/10"));

        run("season stop");
        restart();
        // endSeason saved the season as inactive, and the restart keeps it so.
        assertTrue(run("season").contains("No active season."));
    }
}
