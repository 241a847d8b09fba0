/*
 * Checks the game's fixed rules against a live game: static animation and map tables in
 * SpriteAtlas, GameScreen's arithmetic, collision and object handlers, GameProgress's high score
 * table, and BitmapFont's wrapping. Most tests either start a stage through the Driver and step it
 * until a condition holds, or reach private GameScreen methods by name through Driver.call and
 * check the fields they change. SpriteAtlas state is static, so animation counters and loaded maps
 * are shared across tests, while the Driver and its game come fresh with each test instance.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: the data and its names, physics, collisions, objects, stage order,
 * results, the high score table and text wrapping.
 */
class GameRulesTest {
    /**
     * JUnit 5 builds a new test instance per test method by default, so each test gets its own
     * Driver and game.
     */
    private final Driver d = new Driver();
    /**
     * Relies on declaration order: d is already set when this initializer runs.
     */
    private final GameScreen g = d.game;

    /**
     * Declared only because a field initializer that can throw a checked exception forces every
     * constructor to declare it.
     */
    GameRulesTest() throws Exception {
    }

    /**
     * frameBoxStart is a running-offset table, so a frame's box count is the gap to the next
     * frame's offset. For example, offsets 4 and 5 give one box.
     */
    private static int boxes(int anim, int frame) {
        int first = SpriteAtlas.animFrameStart[anim] + frame;
        return SpriteAtlas.frameBoxStart[first + 1] - SpriteAtlas.frameBoxStart[first];
    }

    /**
     * Same offset trick on animFrameStart, which therefore has ANIMATION_COUNT + 1 entries, as the
     * first test reads.
     */
    private static int frames(int anim) {
        return SpriteAtlas.animFrameStart[anim + 1] - SpriteAtlas.animFrameStart[anim];
    }

    /**
     * Returns the first slot holding the type in the loaded stage, and fails the test outright
     * rather than returning a marker.
     */
    private int find(int type) {
        for (int i = 0; i < g.objectTypes.length; ++i) {
            if (g.objectTypes[i] == type) {
                return i;
            }
        }
        throw new AssertionError("no object of type " + type);
    }

    @Test
    void animationsFillTheTablesAndCarryTheBoxesTheCodeReads() {
        // 501 frames in total; frameDrawStart also has an entry past frame 500, and the last frame
        // must own at least one draw entry.
        assertEquals(501, SpriteAtlas.animFrameStart[SpriteAtlas.ANIMATION_COUNT]);
        assertTrue(SpriteAtlas.frameDrawStart[501] > SpriteAtlas.frameDrawStart[500]);
        for (int anim = 0; anim < SpriteAtlas.ANIMATION_COUNT; ++anim) {
            assertTrue(frames(anim) > 0, "animation " + anim);
        }
        assertTrue(frames(0) >= 17);
        for (int frame = 0; frame < frames(0); ++frame) {
            assertEquals(0, boxes(0, frame));
        }
        for (int anim : new int[] {21, 30, 34, 35, 46}) {
            assertEquals(1, boxes(anim, 0), "player animation " + anim);
        }
        // Types 0 to 17 share kind 3, and each one's last frame carries a box, except type 13.
        for (int type = 0; type < 18; ++type) {
            assertEquals(3, SpriteAtlas.typeKind[type]);
            int anim = SpriteAtlas.typeAnim[type];
            assertTrue(type == 13 || boxes(anim, frames(anim) - 1) > 0, "object type " + type);
        }
        assertTrue(frames(SpriteAtlas.typeAnim[1]) > 6);
        assertTrue(frames(SpriteAtlas.typeAnim[2]) > 15);
        assertTrue(SpriteAtlas.groupStart[3] - SpriteAtlas.groupStart[0] >= 3);
    }

    @Test
    void everyStageHasItsCollisionMapSpawnAndEnd() throws Exception {
        Set<Integer> types = new HashSet<>();
        for (int stage = 0; stage < 22; ++stage) {
            // Each stage's map is loaded before its level and released after its checks, and
            // releasing must null the collision cells.
            SpriteAtlas.loadMap(stage, true);
            Driver.call(g, "loadLevel", stage);
            Set<Integer> here = new HashSet<>();
            for (short type : g.objectTypes) {
                here.add((int) type);
            }
            types.addAll(here);
            int columns = SpriteAtlas.mapColumns[stage];
            // The cell array holds 26 cells per column; the cell at index columns / 2 must hold 1.
            assertEquals(columns * 26, SpriteAtlas.collisionCells[stage].length);
            assertEquals(1, SpriteAtlas.collisionCells[stage][columns / 2], "ceiling of stage " + stage);
            assertTrue(here.contains(18));
            // Odd stages need both types 12 and 22, and even stages need type 19, except stages 6
            // and 14, which need type 20.
            if (stage % 2 == 1) {
                assertTrue(here.contains(12) && here.contains(22), "goal of stage " + stage);
            } else {
                assertTrue(here.contains(stage == 6 || stage == 14 ? 20 : 19), "end of stage " + stage);
            }
            SpriteAtlas.releaseMap(stage);
            assertNull(SpriteAtlas.collisionCells[stage]);
        }
        // The union over all stages must include each listed type; type 18 is already required per
        // stage.
        for (int type : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 15, 16, 17, 23}) {
            assertTrue(types.contains(type), "object type " + type);
        }
    }

    @Test
    void animationsLoopOrStopOnTheirLastFrame() {
        // Forty steps take animation 27 to its last frame and leave it marked finished, so it does
        // not wrap.
        SpriteAtlas.resetAnimation(27);
        for (int i = 0; i < 40; ++i) {
            SpriteAtlas.advanceFrame(27, false);
        }
        assertTrue(SpriteAtlas.animFinished[27]);
        assertEquals(frames(27) - 1, SpriteAtlas.frameIndex[27]);

        SpriteAtlas.resetAnimation(21);
        // Zeroing the tick makes the step count below exact.
        SpriteAtlas.frameTick[21] = 0;
        int duration = SpriteAtlas.frameDuration[SpriteAtlas.animFrameStart[21]];
        for (int i = 0; i < duration; ++i) {
            // With the flag set, one frame's duration moves frame 0 to the last frame, so that
            // direction wraps backwards. The next loop, without the flag, wraps forward back to 0.
            SpriteAtlas.advanceFrame(21, true);
        }
        assertEquals(frames(21) - 1, SpriteAtlas.frameIndex[21]);
        for (int i = 0; i < duration; ++i) {
            SpriteAtlas.advanceFrame(21, false);
        }
        assertEquals(0, SpriteAtlas.frameIndex[21]);
        assertFalse(SpriteAtlas.animFinished[21]);
    }

    @Test
    void fixedPointRootAndDivision() throws Exception {
        // Integer roots: 100 gives 10 and 409600 gives 640, and 9000000 may come out one off 3000.
        // A negative input throws ArithmeticException, which reflection wraps in
        // InvocationTargetException.
        assertEquals(10, Driver.call(GameScreen.class, "fixedSqrt", 100));
        assertEquals(0, Driver.call(GameScreen.class, "fixedSqrt", 0));
        assertEquals(640, Driver.call(GameScreen.class, "fixedSqrt", 409600));
        assertEquals(3000.0, (int) Driver.call(GameScreen.class, "fixedSqrt", 9000000), 1.0);
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> Driver.call(GameScreen.class, "fixedSqrt", -1));
        assertTrue(thrown.getCause() instanceof ArithmeticException);
        assertEquals((short) 3, Driver.call(GameScreen.class, "scaledSqrt", 45));
        assertEquals((short) 5, Driver.call(GameScreen.class, "scaledSqrt", 150));
        // Both cases equal a * 4096 / b truncated toward zero: -1.5 * 4096 = -6144 and -0.333... *
        // 4096 = -1365.
        assertEquals(-6144, Driver.call(GameScreen.class, "fixedDivide", -12288, 8192));
        assertEquals(-1365, Driver.call(GameScreen.class, "fixedDivide", -1000, 3000));
    }

    @Test
    void physicsSettlesTheRunningSpeedAndSinksToTheFloor() {
        d.play(0);
        // Once the player rests at 208 minus sprite 11's height, the velocities hold at 3 and 4,
        // and one more tick moves x by 2.
        d.until(() -> g.playerY == 208 - SpriteAtlas.spriteHeights[11], 100);
        assertEquals(3, g.velX);
        assertEquals(4, g.velY);
        int x = g.playerX;
        d.controller.tick();
        assertEquals(x + 2, g.playerX);
    }

    @Test
    void collisionsKillPushCollectAndBounce() throws Exception {
        // Rectangles that only touch at x = 10 still overlap; a one-pixel gap at 11 does not.
        assertTrue((boolean) Driver.call(GameScreen.class, "rectsOverlap", 0, 0, 10, 10, 10, 10, 5, 5));
        assertFalse((boolean) Driver.call(GameScreen.class, "rectsOverlap", 0, 0, 10, 10, 11, 0, 5, 5));
        d.play(11);
        int score = d.controller.progress.score;
        // A type 4 object adds 250 points and sets popup 2; type 0 with the player at x 0 sets
        // accelX to -50.
        Driver.call(g, "onPlayerCollide", find(4));
        assertEquals(score + 250, d.controller.progress.score);
        assertEquals(2, g.popupType);
        g.playerX = 0;
        Driver.call(g, "onPlayerCollide", find(0));
        assertEquals(-50, g.accelX);
        g.playerMode = 0;
        int mine = find(10);
        // In mode 0 the type 10 object stays. In mode 5 it is removed, marked -99, and the player
        // drops to mode 2.
        Driver.call(g, "onPlayerCollide", mine);
        assertEquals(10, g.objectTypes[mine]);
        g.playerMode = 5;
        Driver.call(g, "onPlayerCollide", mine);
        assertEquals(2, g.playerMode);
        assertEquals(-99, g.objectTypes[mine]);

        g.playerMode = 1;
        g.playerY = 1;
        // Terrain at y 1 sets accelY to 50 in mode 1; in mode 5 the hit switches the player to
        // mode 2.
        assertTrue((boolean) Driver.call(g, "collidesWithTerrain", 11));
        assertEquals(50, g.accelY);
        g.playerMode = 5;
        assertTrue((boolean) Driver.call(g, "collidesWithTerrain", 11));
        assertEquals(2, g.playerMode);
    }

    @Test
    void objectsFallHoldTransformShakeAndJitter() throws Exception {
        d.play(1);
        int rock = find(1);
        d.until(() -> g.objectTriggered[rock], 400);
        assertTrue(g.objectY[rock] > 58 && g.objectY[rock] < 128);

        d.play(0);
        d.until(() -> g.jitterTimer > 0, 600);

        d.play(4);
        d.until(() -> g.stopped, 600);
        d.until(() -> g.playerMode == 10, 100);
        assertTrue(g.transformed);
        d.until(() -> d.controller.progress.stage == 5, 200);

        // Type 17 is forced onto its last frame, triggered and on camera. Its frame, done flag and
        // y are reset before each update, so every call starts alike until one changes x.
        d.play(4);
        int falling = find(17);
        int last = frames(SpriteAtlas.typeAnim[17]) - 1;
        g.cameraX = g.objectX[falling] - 100;
        g.objectTriggered[falling] = true;
        boolean moved = false;
        for (int i = 0; i < 30 && !moved; ++i) {
            int x = g.objectX[falling];
            g.objectFrame[falling] = (short) last;
            g.objectDone[falling] = false;
            g.objectY[falling] = 40;
            Driver.call(g, "updateObjects");
            moved = g.objectX[falling] != x;
        }
        assertTrue(moved);
    }

    @Test
    void levelsCountTwoStagesAndBonusStagesShareTheLevelBefore() throws Exception {
        int[][] stageLevel = {{0, 0}, {5, 2}, {6, 2}, {8, 3}, {14, 5}, {21, 8}};
        for (int[] pair : stageLevel) {
            // stageToLevel returns a byte, so the expected value is cast too; a boxed Byte never
            // equals a boxed Integer.
            assertEquals((byte) pair[1], Driver.call(GameScreen.class, "stageToLevel", pair[0]), "stage " + pair[0]);
        }
    }

    @Test
    void resultsGiveALifePer8000PointsUpToNine() {
        d.play(1);
        // Collecting 32 of item 2 must lead to the results state with multiplier 2, and one key
        // press there lifts 8 lives to 9.
        g.collectedCounts[2] = 32;
        d.until(() -> g.currentState == 7, 400);
        assertEquals(2, GameScreen.bonusMultiplier);
        g.lives = 8;
        d.key(-6);
        assertEquals(9, g.lives);
    }

    @Test
    void highScoreTableKeepsTheBestTenAndTheEntryPage() throws Exception {
        GameProgress progress = d.controller.progress;
        // A fresh table admits no score, while each of the eleven scores from 100 to 1100
        // qualifies, so the ten best survive and 100 drops out.
        assertFalse(progress.isHighScore());
        for (int score = 100; score <= 1100; score += 100) {
            progress.score = score;
            assertTrue(progress.isHighScore());
            progress.submitHighScore(score == 500 ? "     " : "P" + score);
        }
        progress.score = 1000;
        // The tie lands at index 1, ahead of the earlier 1000, so equal scores go above existing
        // ones. The blank name is kept as given.
        progress.submitHighScore("TIE");
        assertArrayEquals(new int[] {1100, 1000, 1000, 900, 800, 700, 600, 500, 400, 300}, progress.getHighScores());
        assertEquals("TIE", progress.getHighScoreNames()[1]);
        assertEquals("     ", progress.getHighScoreNames()[7]);
        progress.score = 300;
        // 300 now equals the lowest entry, and equalling it does not qualify.
        assertFalse(progress.isHighScore());

        // The first pixel of image 131 is compared with the screen in state 10, where 950 and 650
        // must put that pixel at rows 127 and 89.
        int arrow = Graphics.loadImage(131).getRGB(0, 0);
        progress.score = 950;
        d.controller.setState((byte) 10);
        d.controller.tick();
        assertEquals(arrow, d.controller.screen.getRGB(46, 127));
        progress.score = 650;
        d.controller.tick();
        assertEquals(arrow, d.controller.screen.getRGB(46, 89));
    }

    @Test
    void aGameOverWithoutAHighScoreGoesToTheTitle() {
        d.play(0);
        g.lives = 0;
        d.press(-1);
        // With no lives and score 0, leaving state 11 must land in state 3, not the entry page.
        d.until(() -> d.controller.getState() != 11, 800);
        assertEquals(3, d.controller.getState());
    }

    @Test
    void wrapBreaksAtSpacesAndNewlinesAndKeepsEmptyLines() {
        BitmapFont font = new BitmapFont((short) 3, new byte[] {2, 2, 1}, (byte) 9, "ab ".toCharArray());
        // Lines break only at spaces and newlines. Each leading or doubled newline yields an empty
        // line, and the long run of a's stays whole on its own line.
        assertArrayEquals(new String[] {"ab ab", "ab"}, font.wrap("ab ab ab".toCharArray(), 10));
        assertArrayEquals(new String[] {"", "", "ab", "aaaaaaa", "b"}, font.wrap("\n\nab aaaaaaa b".toCharArray(), 10));
        assertArrayEquals(new String[] {"a", "", "b"}, font.wrap("a\n\nb".toCharArray(), 10));
    }
}
