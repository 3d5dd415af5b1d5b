/*
 * Runs real Robocode battles between the packaged SimpleJack jar and sample robots, then checks
 * SimpleJack's behaviour from turn snapshots. startRobocode must run first: it copies the jar into
 * a robots directory under target, links the installed sample robots beside it, and starts the one
 * engine that every test shares until stopRobocode closes it. Each test calls battle, which runs
 * the fight on an 800x600 field and passes every turn to a test-specific callback. That callback
 * tallies counts in arrays the lambda captures, and the test asserts on those counts once battle
 * returns.
 */
package brivetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSetup;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;
import robocode.util.Utils;

/** Battles in Debian's Robocode with the robot jar that this build packages. */
public class BattleIT
{
    /**
     * Without an x, y or heading, the engine picks the start; every battle uses this for the
     * enemy, and most use it for SimpleJack too.
     */
    private static final RobotSetup RANDOM = new RobotSetup(null, null, null);
    private static RobocodeEngine engine;

    @BeforeClass
    public static void startRobocode() throws IOException
    {
        Path robots = Paths.get("target/robocode/robots");
        Files.createDirectories(robots);
        // Replacing any existing copy means a rebuilt jar is always the one tested.
        Files.copy(Paths.get("target/SimpleJack.jar"), robots.resolve("SimpleJack.jar"), StandardCopyOption.REPLACE_EXISTING);
        // The check stops createSymbolicLink from failing on a later run, because it throws when
        // the link already exists.
        if(!Files.exists(robots.resolve("sample")))
            Files.createSymbolicLink(robots.resolve("sample"), Paths.get("/usr/share/games/robocode/robots/sample"));
        // The engine's home is target/robocode, the parent of the robots directory.
        engine = new RobocodeEngine(robots.getParent().toFile());
    }

    @AfterClass
    public static void stopRobocode()
    {
        engine.close();
    }

    /**
     * Runs SimpleJack against enemy on 800x600, hands every turn to onTurn, and returns
     * SimpleJack's results; in the snapshots SimpleJack is robot 0 and the enemy robot 1.
     */
    private static BattleResults battle(String enemy, int rounds, RobotSetup start, Consumer<ITurnSnapshot> onTurn)
    {
        final List<String> errors = new ArrayList<String>();
        // A one-element array lets the anonymous listener hand back the results; it stays null if
        // no completion event arrives.
        final BattleResults[] results = new BattleResults[1];
        BattleAdaptor listener = new BattleAdaptor() {
            public void onTurnEnded(TurnEndedEvent e)
            {
                onTurn.accept(e.getTurnSnapshot());
            }
            public void onBattleCompleted(BattleCompletedEvent e)
            {
                // Index 0 is SimpleJack, because it is listed first in the repository string
                // below.
                results[0] = e.getIndexedResults()[0];
            }
            public void onBattleError(BattleErrorEvent e)
            {
                errors.add(e.getError());
            }
        };
        // The listener is removed after the battle, so later battles never feed an earlier test's
        // callback.
        engine.addBattleListener(listener);
        // The true argument makes runBattle wait for the battle to end, so results[0] is set by
        // the time it is read.
        engine.runBattle(new BattleSpecification(new BattlefieldSpecification(800, 600), rounds, 450, 0.1, 100, false,
            engine.getLocalRepository("brivetia.SimpleJack," + enemy), new RobotSetup[] {start, RANDOM}), true);
        engine.removeBattleListener(listener);
        // Comparing against "[]" puts any reported battle errors into the failure message.
        assertEquals("[]", errors.toString());
        return results[0];
    }

    /** Size in degrees of an angle given in radians, normalized to [0, 180]. */
    private static double degrees(double radians)
    {
        // normalRelativeAngle maps the angle into [-pi, pi), so a heading difference of 350
        // degrees becomes -10, which is reported as 10.
        return Math.abs(Math.toDegrees(Utils.normalRelativeAngle(radians)));
    }

    @Test
    public void robocodeListsTheJarAndRunsItInItsColours()
    {
        List<String> names = new ArrayList<String>();
        for(RobotSpecification robot : engine.getLocalRepository())
            names.add(robot.getName());
        assertTrue(names.toString(), names.contains("brivetia.SimpleJack"));

        final StringBuilder out = new StringBuilder();
        final Set<String> colours = new TreeSet<String>();
        battle("sample.Crazy", 2, RANDOM, t -> {
            IRobotSnapshot jack = t.getRobots()[0];
            out.append(jack.getOutputStreamSnapshot());
            // The TreeSet drops duplicates, so the expected string holds only if SimpleJack kept
            // one body/gun/radar colour set and one bullet colour across both rounds.
            colours.add(String.format("body %x gun %x radar %x", jack.getBodyColor(), jack.getGunColor(), jack.getRadarColor()));
            for(IBulletSnapshot bullet : t.getBullets())
                if(bullet.getOwnerIndex() == 0)
                    colours.add(String.format("bullet %x", bullet.getColor()));
        });
        assertEquals("[body ff000000 gun ffff0000 radar ffffffff, bullet ffffff00]", colours.toString());
        // The robot's printed output is gathered over every turn, so an exception trace printed at
        // any point fails the test.
        assertFalse(out.toString(), out.toString().contains("Exception"));
    }

    @Test
    public void radarSweepsUntilItFindsTheEnemyThenHoldsIt()
    {
        final int rounds = 5;
        final int[] found = new int[rounds];
        final int[] held = new int[2];
        battle("sample.Crazy", rounds, RANDOM, t -> {
            IRobotSnapshot jack = t.getRobots()[0], enemy = t.getRobots()[1];
            if(!jack.getState().isAlive() || !enemy.getState().isAlive())
                return;
            // atan2(dx, dy) gives a compass bearing in Robocode's convention (0 is north,
            // clockwise), so an enemy due east gives 90 degrees; the radar is "on" within 20
            // degrees of it.
            boolean on = degrees(Math.atan2(enemy.getX() - jack.getX(), enemy.getY() - jack.getY()) - jack.getRadarHeading()) < 20;
            // The first on-target turn of each round is recorded once.
            if(on && found[t.getRound()] == 0)
                found[t.getRound()] = t.getTurn();
            // After that first find, held[0] counts live turns and held[1] counts those still on
            // target.
            if(found[t.getRound()] > 0)
            {
                held[0]++;
                if(on) held[1]++;
            }
        });
        // A round that never found the enemy leaves 0 and fails, as does a first find later than
        // turn 15.
        for(int turn : found)
            assertTrue(Arrays.toString(found), turn > 0 && turn <= 15);
        assertTrue(held[1] + " of " + held[0], held[1] >= 0.9 * held[0]);
    }

    @Test
    public void firesPowerThreeBulletsThatBeatASittingDuck()
    {
        final Map<String, BulletState> bullets = new HashMap<String, BulletState>();
        final Set<Double> powers = new TreeSet<Double>();
        BattleResults results = battle("sample.SittingDuck", 5, RANDOM, t -> {
            for(IBulletSnapshot bullet : t.getBullets())
                if(bullet.getOwnerIndex() == 0)
                {
                    // Keying by round and id counts each bullet once, and its latest state
                    // overwrites earlier ones.
                    bullets.put(t.getRound() + "/" + bullet.getBulletId(), bullet.getState());
                    powers.add(bullet.getPower());
                }
        });
        // SimpleJack must win all five rounds.
        assertEquals(5, results.getFirsts());
        assertEquals("[3.0]", powers.toString());
        // Only bullets whose last recorded state is HIT_VICTIM count as hits; they must make up at
        // least 70% of the shots.
        int hits = Collections.frequency(bullets.values(), BulletState.HIT_VICTIM);
        assertTrue(hits + " of " + bullets.size(), hits >= 0.7 * bullets.size());
    }

    @Test
    public void keepsMovingAndTurnsOffAWallItDrivesInto()
    {
        // Each round starts 6 pixels short of the west wall and facing it.
        final int[] turns = new int[4];
        battle("sample.Fire", 10, new RobotSetup(24.0, 300.0, 270.0), t -> {
            IRobotSnapshot jack = t.getRobots()[0];
            if(!jack.getState().isAlive() || !t.getRobots()[1].getState().isAlive())
                return;
            // turns[0] counts live turns, turns[1] active turns standing still, turns[2] the
            // current run at a wall and turns[3] the longest such run.
            turns[0]++;
            if(jack.getVelocity() == 0 && jack.getState() == RobotState.ACTIVE) turns[1]++;
            // A robot's centre stays 18 from each wall, so within 19 counts as touching.
            boolean atWall = jack.getX() < 19 || jack.getY() < 19 || jack.getX() > 781 || jack.getY() > 581;
            turns[2] = atWall ? turns[2] + 1 : 0;
            turns[3] = Math.max(turns[3], turns[2]);
        });
        // Stopping must happen on under 15% of the turns.
        assertTrue(turns[1] + " of " + turns[0] + " turns still without a collision", turns[1] < 0.15 * turns[0]);
        assertTrue(turns[3] + " turns in a row at a wall", turns[3] <= 10);
    }

    @Test
    public void winDanceTurnsGunAndRadarToTheBodyAndRocks()
    {
        final int rounds = 3;
        final int[] after = new int[rounds], aligned = new int[rounds], reversals = new int[rounds];
        final double[] velocity = new double[rounds];
        battle("sample.SittingDuck", rounds, RANDOM, t -> {
            IRobotSnapshot jack = t.getRobots()[0];
            int round = t.getRound();
            // Only the first 30 turns after the enemy dies are examined; ++after counts each of
            // those turns.
            if(t.getRobots()[1].getState().isAlive() || ++after[round] > 30)
                return;
            // Gun and radar count as aligned when each is within 1 degree of the body heading.
            if(degrees(jack.getGunHeading() - jack.getBodyHeading()) < 1 && degrees(jack.getRadarHeading() - jack.getBodyHeading()) < 1)
                aligned[round]++;
            // A negative product against the last nonzero velocity is a reversal; the initial 0
            // never counts.
            if(jack.getVelocity() * velocity[round] < 0)
                reversals[round]++;
            // Zero is skipped so that 2, 0, -2 still counts as one reversal, since -2 * 2 < 0.
            if(jack.getVelocity() != 0)
                velocity[round] = jack.getVelocity();
        });
        // Every round needs at least one aligned turn and three reversals.
        for(int round = 0; round < rounds; ++round)
            assertTrue(aligned[round] + " turns aligned, " + reversals[round] + " reversals", aligned[round] > 0 && reversals[round] >= 3);
    }
}
