/*
 * Drives the whole program the way the window does: a Driver queues key events into the controller
 * and runs ticks, and the tests then check the controller's state, menu fields read by reflection,
 * the file saved by GameProgress and the MIDI sequencer. Keys are the codes keyEvent assigns: -1
 * to -4 the arrows, -5 fire, -6 and -7 the soft keys. JUnit builds a new instance for each test,
 * so each test starts with no saved progress and a new controller. SoundPlayer keeps its state in
 * static fields, so tests that need a given sound setting set it first.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import org.junit.jupiter.api.Test;

/**
 * One test a job of the program, driven through the controller as the window drives it.
 */
class GameJobsTest {
    /**
     * The Driver constructor deletes progress.dat before the controller loads it, so the high
     * score table starts at zero scores.
     */
    private final Driver d = new Driver();
    private final GameController c = d.controller;
    private final GameScreen g = d.game;

    /**
     * The Driver field initializer can throw a checked exception, so Java needs every constructor
     * to declare it.
     */
    GameJobsTest() throws Exception {
    }

    /**
     * Puts a buffer in place of System.out while run runs and returns what was printed; the
     * finally block puts the old stream back even when an assertion inside run fails.
     */
    static String printed(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    private String[] items() throws Exception {
        return (String[]) Driver.get(d.menu, "items");
    }

    private int selected() throws Exception {
        return (int) Driver.get(d.menu, "selectedIndex");
    }

    /**
     * Calls SoundPlayer's private sequencer(), which opens a sequencer if there is none yet, so
     * asking always gets one to check.
     */
    private static Sequencer sequencer() throws Exception {
        return (Sequencer) Driver.call(SoundPlayer.class, "sequencer");
    }

    @Test
    void startAsksForSoundThenSplashLoadingAndPressAnyKey() throws Exception {
        // Emptying the loaded sounds and stopping the sequencer means the checks at the end of the
        // loading screen can only pass if that screen loaded sound 9 and started the music itself.
        Arrays.fill((Sequence[]) Driver.get(SoundPlayer.class, "sounds"), null);
        SoundPlayer.stop();
        assertEquals(0, c.getState());
        d.key(-6);
        assertTrue(SoundPlayer.isSoundOn());
        assertEquals(1, c.getState());
        d.until(() -> c.getState() == 12, 30);
        d.until(() -> c.getState() == 2, 200);
        assertNotNull(((Sequence[]) Driver.get(SoundPlayer.class, "sounds"))[9]);
        assertTrue(sequencer().isRunning());
        d.key(-5);
        assertEquals(3, c.getState());
    }

    @Test
    void titleMenuWrapsSelectsByLabelAndExits() throws Exception {
        c.setState((byte) 3);
        d.key(-1);
        assertEquals("About", items()[selected()]);
        d.key(-5);
        assertEquals(9, c.getState());
        d.key(-7);
        for (int i = 0; i < 6; ++i) {
            d.key(-2);
        }
        assertEquals(0, selected());
        d.key(-7);
        assertFalse(c.running);
    }

    @Test
    void newGameRunsTheStoryThenStageZeroAndAsksFirstWithAGameInProgress() throws Exception {
        c.progress.score = 900;
        c.progress.stage = 5;
        c.setState((byte) 3);
        d.key(-5);
        assertEquals(14, c.getState());
        d.until(() -> d.menu.scrollY < 180, 10);
        int y = d.menu.scrollY;
        d.press(-2);
        d.controller.tick();
        // With Down held across the press tick and one more tick, the story scroll moves 6 pixels.
        assertEquals(6, y - d.menu.scrollY);
        d.release(-2);
        d.key(-6);
        assertEquals(11, c.getState());
        assertEquals(0, c.progress.stage);
        assertEquals(0, c.progress.score);
        assertEquals(3, g.lives);

        // With a game in progress, the New Game item needs one Down and then opens the dialog in
        // state 16; -7 cancels back to the title, and -6 confirms into the story.
        c.setPlayState((byte) 1);
        c.setState((byte) 3);
        d.key(-2);
        d.key(-5);
        assertEquals(16, c.getState());
        d.key(-7);
        assertEquals(3, c.getState());
        d.key(-2);
        d.key(-5);
        d.key(-6);
        assertEquals(14, c.getState());
    }

    @Test
    void aStageRisesOnUpScoresPickupsJumpsOnAFullBarAndDrawsTheHud() throws Exception {
        d.play(0);
        assertEquals(4, g.playerMode);
        int y = g.playerY;
        d.press(-1);
        d.until(() -> g.playerY < y - 10, 20);
        d.release(-1);
        d.until(() -> g.collectedCounts[0] > 0, 400);
        assertEquals(100, c.progress.score);
        assertEquals(1, g.popupType);
        d.until(() -> g.powerBar >= 17, 100);
        d.press(-5);
        assertEquals(3, g.playerMode);
        assertEquals(30, g.playerSprite);
        assertTrue(g.powerBar < 17);
        d.release(-5);
        // The HUD is checked by pixel: the screen at 145, 5 must match the top left pixel of image
        // 84, and at 148, 5 it must match image 83 once lives drop to 2.
        int icon = Graphics.loadImage(84).getRGB(0, 0);
        assertEquals(icon, c.screen.getRGB(145, 5));
        g.lives = 2;
        d.controller.tick();
        assertEquals(Graphics.loadImage(83).getRGB(0, 0), c.screen.getRGB(148, 5));

        d.play(16);
        // Stage 16 draws image 312 as a strip: the first row that matches the strip's corner pixel
        // at x 0 must match it again at x 175, two rows down.
        d.until(() -> g.cameraX > 400, 1000);
        int strip = Graphics.loadImage(312).getRGB(0, 0);
        int row = 0;
        while (c.screen.getRGB(0, row) != strip) {
            ++row;
        }
        assertEquals(strip, c.screen.getRGB(175, row + 2));
    }

    @Test
    void evenStagesFloatOutOddStagesEndAtTheGoalWithResults() throws Exception {
        d.play(0);
        d.until(() -> g.currentState == 13, 600);
        d.until(() -> c.progress.stage == 1, 30);
        d.until(() -> g.currentState == 5, 400);
        d.until(() -> g.currentState == 7, 100);
        d.key(-5);
        for (int i = 0; i < 3; ++i) {
            assertEquals(g.collectedCounts[i], g.scoreCounts[i]);
        }
        assertEquals(c.progress.score, g.shownTotal);
        // -6 moves on to stage 2 and saves; the saved file has maxLevel 1 and stage 2.
        d.key(-6);
        assertEquals(2, c.progress.stage);
        assertEquals(3, g.nextState);
        GameProgress saved = new GameProgress();
        saved.load();
        assertEquals(1, saved.maxLevel);
        assertEquals(2, saved.stage);

        d.play(6);
        d.until(() -> g.currentState == 7, 400);
        assertEquals(7, c.progress.stage);
        d.key(-6);
        assertEquals(8, c.progress.stage);
    }

    @Test
    void aDeathCostsALifeAndTheLastOneEndsInScoreEntry() throws Exception {
        d.play(0);
        d.press(-1);
        d.until(() -> g.lives == 2, 600);
        d.release(-1);
        assertEquals(1, g.currentState);
        assertEquals(0, c.progress.stage);

        g.lives = 0;
        c.progress.score = 500;
        d.press(-1);
        d.until(() -> g.currentState == 8, 600);
        d.release(-1);
        d.until(() -> c.getState() != 11, 100);
        assertEquals(10, c.getState());
    }

    @Test
    void scoreEntryStoresTheNameAndShowsTheTable() throws Exception {
        c.progress.score = 700;
        c.setPlayState((byte) 1);
        c.setState((byte) 3);
        c.setState((byte) 10);
        d.key(-2);
        d.key(-4);
        d.key(-1);
        d.key(-5);
        assertEquals(7, c.getState());
        assertEquals("B AAA", items()[0]);
        GameProgress saved = new GameProgress();
        saved.load();
        assertEquals("B AAA", saved.getHighScoreNames()[0]);
        assertEquals(700, saved.getHighScores()[0]);
    }

    @Test
    void highScoresInstructionsPagesAndAboutShowTheVersion() throws Exception {
        c.setState((byte) 7);
        assertEquals(Arrays.asList(c.progress.getHighScoreNames()), Arrays.asList(items()));
        c.setState((byte) 3);
        for (int i = 0; i < 4; ++i) {
            d.key(-2);
        }
        d.key(-5);
        assertEquals(8, c.getState());
        // In the instructions one Down moves by a whole page of visibleRows, and Up goes back to
        // the first row.
        int rows = (int) Driver.get(d.menu, "visibleRows");
        d.key(-2);
        assertEquals(rows, selected());
        d.key(-1);
        assertEquals(0, selected());
        c.setState((byte) 9);
        assertTrue(Arrays.asList(items()).contains("V.1.0"));
    }

    @Test
    void settingsApplyOnTheRightSoftKey() throws Exception {
        // Sound and vibration start off, and sound 0 is loaded, so when the setting is applied
        // there is music to start. Fire and Right only change the choices; they take effect on -7,
        // which also returns to the title and vibrates once.
        SoundPlayer.setSoundOn(false);
        SoundPlayer.setVibrationOn(false);
        SoundPlayer.loadSound((byte) 0);
        c.setState((byte) 3);
        for (int i = 0; i < 3; ++i) {
            d.key(-2);
        }
        d.key(-5);
        assertEquals(4, c.getState());
        d.key(-5);
        assertFalse(SoundPlayer.isSoundOn());
        d.key(-2);
        d.key(-4);
        String out = printed(() -> d.key(-7));
        assertEquals(3, c.getState());
        assertTrue(SoundPlayer.isSoundOn());
        assertTrue(sequencer().isRunning());
        assertTrue(SoundPlayer.isVibrationOn());
        assertTrue(out.contains("Vibrate"));

        // The settings screen in state 5 returns to state 6 instead of the title.
        c.setState((byte) 5);
        d.key(-5);
        d.key(-7);
        assertEquals(6, c.getState());
        assertFalse(SoundPlayer.isSoundOn());
    }

    @Test
    void pauseKeepsTheGameAndTheTitleResumesIt() throws Exception {
        d.play(0);
        d.key(-7);
        assertEquals(6, c.getState());
        assertEquals(1, c.getPlayState());
        int x = g.playerX;
        d.key(-4);
        d.key(-4);
        d.key(-5);
        assertEquals(3, c.getState());
        assertEquals("Resume Game", items()[selected()]);
        d.key(-5);
        assertEquals(11, c.getState());
        assertEquals(0, c.getPlayState());
        assertEquals(2, g.currentState);
        // After the round trip through the pause menu and the title, the player is within 10
        // pixels of where it stood, so the game was kept rather than restarted.
        assertTrue(g.playerX >= x && g.playerX < x + 10);
        d.key(-6);
        assertEquals(3, c.getState());
    }

    @Test
    void continueStartsAnUnlockedStageAfterTheDialog() throws Exception {
        // With maxLevel 0 the Continue list has a single entry, so Down stays on it. With maxLevel
        // 4 the list opens on entry 4, and two Down presses wrap round to entry 1, which starts
        // stage 2 after the dialog.
        c.setState((byte) 13);
        d.key(-2);
        assertEquals(0, selected());
        c.progress.maxLevel = 4;
        c.setPlayState((byte) 1);
        c.setState((byte) 13);
        assertEquals(4, selected());
        d.key(-2);
        d.key(-2);
        assertEquals(1, selected());
        d.key(-5);
        assertEquals(16, c.getState());
        d.key(-6);
        assertEquals(11, c.getState());
        assertEquals(2, c.progress.stage);

        // The restarted controller reads maxLevel 4 back from the file and has no game in
        // progress, so Up then fire starts stage 8 with no dialog; only presses are queued, with
        // no releases.
        c.progress.save();
        GameController restarted = new GameController();
        restarted.setState((byte) 13);
        for (int key : new int[] {-1, -5}) {
            restarted.getInput().add(new int[] {key, 1});
            restarted.tick();
        }
        assertEquals(11, restarted.getState());
        assertEquals(8, restarted.progress.stage);
    }

    @Test
    void afterTheLastStageTheCreditsRollAndTheGameStartsOver() throws Exception {
        // Stage 21 is followed by the credits in state 15 rather than a next stage, then score
        // entry; the saved stage goes back to 0.
        d.play(21);
        d.until(() -> g.currentState == 7, 400);
        d.key(-6);
        assertEquals(15, g.currentState);
        d.until(() -> c.getState() != 11, 2000);
        assertEquals(10, c.getState());
        GameProgress saved = new GameProgress();
        saved.load();
        assertEquals(0, saved.stage);
    }

    @Test
    void progressIsThereAfterARestart() throws Exception {
        c.progress.maxLevel = 3;
        c.progress.score = 1200;
        // submitHighScore saves all of the progress, so a new controller loads both maxLevel and
        // the table.
        c.progress.submitHighScore("ZED  ");
        GameController restarted = new GameController();
        assertEquals(3, restarted.progress.maxLevel);
        restarted.setState((byte) 7);
        assertEquals("ZED  ", ((String[]) Driver.get(Driver.get(restarted, "menuScreen"), "items"))[0]);
        assertEquals(1200, restarted.progress.getHighScores()[0]);
    }

    @Test
    void screensPlayTheirMusicAndHitsVibrate() throws Exception {
        SoundPlayer.setSoundOn(true);
        SoundPlayer.setVibrationOn(true);
        for (byte id = 0; id < 10; ++id) {
            SoundPlayer.loadSound(id);
        }
        c.setState((byte) 2);
        assertTrue(sequencer().isRunning());
        d.play(1);
        // Stage 1's music is a one-track sequence, and holding Up until the player reaches mode 2
        // makes the vibration print.
        assertEquals(1, sequencer().getSequence().getTracks().length);
        assertTrue(printed(() -> {
            d.press(-1);
            d.until(() -> g.playerMode == 2, 200);
        }).contains("Vibrate"));
    }

    @Test
    void minimisingPausesTheGameAndStopsMenuMusic() throws Exception {
        SoundPlayer.setSoundOn(true);
        SoundPlayer.loadSound((byte) 0);
        c.setState((byte) 2);
        // Outside the game, minimising stops the menu music and restoring starts it again; in the
        // game, minimising pauses into state 6 with the game kept as play state 1.
        c.hideNotify();
        assertFalse(sequencer().isRunning());
        c.showNotify();
        assertTrue(sequencer().isRunning());
        d.play(0);
        c.hideNotify();
        assertEquals(6, c.getState());
        assertEquals(1, c.getPlayState());
    }
}
