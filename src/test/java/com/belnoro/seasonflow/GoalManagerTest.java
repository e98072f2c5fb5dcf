/*
 * Each test starts the server on the three-goal config from ServerTest.config, whose start date
 * lies three days ahead. Progress arrives through setprogress lines or through break, kill and
 * craft lines, whose events GoalListener turns into addProgress calls. The goals listing is then
 * read back as text.
 */
package com.belnoro.seasonflow;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.junit.jupiter.api.Test;

/** Counting, setting, completing and reloading the community goals. */
class GoalManagerTest extends ServerTest {

    @Test
    void goalsShowTheirProgressAndTheCompletedMark() throws Exception {
        start(config(3));
        run("season setprogress bread 4");
        // Twelve is stored as given, since setProgress only floors at 0, and it completes zombies;
        // the listing still shows 10/10.
        run("season setprogress zombies 12");

        String goals = run("season goals");
        // 4 of 10 gives 40.0%; bread has no display name, so its id is shown.
        assertTrue(goals.contains("bread [ITEM_CRAFT] 4/10 (40.0%) [||||||||||]"));
        assertTrue(goals.contains("✔ zombies [ENTITY_KILL] 10/10 (100.0%)"));
        // The newline and prefix right before Miners prove that no completed mark precedes it, so
        // diamonds is 0 of 3.
        assertTrue(goals.contains("\n[to CONSOLE] Miners [BLOCK_BREAK] 0/3"));
    }

    @Test
    void setProgressRejectsBadInputAndFloorsNegativesAtZero() throws Exception {
        start(config(3));
        run("season setprogress bread 4");

        assertTrue(run("season setprogress bread lots").contains("Invalid number: lots"));
        assertTrue(run("season setprogress cake 1").contains("Unknown goal: cake"));
        assertTrue(run("as alex season setprogress bread 9").contains("You do not have permission"));
        // Still 4 of 10, so none of the three refused lines changed the goal.
        assertTrue(run("season goals").contains("bread [ITEM_CRAFT] 4/10"));
        assertTrue(run("season setprogress bread -5").contains("Progress of bread set to -5."));
        // The reply echoes -5, but Math.max in setProgress stored 0.
        assertTrue(run("season goals").contains("bread [ITEM_CRAFT] 0/10"));
    }

    @Test
    void playCountsOnlyWhileASeasonIsActiveAndOnlyForTheGoalsTargets() throws Exception {
        start(config(3));
        // Not counted: addProgress returns at once while no season is active.
        run("break steve DIAMOND_ORE");
        run("season start");
        run("break steve DIAMOND_ORE");
        // DIRT here and PIG below are targets of no goal, so they add nothing.
        run("break steve DIRT");
        run("kill steve ZOMBIE");
        run("kill steve PIG");
        // A craft adds the result's amount, 4, not 1.
        run("craft steve BREAD 4");
        // A cancelled break and a zombie that no player killed do not count.
        BlockBreakEvent cancelled = new BlockBreakEvent(() -> Material.DIAMOND_ORE, null);
        cancelled.setCancelled(true);
        server().callEvent(cancelled);
        server().callEvent(new EntityDeathEvent(new LivingEntity() {
            @Override
            public EntityType getType() {
                return EntityType.ZOMBIE;
            }

            @Override
            public Player getKiller() {
                return null;
            }
        }));

        // Only the second diamond break, the player's zombie kill and the four breads counted.
        String goals = run("season goals");
        assertTrue(goals.contains("Miners [BLOCK_BREAK] 1/3"));
        assertTrue(goals.contains("zombies [ENTITY_KILL] 1/10"));
        assertTrue(goals.contains("bread [ITEM_CRAFT] 4/10"));
    }

    @Test
    void aCompletedGoalIsAnnouncedOnceAndTriggersItsStage() throws Exception {
        start(config(3));
        run("season start");
        run("break steve DIAMOND_ORE");
        run("break steve DIAMOND_ORE");

        // The third break lifts diamonds from 2 to 3, its amount, so update sees a new completion
        // and announces it.
        String completed = run("break steve DIAMOND_ORE");
        assertTrue(completed.contains("[title to steve] GOAL COMPLETE / Miners"));
        assertTrue(completed.contains("[broadcast] [SeasonFlow] Diamonds done"));
        // addProgress skips completed goals, so a fourth break neither counts nor announces again.
        assertFalse(run("break steve DIAMOND_ORE").contains("GOAL COMPLETE"));
        assertTrue(run("season goals").contains("✔ Miners [BLOCK_BREAK] 3/3"));
        // A later once-a-second tick finds the nether stage's GOAL trigger due.
        awaitPrinted("[broadcast] [SeasonFlow] Nether open");

        // Set below its amount, the goal is incomplete again.
        run("season setprogress diamonds 1");
        assertTrue(run("season goals").contains("\n[to CONSOLE] Miners [BLOCK_BREAK] 1/3"));
    }

    @Test
    void reloadPicksUpAGoalAddedToTheConfig() throws Exception {
        start(config(3));
        writeConfig(config(3)
                + "  - {id: pork, type: ENTITY_KILL, target-entity: PIG, amount: 5}\n");

        assertTrue(run("season reload").contains("Configuration reloaded."));
        run("season start");
        run("kill steve PIG");
        // The reload gave pork an entry, so a PIG kill now counts.
        assertTrue(run("season goals").contains("pork [ENTITY_KILL] 1/5"));
    }
}
