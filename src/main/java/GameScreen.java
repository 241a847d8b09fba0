/**
 * Runs a side-scrolling play session as a state machine. A transition is requested by setting
 * nextState; the next update() applies it through enterState and returns, and paint() draws
 * nothing until the two states match again. During play each update moves level objects
 * (updateObjects), steps the player's mode and physics (updatePlayerState, applyPhysics), tests
 * object contacts (checkObjectHits, onPlayerCollide) and grows the charge bar. onKeyPressed stores
 * a press in keyCode, and handleKeyHold applies it on later updates until a release clears it.
 * Level geometry, animations and hit boxes come from SpriteAtlas tables indexed by progress.stage,
 * and loadLevel rebuilds the parallel object arrays for each stage.
 */
public final class GameScreen implements GameLoop {

    /**
     * Session states. update() and paint() switch on currentState. Codes with no case of their
     * own, such as STATE_ACTION and STATE_END_FADE, fall into the default branches, which run full
     * gameplay and draw the shaking playfield.
     */
    private static final byte STATE_PLAY = 1;
    private static final byte STATE_ACTION = 2;
    private static final byte STATE_INTRO = 3;
    private static final byte STATE_BONUS = 5;
    private static final byte STATE_DIE = 6;
    private static final byte STATE_CALCULATE = 7;
    private static final byte STATE_GAMEOVER = 8;
    private static final byte STATE_END_FADE = 13;
    private static final byte STATE_CREDITS = 15;
    public static boolean soundEnabled = true;
    /**
     * Points for the three collectibles, object types 3, 4 and 5 in that order. The results screen
     * also uses them as row multipliers, and enterState sums them to derive bonusMultiplier.
     */
    public static final short[] scoreValues = new short[]{100, 250, 500};
    private GameController controller;
    private GameProgress progress;
    public int[] cooldowns = new int[3];
    /**
     * currentState is the state being run and nextState the requested one. They differ only
     * between a request and the next update(), whose enterState call copies nextState across.
     */
    public byte currentState;
    public byte nextState;
    /**
     * Player behaviour, one of the MODE_ codes below. setMode takes its own preset codes, not
     * these values, so setMode((byte) 1) selects MODE_DASH, not MODE_HURT.
     */
    public byte playerMode;
    private static final byte MODE_MOVE = 0;
    private static final byte MODE_HURT = 1;
    private static final byte MODE_DEAD = 2;
    private static final byte MODE_JUMP = 3;
    private static final byte MODE_RUN = 4;
    private static final byte MODE_DASH = 5;
    private static final byte MODE_GOAL = 7;
    private static final byte MODE_FAILED = 8;
    private static final byte MODE_FLOAT = 9;
    private static final byte MODE_ITEM = 10;
    private static final byte MODE_REVERSE = 11;
    /**
     * Debug and tuning switches. paused freezes updatePlayerState, and collisionEnabled turns off
     * both terrain and object contact. Either box flag makes paint finish with drawDebug. dpadHeld
     * must be true for left, right and down to act in handleKeyHold; up and action ignore it.
     */
    public static boolean paused = false;
    public static boolean showSoundId = false;
    public static boolean collisionEnabled = true;
    public static boolean showHitBoxes = false;
    public static boolean showTileBoxes = false;
    public static boolean dpadHeld = false;
    /**
     * Game-key codes. onKeyPressed maps these and the digit keys 2, 4, 6, 8, 5 and 0 onto them,
     * and resetKeys uses -999 for no key.
     */
    private static final int GKEY_ACTION = -5;
    private static final int GKEY_LEFT = -3;
    private static final int GKEY_UP = -1;
    private static final int GKEY_RIGHT = -4;
    private static final int GKEY_DOWN = -2;
    /**
     * Each font pairs a width array with a character string. The width at index i belongs to the
     * character at index i, so both strings of a pair must keep the same length; decodeDigits
     * turns the width string into bytes.
     */
    public static final byte[] scoreFontWidths = decodeDigits("<<<<<<<<<<");
    public static final char[] scoreFontChars = "1234567890".toCharArray();
    public static final byte[] titleFontWidths = decodeDigits("EDDDDDDD55DDDDDD:D8BCB6");
    public static final char[] titleFontChars = "BCFMSadeilmnoprstu123?!".toCharArray();
    public static final byte[] headingFontWidths = decodeDigits("7967773877775783698999999999848895");
    public static final char[] headingFontChars = "abceghimnorstuwlkBCTAGHINRSPd123- ".toCharArray();
    public static final byte[] bodyFontWidths = decodeDigits("7777668725768787877677:7866666636623528666645365755566666666663222633366887963");
    public static final char[] bodyFontChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:!?()'+-*#&%= ".toCharArray();
    public static final byte[] smallFontWidths = decodeDigits("666666665656766656656675555555535513417555545355555555555555552111562327757775753");
    public static final char[] smallFontChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:!?/()'+-|=*#&%$ ".toCharArray();
    public static final char[] softKeyFontChars = "abcefiklmnorstuxy".toCharArray();
    public static final byte[] softKeyFontWidths = decodeDigits("77665262867464566");
    public BitmapFont titleFont;
    public BitmapFont headingFont;
    public BitmapFont bodyFont;
    public BitmapFont scoreFont;
    public BitmapFont smallFont;
    public long frameStartTime;
    public long frameTime;
    public long updateTime;
    /**
     * Tick counter for the current state. paint() raises it once per frame and wraps it at 500;
     * enterState, killPlayer and the goal contact reset it to 0. Every delay written as stateTicks
     * > n therefore counts drawn frames, not updates.
     */
    public int stateTicks = 0;
    /**
     * Top-left of the 176 x 208 view in world pixels. updateCamera steers it toward the player,
     * and the draw calls subtract it from world positions.
     */
    public int cameraX = 0;
    public int cameraY = 0;
    /**
     * Per-tick movement in pixels. applyPhysics derives them as signed square roots of accelX and
     * accelY, so velocity grows with the root of the accumulated push.
     */
    public short velX = 6;
    public short velY = 6;
    public int playerX = 0;
    public int playerY = 104;
    public int playerSprite = 21;
    public boolean standing = true;
    /**
     * Speed caps for applyPhysics: horizontal push is added only while velX is below the standing
     * or airborne cap. cameraMaxStep is copied into cameraStep before each camera update and
     * limits camera travel per frame.
     */
    public byte maxSpeedStanding = 3;
    public byte maxSpeedAirborne = 9;
    public byte cameraMaxStep = 18;
    /**
     * Charge level. applyPhysics raises it to at most 17, and handleKeyHold needs 17 in MODE_RUN
     * to start a jump, then sets it back to 0. updatePowerBar also raises it while it is below
     * animation 0's frame count.
     */
    public byte powerBar = 0;
    public boolean[] objectAlive;
    /**
     * Row of the type-18 object found by loadLevel; respawns and fresh stages place the player
     * here at x 0.
     */
    public int spawnY;
    /**
     * Which hint overlay drawPlayer shows: 2 plays animation 27, 3 plays animation 28, and -1 or
     * any other value shows none. updatePlayerState sets 2 when hintShown is true, and drawPlayer
     * sets -1 once the animation finishes.
     */
    public byte hintState;
    /**
     * Position of the type-22 object. Object kind 12 tests the player against it, and the gliding
     * modes steer toward goalY.
     */
    public int goalY;
    public int goalX;
    /**
     * Movement accumulators behind velX and velY. Contacts and terrain hits overwrite them with
     * +50 or -50 to knock the player away, and setMode presets them per mode.
     */
    public int accelX = 0;
    public int accelY = 0;
    /**
     * Spot where the player stood when a type-7 contact transformed them. drawPlayer draws image
     * 11 there while savedX is non-zero, and entering STATE_PLAY clears it.
     */
    public int savedX;
    public int savedY;
    /**
     * Ring of five dust puffs: -1 marks a free slot, and any other value is the frame being drawn.
     * updatePlayerState writes 0 into slot dustIndex and moves dustIndex on, so a sixth puff
     * reuses the first slot. drawPlayer advances each puff and frees it after animation 28's last
     * frame.
     */
    public int[] dustFrames = new int[]{-1, -1, -1, -1, -1};
    public int dustIndex = 0;
    /**
     * Collectibles gathered this stage, indexed like scoreValues. Entering an even stage fresh
     * clears them; respawning does not.
     */
    public byte[] collectedCounts = new byte[3];
    /**
     * Score popup: -1 for none, otherwise 1 to 3 for the collectible taken, drawn as image 54 +
     * popupType. popupTimer counts frames. The popup rises one pixel per frame and is removed once
     * popupTimer passes 10, after 11 frames.
     */
    public byte popupType;
    public int popupTimer;
    /**
     * Remaining lives. enterState takes one when play restarts after STATE_DIE, and the results
     * screen adds bonusMultiplier, capping at 9. The HUD draws one icon per life below 4, and one
     * icon with a count from 4 up.
     */
    public byte lives = 3;
    /**
     * stopped is set while a type-7 object's animation runs. It halts physics in MODE_DASH,
     * MODE_FLOAT and the default mode branch, and makes type-7 contacts do nothing.
     */
    public boolean stopped = false;
    /**
     * Allows one type-7 transformation; only the even-stage start and restart paths of enterState
     * clear it.
     */
    public boolean transformed = false;
    public short jitterTimer = 0;
    public short hurtTimer = 0;
    /**
     * Level height in pixels, mapOriginY times mapRows. It bounds camera travel downward and the
     * boxes hitsWall checks.
     */
    public short levelHeight;
    /**
     * Value of the collectibles shown so far on the results screen. enterState computes the full
     * stage value once to derive bonusMultiplier, then clears it so drawResults can rebuild it as
     * counts roll up.
     */
    public int stageScore;
    /**
     * Extra lives earned this stage: the stage's collectible value divided by 8000, rounded down.
     */
    public static int bonusMultiplier = 0;
    /**
     * Scratch boxes for checkObjectHits. After it runs they hold the last player box and object
     * box it tested.
     */
    int hitBoxX;
    int hitBoxY;
    int hitBoxW;
    int hitBoxH;
    int objHitX = 0;
    int objHitY = 0;
    int objHitW = 0;
    int objHitH = 0;
    /**
     * True while handleKeyHold runs. onKeyPressed ignores presses that arrive then, so keyCode and
     * keyHoldTicks are not swapped mid-step.
     */
    boolean updating;
    /**
     * Ticks spent in the current player mode. setMode clears it, and the modes that count it
     * subtract 1000 once it passes 1000.
     */
    public int stateTimer;
    /**
     * Counts shown on the results screen; drawResults raises them one step per frame toward
     * collectedCounts.
     */
    int[] scoreCounts;
    public int shownTotal = 0;
    public int cameraStep = 8;
    /**
     * Pixels the credit text has scrolled. creditLines holds the text wrapped to 140 px lines.
     */
    int creditsScroll = 0;
    String[] creditLines;
    /**
     * Parallel per-object arrays: index i in every array describes the same object, and loadLevel
     * sizes them all to the number of kind-9 tiles in the stage. objectTypes value -99 removes an
     * object: updateObjects skips it, the draw passes skip negative types, and checkObjectHits
     * stops testing it.
     */
    public short[] objectTypes;
    public int[] objectX;
    public int[] objectY;
    /**
     * 3 for animated objects driven by the type switch in updateObjects, 10 for tile ids past
     * SpriteAtlas.typeAnim, which act as triggers, and -99 once the goal object is used.
     */
    public byte[] objectKinds;
    /**
     * Chooses the draw pass: true objects are drawn by drawObjectsBehind before the front pass.
     */
    public boolean[] objectBehind;
    public short[] objectFrame;
    public short[] objectFrameTick;
    public boolean[] objectLoops;
    /**
     * objectDone means the object's non-looping animation reached its last frame or the object
     * starts frozen; advanceFrame leaves done objects alone. objectTriggered is a one-shot flag
     * whose meaning depends on the type, such as a falling hazard having landed.
     */
    public boolean[] objectDone;
    public boolean[] objectTriggered;

    /**
     * Builds the five bitmap fonts from the static width and character tables, and marks every
     * cooldown with -999.
     */
    public GameScreen(GameController controller, GameProgress progress) {
        this.controller = controller;
        this.progress = progress;
        this.titleFont = new BitmapFont((short) 6, titleFontWidths, (byte) 26, titleFontChars);
        this.headingFont = new BitmapFont((short) 5, headingFontWidths, (byte) 13, headingFontChars);
        this.bodyFont = new BitmapFont((short) 4, bodyFontWidths, (byte) 11, bodyFontChars);
        this.scoreFont = new BitmapFont((short) 7, scoreFontWidths, (byte) 13, scoreFontChars);
        this.smallFont = new BitmapFont((short) 3, smallFontWidths, (byte) 9, smallFontChars);
        this.titleFont.setColor(-1);
        this.headingFont.setColor(-1);
        this.bodyFont.setColor(-1);
        this.scoreFont.setColor(-1);
        for (int i = 0; i < cooldowns.length; ++i) {
            cooldowns[i] = -999;
        }
    }

    /**
     * Acts on the play state left by the menu. State 0 starts a new run with score 0 and three
     * lives, and state 3 loads saved progress with score 0; both go to STATE_INTRO. State 2 only
     * resets the play state to 0. progress.stage is left as it is for a new run.
     */
    public final void handleMenu() {
        switch (controller.getPlayState()) {
            case 0: {
                stopped = false;
                progress.score = 0;
                lives = 3;
                nextState = STATE_INTRO;
                break;
            }
            case 2: {
                controller.setPlayState((byte) 0);
                break;
            }
            case 3: {
                progress.score = 0;
                progress.load();
                nextState = STATE_INTRO;
                break;
            }
        }
        return;
    }

    /**
     * Applies a state change once. stateTicks restarts, and currentState is overwritten only at
     * the end, so the branches can still compare it with the state being left, as the STATE_DIE
     * test below does.
     */
    private void enterState(byte nextState) {
        stateTicks = 0;
        switch (nextState) {
            case STATE_PLAY: {
                // Entering play drops held input and one-shot flags and marks hint animation 27
                // finished so a new hint may start. It also clears the popup and the
                // transformed-from spot.
                controller.getInput().clear();
                resetKeys();
                hintShown = false;
                dustRequested = false;
                SpriteAtlas.animFinished[27] = true;
                stateTimer = 0;
                popupType = -1;
                popupTimer = 0;
                savedX = 0;
                savedY = 0;
                // Respawn: one life is spent and the stage's objects are reloaded from the map
                // already loaded. Odd stages restart the player at x 0 in MODE_REVERSE, even
                // stages in MODE_MOVE with the stage music. Stages 6 and 14 use track 4 and the
                // others 1 + stage / 8, so stage 4 plays track 1, stage 10 track 2 and stage 18
                // track 3.
                if (currentState == STATE_DIE) {
                    --lives;
                    loadLevel(progress.stage);
                    if (progress.stage % 2 == 1) {
                        playerX = 0;
                        playerY = spawnY;
                        cameraX = playerX;
                        cameraY = playerY;
                        setMode((byte) 6);
                    } else {
                        if (progress.stage == 6 || progress.stage == 14) {
                            SoundPlayer.play(4, false);
                        } else {
                            SoundPlayer.play(1 + progress.stage / 8, false);
                        }
                        transformed = false;
                        playerX = 0;
                        playerY = spawnY;
                        cameraX = playerX;
                        cameraY = playerY;
                        setMode((byte) 3);
                    }
                } else {
                    // Fresh stage: the previous stage's map is released before this one is loaded.
                    // An even stage starts in MODE_MOVE with collectible counts cleared; an odd
                    // stage starts in MODE_REVERSE.
                    System.gc();
                    if (progress.stage - 1 >= 0) {
                        SpriteAtlas.releaseMap(progress.stage - 1);
                    }
                    SpriteAtlas.loadMap(progress.stage, true);
                    loadLevel(progress.stage);
                    playerX = 0;
                    playerY = spawnY;
                    cameraX = 0;
                    if (progress.stage % 2 == 0) {
                        transformed = false;
                        setMode((byte) 3);
                        SpriteAtlas.resetAnimation(23);
                        for (int i = 0; i < 3; ++i) {
                            collectedCounts[i] = 0;
                        }
                        if (progress.stage != 6 && progress.stage != 14) {
                            SoundPlayer.play(1 + progress.stage / 8, false);
                        } else {
                            SoundPlayer.play(4, false);
                        }
                    } else {
                        if (progress.stage > 21) {
                            progress.stage = 0;
                        }
                        stateTimer = 0;
                        setMode((byte) 6);
                        SpriteAtlas.resetAnimation(35);
                    }
                }
                // Stages 6 and 14 start airborne in MODE_REVERSE, whichever branch ran above.
                if (progress.stage == 6 || progress.stage == 14) {
                    setMode((byte) 6);
                    standing = false;
                }
                break;
            }
            // Results setup. The stage value sets bonusMultiplier: 10 of each collectible gives
            // 1000 + 2500 + 5000 = 8500, and 8500 / 8000 = 1 extra life. stageScore is then zeroed
            // and scoreCounts start at 0 so drawResults can roll the rows up.
            case STATE_CALCULATE: {
                controller.getInput().clear();
                this.stageScore = 0;
                bonusMultiplier = 0;
                for (int i = 0; i < collectedCounts.length; ++i) {
                    this.stageScore += collectedCounts[i] * scoreValues[i];
                }
                bonusMultiplier = this.stageScore / 8000;
                this.stageScore = 0;
                scoreCounts = new int[]{0, 0, 0};
                break;
            }
            // Credits run over stage 4's scenery: its map and objects are loaded and the text is
            // wrapped to 140 px lines. The nine leading blank lines start the text below the top
            // of the view.
            case STATE_CREDITS: {
                controller.getInput().clear();
                creditsScroll = 0;
                progress.stage = 4;
                SpriteAtlas.loadMap(progress.stage, true);
                loadLevel(progress.stage);
                creditLines = bodyFont.wrap(("\n\n\n\n\n\n\n\n\n" + "The Spy accomplished the mission of destroying The Panel of Torpedo. The frenzy of tides in the sea no longer exist. What would be better than going to have sunshine shower at the nearby beach?\n\n\n\n\n\n\n" + "Publisher & Developer:\nBrightleaf Games\n\n" + "Game Development:\nAlex Hart, Blake Rowe, Casey Dunn, Drew Lane, Eden Moss, Finn Cole\n\n" + "Graphic Design:\nGale Ward, Hope Byrne, Ivy Stone, Jude Frost\n\n" + "Music:\nMax Brook\n\n" + "Script:\nNora Marsh\n\n\nThank you for playing.\nBrightleaf Games (c) 2007.").toCharArray(), 140);
                cameraX = 0;
                cameraY = 20;
                SoundPlayer.play(7, false);
                break;
            }
        }
        currentState = nextState;
    }

    /**
     * Makes animations 2, 3 and 4 play once; it runs whenever a level loads.
     */
    private void animLoopsReset() {
        SpriteAtlas.animLoops[2] = false;
        SpriteAtlas.animLoops[3] = false;
        SpriteAtlas.animLoops[4] = false;
    }

    /**
     * Leaves play for the menu with play state 1; releasing -7 in onKeyPressed does the same.
     */
    public final void exitToMenu() {
        SoundPlayer.stop();
        controller.setPlayState((byte) 1);
        controller.setState((byte) 6);
    }

    public final void onShow() {
    }

    /**
     * One loading step of the menu's loading bar: step n reads image n.
     */
    public final void loadStep(short step) {
        Graphics.loadImage(step);
    }

    /**
     * Called by the title's "Resume Game": the key held when the game was left is let go, and
     * play goes on from where it stopped.
     */
    public final void resume() {
        resetKeys();
    }

    /**
     * Either applies a pending transition and stops there, or runs one tick of the current state.
     * STATE_PLAY runs the world without reading keys during its 30-frame countdown, and the
     * default branch, used by STATE_ACTION and STATE_END_FADE, adds handleKeyHold. Objects move
     * first, then the player, and contacts are tested afterwards, so they see both new positions.
     */
    public final void update() {
        updateTime = System.currentTimeMillis();
        if (nextState != currentState) {
            enterState(nextState);
            return;
        }
        switch (currentState) {
            case STATE_PLAY: {
                if (stateTicks > 30) {
                    nextState = STATE_ACTION;
                }
                updateObjects();
                updatePlayerState();
                checkObjectHits();
                updatePowerBar();
                break;
            }
            case STATE_INTRO: {
                if (stateTicks > 10) {
                    nextState = STATE_PLAY;
                    break;
                }
                break;
            }
            case STATE_BONUS: {
                // The goal bonus lets the world run 20 more frames. Stages 6 and 14 move on by one
                // here, and the results screen then moves them on again.
                if (stateTicks > 20) {
                    if (progress.stage == 6 || progress.stage == 14) {
                        ++progress.stage;
                    }
                    nextState = STATE_CALCULATE;
                    break;
                }
                handleKeyHold();
                updateObjects();
                updatePlayerState();
                checkObjectHits();
                updatePowerBar();
                break;
            }
            case STATE_DIE: {
                // In stages 6 and 14 a death ends the stage instead of costing a life. Otherwise
                // lives is tested before enterState spends one: with lives 1, play restarts with 0
                // lives, and the next death reaches STATE_GAMEOVER.
                if (progress.stage == 6 || progress.stage == 14) {
                    ++progress.stage;
                    nextState = STATE_CALCULATE;
                    break;
                }
                if (lives > 0) {
                    nextState = STATE_PLAY;
                    break;
                }
                SoundPlayer.play(6, false);
                nextState = STATE_GAMEOVER;
                break;
            }
            // The results state only waits; onKeyReleased handles its keys, and onKeyPressed
            // ignores presses here.
            case STATE_CALCULATE: {
                break;
            }
            case STATE_GAMEOVER: {
                // After 40 frames of the banner, progress is saved and control passes to the
                // high-score or game-over screen.
                if (stateTicks > 40) {
                    progress.save();
                    finishStage();
                }
                break;
            }
            case STATE_CREDITS: {
                // Credits: the camera slides right one pixel per update while the text scrolls one
                // pixel per update until it has covered (lines + 9) * 16 px. Then progress
                // restarts at stage 0 and is saved.
                ++cameraX;
                updateObjects();
                if (creditsScroll < (creditLines.length + 9) * 16) {
                    ++creditsScroll;
                    break;
                }
                if (stateTicks > 5) {
                    progress.stage = 0;
                    progress.save();
                    ++stateTicks;
                    finishStage();
                }
                break;
            }
            default: {
                handleKeyHold();
                updateObjects();
                updatePlayerState();
                checkObjectHits();
                updatePowerBar();
            }
        }
        // Both timers count down once per update. hurtTimer drives the playfield shake in paint;
        // jitterTimer drives the 4 px jitter of tiles and objects.
        if (jitterTimer > 0) {
            --jitterTimer;
        }
        if (hurtTimer > 0) {
            --hurtTimer;
        }
        return;
    }

    private void updatePowerBar() {
        // Grows the charge bar by showing frame animFrameStart[0] + powerBar, where maxWidth is
        // animation 0's frame count. It grows on remainders 0, 1 and 2 of stateTicks % 10, three
        // frames in ten, and once full animation 1 plays instead. applyPhysics writes the same
        // frame index by its own rule.
        int maxWidth = SpriteAtlas.animFrameStart[1] - SpriteAtlas.animFrameStart[0];
        if (powerBar < maxWidth) {
            SpriteAtlas.frameIndex[0] = SpriteAtlas.animFrameStart[0] + powerBar;
            if (((stateTicks % 10) / 3) == 0) {
                ++powerBar;
            }
        } else {
            SpriteAtlas.advanceFrame(1, false);
        }
    }

    /**
     * Converts a stage number to a level index. Stages come in pairs, and the bonus stages 6 and
     * 14 are left out of the count: stage 4 gives 2, stage 8 gives 3 and stage 16 gives 6. paint
     * uses the same formula for its stage title.
     */
    private static byte stageToLevel(int stage) {
        if (stage < 6) {
            return (byte) (stage / 2);
        }
        if (stage < 14) {
            return (byte) (stage / 2 - 1);
        }
        return (byte) (stage / 2 - 2);
    }

    /**
     * Moves each live object one tick. Animated objects (kind 3) act only when their column is
     * within the widened view, since the height tested spans the whole map. Trigger objects (kind
     * 10) act only while their point is on screen. After its type's behaviour, each kind-3 object
     * that acted advances its animation.
     */
    private void updateObjects() {
        for (int i = 0; i < objectTypes.length; ++i) {
            if (objectTypes[i] == -99) continue;
            switch (objectKinds[i]) {
                case 3: {
                    if (!isRectNear(objectX[i], 0, SpriteAtlas.animWidth[SpriteAtlas.typeAnim[objectTypes[i]]], SpriteAtlas.mapRows[progress.stage] * 8)) break;
                    switch (objectTypes[i]) {
                        case 0: {
                            pushObjectLeft(i);
                            break;
                        }
                        case 1: {
                            // Falling hazards, types 1 and 2. Within 110 px ahead of the player
                            // they drop 5 px a tick until they hit a wall below y 58, then hold
                            // their landing frame, 6 or 12. Between 110 and 130 px they shake 3 px
                            // on alternate ticks.
                            if (objectX[i] - playerX < 110) {
                                if (objectTriggered[i]) break;
                                if (objectFrame[i] >= 6) {
                                    objectFrame[i] = -1;
                                }
                                objectY[i] += 5;
                                if (!hitsWall(i) || objectY[i] <= 58) break;
                                objectTriggered[i] = true;
                                objectFrame[i] = 6;
                                break;
                            }
                            if (objectX[i] - playerX < 130) {
                                objectX[i] += ((stateTicks % 2 == 0) ? 3 : - 3);
                            }
                            objectFrame[i] = -1;
                            break;
                        }
                        case 2: {
                            if (objectX[i] - playerX < 110) {
                                if (objectTriggered[i]) break;
                                if (objectFrame[i] >= 12) {
                                    objectFrame[i] = -1;
                                }
                                objectY[i] += 5;
                                if (!hitsWall(i) || objectY[i] <= 58) break;
                                objectTriggered[i] = true;
                                objectFrame[i] = 12;
                                break;
                            }
                            if (objectX[i] - playerX < 130) {
                                objectX[i] += ((stateTicks % 2 == 0) ? 3 : - 3);
                            }
                            objectFrame[i] = -1;
                            break;
                        }
                        case 6: {
                            // Drifts left one pixel every other tick while bobbing: one pixel down
                            // at phase 0 and back up at phase 6 of a 12-tick cycle.
                            if (stateTicks % 2 == 0) {
                                --objectX[i];
                            }
                            if (stateTicks % 12 == 0) {
                                ++objectY[i];
                                break;
                            }
                            if (stateTicks % 12 != 6) break;
                            --objectY[i];
                            break;
                        }
                        case 7: {
                            // Holds the world (stopped) while this object's animation plays and
                            // releases it once the animation is done.
                            if (!objectDone[i]) {
                                stopped = true;
                                break;
                            }
                            stopped = false;
                            break;
                        }
                        case 8: {
                            // Drifts 3 px right, or left for type 9, on ticks where
                            // GameController.random(20) is below 15.
                            if (GameController.random(20) < 15) {
                                objectX[i] += 3;
                                break;
                            }
                            break;
                        }
                        case 9: {
                            if (GameController.random(20) < 15) {
                                objectX[i] -= 3;
                                break;
                            }
                            break;
                        }
                        case 10: {
                            // From stage 2 on, bobs on a 12-tick cycle. Phases 0-3 and 10-11 move
                            // up and 4-9 move down, six each, so it returns to its start height.
                            // Stages 18 to 21 move 2 px per phase instead of 1.
                            if (progress.stage <= 1) break;
                            int phase = stateTicks % 12;
                            if (phase <= 3 || phase >= 10) {
                                if (progress.stage != 18 && progress.stage != 19 && progress.stage != 20 && progress.stage != 21) {
                                    -- objectY[i];
                                    break;
                                }
                                objectY[i] -= 2;
                                break;
                            }
                            if (progress.stage != 18 && progress.stage != 19 && progress.stage != 20 && progress.stage != 21) {
                                ++objectY[i];
                                break;
                            }
                            objectY[i] += 2;
                            break;
                        }
                        case 11: {
                            // Once the player comes within 120 px it is triggered for good. From
                            // the next tick it moves left 1 px a tick and drops 4 px on ticks
                            // where random(10) is above 0.
                            if (!objectTriggered[i] && objectX[i] - playerX < 120) {
                                objectTriggered[i] = true;
                                break;
                            }
                            if (!objectTriggered[i]) break;
                            -- objectX[i];
                            if (GameController.random(10) <= 0) break;
                            objectY[i] += 4;
                            break;
                        }
                        case 12: {
                            // The goal check. On odd stages, the player enters MODE_GOAL with a
                            // shake when the player's right edge (playerX plus sprite 40's width)
                            // reaches goalX - 8 and the player lies between goalY - 32 and goalY +
                            // 48. Kind -99 keeps this object from being processed again.
                            if (objectDone[i] || playerX + SpriteAtlas.spriteWidths[40] < goalX - 8 || playerY < goalY - 32 || playerY + SpriteAtlas.spriteHeights[40] > goalY + 48 || progress.stage % 2 != 1) break;
                            playerMode = MODE_GOAL;
                            hurtTimer = 10;
                            stateTicks = 0;
                            objectKinds[i] = -99;
                            SpriteAtlas.resetAnimation(2);
                            objectDone[i] = true;
                            SoundPlayer.play(8, false);
                            SoundPlayer.vibrate();
                            break;
                        }
                        case 14: 
                        case 15: {
                            // Types 14 and 15: an idle one starts a single play of its animation
                            // when random(30) returns 0. When that play is done it returns to
                            // frame 0, stops looping and waits for the next roll.
                            if (!objectTriggered[i] && GameController.random(30) == 0) {
                                objectDone[i] = false;
                                objectTriggered[i] = true;
                                break;
                            }
                            if (objectTriggered[i]) {
                                if (!objectDone[i]) break;
                                objectFrame[i] = 0;
                                objectTriggered[i] = false;
                                objectLoops[i] = false;
                                break;
                            }
                            objectFrame[i] = 0;
                            break;
                        }
                        case 16: {
                            // Within 120 px its done flag is cleared, so its animation starts
                            // playing.
                            if (objectX[i] - playerX < 120) {
                                objectDone[i] = false;
                                break;
                            }
                            break;
                        }
                        case 17: {
                            // Once triggered within 120 px it falls 6 px a tick. On its
                            // animation's last frame, while not done, it shifts sideways by
                            // random(3) - 1 px. Below y 104, touching a wall clears its done flag
                            // instead of falling further.
                            if (!objectTriggered[i] && objectX[i] - playerX < 120) {
                                objectTriggered[i] = true;
                                break;
                            }
                            if (!objectTriggered[i]) break;
                            if (!objectDone[i] && objectFrame[i] == SpriteAtlas.animFrameStart[SpriteAtlas.typeAnim[objectTypes[i]] + 1] - SpriteAtlas.animFrameStart[SpriteAtlas.typeAnim[objectTypes[i]]] - 1) {
                                objectX[i] += GameController.random(3) - 1;
                            }
                            if (objectY[i] > 104 && hitsWall(i)) {
                                objectDone[i] = false;
                                break;
                            }
                            objectY[i] += 6;
                            break;
                        }
                    }
                    switch (SpriteAtlas.typeAnim[objectTypes[i]]) {
                        case 2: 
                        case 13: {
                            this.advanceFrame(i);
                            continue;
                        }
                    }
                    this.advanceFrame(i);
                    continue;
                }
                case 10: {
                    // Trigger objects. Type 19 fires once when the player passes it, switching
                    // even stages to MODE_FLOAT. Type 20 keeps forcing MODE_FLOAT in stages 6 and
                    // 14 while the player is past it. Type 23 starts a 10-tick jitter and
                    // vibration once, when the player is within 120 px.
                    if (!isPointOnScreen(objectX[i], objectY[i])) break;
                    switch (objectTypes[i]) {
                        case 19: {
                            if (objectDone[i] || playerX < objectX[i]) break;
                            if (progress.stage % 2 == 0) {
                                playerMode = MODE_FLOAT;
                            }
                            stateTimer = 0;
                            objectDone[i] = true;
                            break;
                        }
                        case 20: {
                            if (progress.stage != 6 && progress.stage != 14 || playerX <= objectX[i]) break;
                            playerMode = MODE_FLOAT;
                            break;
                        }
                        case 23: {
                            if (!objectTriggered[i] && objectX[i] - playerX < 120) {
                                objectTriggered[i] = true;
                                jitterTimer = 10;
                                SoundPlayer.vibrate();
                            }
                            break;
                        }
                    }
                }
            }
        }
        return;
    }

    /**
     * Tests every box of each object's current frame against every box of the player's current
     * frame. One object can therefore reach onPlayerCollide several times in a tick, until it is
     * removed (type -99). Objects that are not kind 3 use animation 0's boxes.
     */
    private void checkObjectHits() {
        for (int i = 0; i < objectTypes.length; ++i) {
            byte anim = 0;
            // Only animated objects with a type inside the table use their own animation's boxes;
            // objectFrame indexes frames within that animation.
            if (objectKinds[i] == 3 && objectTypes[i] < SpriteAtlas.typeAnim.length && objectTypes[i] >= 0) {
                anim = SpriteAtlas.typeAnim[objectTypes[i]];
            }
            short firstFrame = SpriteAtlas.animFrameStart[anim];
            short fStart = SpriteAtlas.frameBoxStart[firstFrame + objectFrame[i]];
            short fEnd = SpriteAtlas.frameBoxStart[firstFrame + objectFrame[i] + 1];
            for (int j = fStart; j < fEnd && objectTypes[i] != -99; ++j) {
                objHitX = SpriteAtlas.boxLeft[j] + objectX[i] - SpriteAtlas.animOriginX[anim] + SpriteAtlas.typeOffsetX[objectTypes[i]];
                objHitY = SpriteAtlas.boxTop[j] + objectY[i] - SpriteAtlas.animOriginY[anim] + SpriteAtlas.typeOffsetY[objectTypes[i]];
                objHitW = SpriteAtlas.boxRight[j];
                objHitH = SpriteAtlas.boxBottom[j];
                short playerFirstFrame = SpriteAtlas.animFrameStart[playerSprite];
                short playerBoxStart = SpriteAtlas.frameBoxStart[playerFirstFrame + SpriteAtlas.frameIndex[playerSprite]];
                short playerBoxEnd = SpriteAtlas.frameBoxStart[playerFirstFrame + SpriteAtlas.frameIndex[playerSprite] + 1];
                for (int k = playerBoxStart; k < playerBoxEnd; ++k) {
                    hitBoxX = SpriteAtlas.boxLeft[k] + playerX - SpriteAtlas.animOriginX[playerSprite];
                    hitBoxY = SpriteAtlas.boxTop[k] + playerY - SpriteAtlas.animOriginY[playerSprite];
                    hitBoxW = SpriteAtlas.boxRight[k];
                    hitBoxH = SpriteAtlas.boxBottom[k];
                    // Type 7 counts as hit once the player's x plus the box width reaches the
                    // object's left edge, with no vertical test.
                    if (objectTypes[i] == 7) {
                        if (playerX + hitBoxW >= objHitX) {
                            onPlayerCollide(i);
                        }
                    } else if (GameScreen.rectsOverlap(hitBoxX, hitBoxY, hitBoxW, hitBoxH, objHitX, objHitY, objHitW, objHitH)) {
                        onPlayerCollide(i);
                    }
                }
            }
        }
    }

    /**
     * Tests the player's current frame boxes against the stage's 8 px collision cells, indexed
     * column + row * mapColumns. Each box is sampled at six points: the four corners, and two
     * points on its middle row at one third and two thirds of the width. The cells read are those
     * of the stage itself; the part loop only requires a part of kind 2 to exist. Returns true at
     * the first solid point.
     */
    private boolean collidesWithTerrain(int stage) {
        if (!collisionEnabled) {
            return false;
        }
        short width = SpriteAtlas.mapColumns[stage];
        short firstPart = SpriteAtlas.mapFirstPart[stage];
        byte partCount = SpriteAtlas.mapPartCount[stage];
        int sprite;
        // MODE_MOVE and MODE_HURT test against sprites 21 and 34, whatever playerSprite holds.
        if (this.playerMode == MODE_MOVE) {
            sprite = 21;
        } else if (this.playerMode == MODE_HURT) {
            sprite = 34;
        } else {
            sprite = this.playerSprite;
        }
        short firstFrame = SpriteAtlas.animFrameStart[sprite];
        short fStart = SpriteAtlas.frameBoxStart[firstFrame + SpriteAtlas.frameIndex[sprite]];
        short fEnd = SpriteAtlas.frameBoxStart[firstFrame + SpriteAtlas.frameIndex[sprite] + 1];
        for (int i = fStart; i < fEnd; ++i) {
            int hbX = SpriteAtlas.boxLeft[i] + playerX - SpriteAtlas.animOriginX[sprite];
            int hbY = SpriteAtlas.boxTop[i] + playerY - SpriteAtlas.animOriginY[sprite];
            short hbW = SpriteAtlas.boxRight[i];
            short hbH = SpriteAtlas.boxBottom[i];
            byte map = progress.stage;
            for (int j = partCount - 1; j >= 0; --j) {
                int tileIdx;
                // Because the conditions short-circuit, tileIdx keeps the index of the first
                // sampled point that was solid.
                if (SpriteAtlas.mapPartKind[j + firstPart] != 2 || SpriteAtlas.collisionCells[map][(tileIdx = hbX / 8 + hbY / 8 * width)] != 1 && (SpriteAtlas.collisionCells[map][(tileIdx = hbX / 8 + (hbY + hbH) / 8 * width)] != 1) && (SpriteAtlas.collisionCells[map][(tileIdx = (hbX + hbW) / 8 + hbY / 8 * width)] != 1) && (SpriteAtlas.collisionCells[map][(tileIdx = (hbX + hbW) / 8 + (hbY + hbH) / 8 * width)] != 1) && (SpriteAtlas.collisionCells[map][(tileIdx = (hbX + hbW / 3) / 8 + (hbY + hbH / 2) / 8 * width)] != 1) && (SpriteAtlas.collisionCells[map][(tileIdx = (hbX + hbW * 2 / 3) / 8 + (hbY + hbH / 2) / 8 * width)] != 1)) {
                    continue;
                }
                // Modes that only bounce compare the player's centre (+28, +12 standing; +18, +4
                // airborne) with the cell centre to choose the push. For tileIdx 245 with width
                // 100, the cell is column 45, row 2, with centre (364, 20). Any other mode dies on
                // contact.
                if (this.playerMode == MODE_DEAD || this.playerMode == MODE_MOVE || this.playerMode == MODE_HURT) {
                    int newX = standing ? playerX + 28 : playerX + 18;
                    if (newX > tileIdx % width * 8 + 4) {
                        this.accelX = 50;
                    } else {
                        this.accelX = -50;
                    }
                    int newY = standing ? playerY + 12 : playerY + 4;
                    if (newY > tileIdx / width * 8 + 4) {
                        this.accelY = 50;
                    } else {
                        this.accelY = -50;
                    }
                } else {
                    killPlayer();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same cell test for object i, with four corners per box, using the frame index SpriteAtlas
     * holds for the type's animation. Boxes that reach levelHeight are skipped, so an object at
     * the bottom edge reports no wall.
     */
    private boolean hitsWall(int i) {
        short width = SpriteAtlas.mapColumns[progress.stage];
        short firstPart = SpriteAtlas.mapFirstPart[progress.stage];
        byte partCount = SpriteAtlas.mapPartCount[progress.stage];
        byte anim = SpriteAtlas.typeAnim[objectTypes[i]];
        short firstFrame = SpriteAtlas.animFrameStart[anim];
        short fStart = SpriteAtlas.frameBoxStart[firstFrame + SpriteAtlas.frameIndex[anim]];
        short fEnd = SpriteAtlas.frameBoxStart[firstFrame + SpriteAtlas.frameIndex[anim] + 1];
        for (int j = fStart; j < fEnd; ++j) {
            int hbX = SpriteAtlas.boxLeft[j] + objectX[i] + SpriteAtlas.typeOffsetX[objectTypes[i]] - SpriteAtlas.animOriginX[anim];
            int hbY = SpriteAtlas.boxTop[j] + objectY[i] + SpriteAtlas.typeOffsetY[objectTypes[i]] - SpriteAtlas.animOriginY[anim];
            short hbW = SpriteAtlas.boxRight[j];
            short hbH = SpriteAtlas.boxBottom[j];
            if (hbY + hbH >= levelHeight) continue;
            int map = progress.stage;
            for (int k = partCount - 1; k >= 0; --k) {
                if (SpriteAtlas.mapPartKind[k + firstPart] != 2 || SpriteAtlas.collisionCells[map][hbX / 8 + hbY / 8 * width] != 1 && (SpriteAtlas.collisionCells[map][hbX / 8 + (hbY + hbH) / 8 * width] != 1) && (SpriteAtlas.collisionCells[map][(hbX + hbW) / 8 + hbY / 8 * width] != 1) && (SpriteAtlas.collisionCells[map][(hbX + hbW) / 8 + (hbY + hbH) / 8 * width] != 1)) continue;
                return true;
            }
        }
        return false;
    }

    private void addScore(int score) {
        progress.score += score;
    }

    /**
     * Applies one contact between the player and object obj, by object type. Knock types 0 and 6
     * push the player away from the object's centre by setting the accelerations to ±50.
     * Collectibles 3 to 5 score, count and vanish. Hazards kill unless the player is already dead
     * or hurt.
     */
    private void onPlayerCollide(int obj) {
        if (!collisionEnabled) {
            return;
        }
        // while moving in or recovering only collectibles count
        if (this.playerMode == MODE_MOVE || this.playerMode == MODE_HURT) {
            switch (objectTypes[obj]) {
                case 3: break;
                case 4: break;
                case 5: break;
                default: {
                    return;
                }
            }
        }

        switch(objectTypes[obj]) {
            case 0: {
                // Type 0's centre is taken at (+26, +19) from its position, the player's at (+28,
                // +12).
                if (playerX + 28 > objectX[obj] + 26) {
                    accelX = 50;
                }
                else {
                    accelX = -50;
                }
                if (playerY + 12 > objectY[obj] + 19) {
                    accelY = 50;
                    return;
                }
                accelY = -50;
                return;
            }
            case 1:
            case 2:
                {
                    // A standing player is killed. The first touch also turns the hazard into type
                    // 2 shown from frame 15, and objectTriggered keeps that from repeating.
                    if (playerMode != MODE_DEAD && standing) {
                        killPlayer();
                    }
                    if (!objectTriggered[obj]) {
                        objectTypes[obj] = 2;
                        objectFrame[obj] = 15;
                        objectTriggered[obj] = true;
                    }
                    break;
                }
            case 3: {
                // Removing the collectible with type -99 also ends checkObjectHits' box loop for
                // it, so a pickup scores once.
                collectedCounts[0]++;
                addScore(scoreValues[0]);
                objectTypes[obj] = -99;
                popupType = 1;
                popupTimer = 0;
                return;
            }
            case 4: {
                collectedCounts[1]++;
                addScore(scoreValues[1]);
                objectTypes[obj] = -99;
                popupType = 2;
                popupTimer = 0;
                return;
            }
            case 5: {
                collectedCounts[2]++;
                addScore(scoreValues[2]);
                objectTypes[obj] = -99;
                popupType = 3;
                popupTimer = 0;
                return;
            }
            case 6: {
                // Type 6's centre is taken at (+8, +14).
                if (playerX + 28 > objectX[obj] + 8) {
                    accelX = 50;
                }
                else {
                    accelX = -50;
                }
                if (playerY + 12 > objectY[obj] + 14) {
                    accelY = 50;
                    return;
                }
                accelY = -50;
                return;
            }
            case 7: {
                // Type 7 acts in two steps. The first touch, while the world is not stopped, stops
                // it and replays the object's animation. After that animation ends and
                // updateObjects clears stopped, the next touch transforms the player once:
                // MODE_ITEM begins, and a standing player leaves the ground, loses velX and stores
                // savedX and savedY for the left-behind image.
                if (playerMode == MODE_DEAD) {
                    break;
                }
                if (stopped || objectTriggered[obj]) {
                    if (stopped || transformed) {
                        break;
                    }
                    SoundPlayer.play(9, false);
                    transformed = true;
                    accelX = 0;
                    if (standing) {
                        velX = 0;
                        savedX = playerX;
                        savedY = playerY;
                        standing = false;
                        playerSprite = 46;
                    } else {
                        playerSprite = 34;
                    }
                    playerMode = MODE_ITEM;
                    return;
                }
                stopped = true;
                objectFrame[obj] = 0;
                objectDone[obj] = false;
                objectTriggered[obj] = true;
                return;
            }
            case 10: {
                // Type 10 is harmless while the player is dead, hurt or floating; otherwise it is
                // removed and kills.
                if (this.playerMode == MODE_DEAD || this.playerMode == MODE_HURT || this.playerMode == MODE_FLOAT) {
                    break;
                }
                objectTypes[obj] = -99;
                killPlayer();
                return;
            }
            case 15:
            case 17: 
            case 11: {
                if (this.playerMode != MODE_DEAD && this.playerMode != MODE_HURT) {
                    killPlayer();
                    return;
                }
                break;
            }
        }
        return;
    }

    /**
     * Treats the third and fourth values as width and height, and counts touching edges as
     * overlap: (0, 0, 10, 10) and (10, 0, 5, 5) overlap.
     */
    private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax <= bx + bw && ax + aw >= bx && ay <= by + bh && ay + ah >= by) {
            return true;
        }
        return false;
    }

    /**
     * Applies the key stored by onKeyPressed for one update, with keyHoldTicks counting how long
     * it has been held. Dead players ignore keys.
     */
    private void handleKeyHold() {
        if (this.playerMode == MODE_DEAD) {
            return;
        }
        this.updating = true;
        switch (this.keyCode) {
            case GKEY_UP: {
                ++this.keyHoldTicks;
                if (this.playerMode == MODE_MOVE) break;
                // Holding up for more than 6 ticks starts hint animation 27 once per hold, if the
                // previous hint has finished.
                if (this.keyHoldTicks > 6 && !this.hintShown && SpriteAtlas.animFinished[27]) {
                    this.hintShown = true;
                    SpriteAtlas.resetAnimation(27);
                }
                // Up lifts while velY is at least -4: -15 per tick standing and -20 airborne. In
                // MODE_HURT accelY is first set to -30, giving -50 in total. velY is then clamped
                // to -4.
                if (this.velY >= -4) {
                    if (this.standing) {
                        this.accelY += -15;
                    } else {
                        if (this.playerMode == MODE_HURT) {
                            this.accelY = -30;
                        }
                        this.accelY += -20;
                    }
                }
                if (this.velY < -4) {
                    this.velY = -4;
                }
                break;
            }
            case GKEY_LEFT: {
                if (!GameScreen.dpadHeld) break;
                this.playerX -= this.velX;
                ++this.keyHoldTicks;
                break;
            }
            case GKEY_RIGHT: {
                if (!GameScreen.dpadHeld) break;
                this.playerX += this.velX;
                ++this.keyHoldTicks;
                break;
            }
            case GKEY_DOWN: {
                if (!GameScreen.dpadHeld) break;
                ++this.keyHoldTicks;
                // Down adds 2 to velY per tick, up to 4.
                this.velY += 2;
                if (this.velY <= 4) break;
                this.velY = 4;
                break;
            }
            case GKEY_ACTION: {
                ++this.keyHoldTicks;
                switch (this.playerMode) {
                    // A full charge in MODE_RUN starts a jump. playerMode is set before setMode(5)
                    // because preset 5 changes only the sprite and the vertical push, not the
                    // mode.
                    case MODE_RUN: {
                        if (this.powerBar < 17) break;
                        this.playerMode = MODE_JUMP;
                        this.setMode((byte) 5);
                        this.powerBar = 0;
                        break;
                    }
                }
                this.updating = false;
                return;
            }
        }
        this.updating = false;
    }

    /**
     * -999 means no key. Clearing hintShown lets the next up hold show a hint again.
     */
    private void resetKeys() {
        this.keyCode = -999;
        this.keyHoldTicks = 0;
        this.hintShown = false;
    }

    boolean hintShown;
    boolean dustRequested;
    int keyCode;
    int keyHoldTicks;

    /**
     * Steps object obj's animation by one tick. Each frame lasts SpriteAtlas.frameDuration ticks,
     * and leftover ticks carry over. Looping objects wrap to frame 0; others stop on the last
     * frame and set objectDone, which makes later calls return at once. With 4 frames of 3 ticks,
     * a non-looping object reaches frame 3 after 9 ticks and is done 3 ticks later.
     */
    private void advanceFrame(int obj) {
        if (objectDone[obj]) {
            return;
        }
        int frame = objectFrame[obj];
        int ticks = objectFrameTick[obj];
        short start = SpriteAtlas.animFrameStart[SpriteAtlas.typeAnim[objectTypes[obj]]];
        int numFrames = SpriteAtlas.animFrameStart[SpriteAtlas.typeAnim[objectTypes[obj]] + 1] - start;
        byte duration = SpriteAtlas.frameDuration[start + frame];
        ++ticks;
        if (ticks >= duration) {
            ticks -= duration;
            if (objectLoops[obj]) {
                frame = (frame + 1) % numFrames;
            } else if (frame >= numFrames - 1) {
                objectDone[obj] = true;
            } else {
                ++frame;
            }
        }
        objectFrame[obj] = (short) frame;
        objectFrameTick[obj] = (short) ticks;
    }

    private void drawObjectSprite(Graphics g, int obj, int x, int y, int flip) {
        drawSpriteParts(g, SpriteAtlas.typeAnim[objectTypes[obj]], objectFrame[obj], x, y, flip);
    }

    /**
     * Draws each part listed for the frame, placed by its offset minus the animation origin. Flip
     * 1 mirrors horizontally and 2 vertically: both origin and offsets are reflected within the
     * animation's size, and the flip is XOR-ed into each part's own flags. With width 40 and
     * origin 10, a horizontal flip moves the origin to 29, and a part of width 8 at offset 5 moves
     * to 27.
     */
    private static void drawSpriteParts(Graphics g, int id, int frame, int x, int y, int flip) {
        short w = SpriteAtlas.animWidth[id];
        short h = SpriteAtlas.animHeight[id];
        int srcX = 0;
        int srcY = 0;
        int originX = SpriteAtlas.animOriginX[id];
        int originY = SpriteAtlas.animOriginY[id];
        if (flip == 1) {
            originX = w - originX - 1;
        } else if (flip == 2) {
            originY = h - originY - 1;
        }
        short frameBase = SpriteAtlas.animFrameStart[id];
        short fEnd = SpriteAtlas.frameDrawStart[frameBase + frame + 1];
        for (int i = SpriteAtlas.frameDrawStart[frameBase + frame]; i < fEnd; ++i) {
            short pIdx = SpriteAtlas.drawSprite[i];
            short partW = SpriteAtlas.spriteWidths[pIdx];
            short partH = SpriteAtlas.spriteHeights[pIdx];
            if (flip == 0) {
                srcX = SpriteAtlas.drawOffsetX[i];
                srcY = SpriteAtlas.drawOffsetY[i];
            } else if (flip == 1) {
                srcX = w - SpriteAtlas.drawOffsetX[i] - partW;
                srcY = SpriteAtlas.drawOffsetY[i];
            } else if (flip == 2) {
                srcX = SpriteAtlas.drawOffsetX[i];
                srcY = h - SpriteAtlas.drawOffsetY[i] - partH;
            }
            g.drawRegion(pIdx, srcX - originX + x, srcY - originY + y, partW, partH, 0, 0, SpriteAtlas.drawFlags[i] ^ flip);
            g.resetClip();
        }
    }

    /**
     * Starts a death: sound, vibration, MODE_DEAD with a 10-tick shake, and stateTicks at 0 so
     * death animations 3 and 4 are timed from here.
     */
    private void killPlayer() {
        SoundPlayer.play(8, false);
        SoundPlayer.vibrate();
        playerMode = MODE_DEAD;
        hurtTimer = 10;
        stateTicks = 0;
        SpriteAtlas.resetAnimation(3);
        SpriteAtlas.resetAnimation(4);
    }

    /**
     * Runs the player's mode for one tick, then handles the hint and dust requests collected from
     * key handling. A hint request takes precedence and leaves any dust request pending.
     */
    private void updatePlayerState() {
        if (paused) {
            return;
        }
        switch (playerMode) {
            // Walk-in: the player slides right 2 px per tick until stateTimer passes 30, then
            // setMode(0) switches to standing MODE_RUN. In STATE_PLAY that takes 31 ticks and 62
            // px; in other states physics takes over after 10 ticks.
            case MODE_MOVE: {
                ++stateTimer;
                if (stateTimer > 1000) {
                    stateTimer -= 1000;
                }
                if (stateTimer > 30) {
                    stateTimer = 0;
                    setMode((byte) 0);
                }
                if ((currentState != STATE_PLAY && stateTimer > 10) || stateTimer > 40) {
                    applyPhysics();
                } else {
                    playerX += 2;
                }
                SpriteAtlas.advanceFrame(playerSprite, false);
                break;
            }
            // Hurt hop: physics starts after 10 ticks, and after 30 the player switches to
            // airborne MODE_DASH.
            case MODE_HURT: {
                ++stateTimer;
                if (stateTimer > 1000) {
                    stateTimer -= 1000;
                }
                if (stateTimer > 30) {
                    setMode((byte) 1);
                }
                if (stateTimer > 10) {
                    applyPhysics();
                }
                SpriteAtlas.advanceFrame(playerSprite, false);
                break;
            }
            case MODE_DEAD: {
                // A standing death plays animations 3 and 35. Some frames after they end,
                // setMode(4) turns it into a hurt hop rather than ending the life. An airborne
                // death plays animation 4 and then requests STATE_DIE.
                if (currentState == STATE_GAMEOVER) break;
                if (standing) {
                    SpriteAtlas.advanceFrame(3, false);
                    SpriteAtlas.advanceFrame(35, false);
                    if (SpriteAtlas.animFinished[3] && stateTicks > SpriteAtlas.frameDuration[3] + 10) {
                        setMode((byte) 4);
                    }
                    break;
                }
                SpriteAtlas.advanceFrame(4, false);
                if (SpriteAtlas.animFinished[4] && stateTicks > SpriteAtlas.frameDuration[4] + 10) {
                    nextState = STATE_DIE;
                    break;
                }
                break;
            }
            case MODE_JUMP: {
                updatePowerBar();
                // Jump: for the first 8 ticks the horizontal push drains by 100 a tick, but never
                // below 0. After 7 ticks the player goes to MODE_RUN if standing, or to MODE_DASH
                // if not.
                if (stateTimer < 8) {
                    if (accelX >= 100) {
                        accelX -= 100;
                    } else {
                        accelX = 0;
                    }
                }
                applyPhysics();
                ++stateTimer;
                if (stateTimer > 1000) {
                    stateTimer -= 1000;
                }
                if (stateTimer > 7) {
                    if (standing) {
                        setMode((byte) 0);
                        playerMode = MODE_RUN;
                    } else {
                        setMode((byte) 1);
                        playerMode = MODE_DASH;
                    }
                }
                SpriteAtlas.advanceFrame(playerSprite, false);
                break;
            }
            case MODE_DASH: {
                // Airborne dash: animation 34 loops, and physics waits while the world is stopped.
                SpriteAtlas.advanceFrame(34, true);
                if (stopped) {
                    break;
                }
                applyPhysics();
                break;
            }
            case MODE_GOAL: {
                // Goal: once animation 2 has ended and more than 20 frames have passed, the bonus
                // state starts.
                SpriteAtlas.advanceFrame(2, false);
                if (stateTicks <= 20 || !SpriteAtlas.animFinished[2]) break;
                nextState = STATE_BONUS;
                SoundPlayer.play(5, false);
                break;
            }
            case MODE_FAILED: {
                // Glides toward goalY at most 4 px a tick while moving right by maxSpeedAirborne.
                int dY = playerY - goalY;
                if (dY < 0) {
                    playerY += dY < -4 ? 4 : -dY;
                } else {
                    playerY += dY > 4 ? -4 : -dY;
                }
                playerX += maxSpeedAirborne;
                SpriteAtlas.advanceFrame(playerSprite, false);
                break;
            }
            case MODE_FLOAT: {
                SpriteAtlas.advanceFrame(playerSprite, false);
                // While stopped the method returns here, skipping the hint and dust handling at
                // its end.
                if (stopped) {
                    return;
                }
                // Float to the finish. The player moves toward goalY by up to 6 px down or 4 px up
                // per tick while speeding right by 49 + 2 * stateTimer px: 51, then 53, then 55.
                // Past the map's right edge the stage ends, in the bonus state for stages 6 and 14
                // and through the closing curtain otherwise.
                int dY = playerY - goalY;
                if (dY < 0) {
                    playerY += dY < -6 ? 6 : -dY;
                } else if (dY > 0) {
                    playerY += dY > 4 ? -4 : -dY;
                }
                ++stateTimer;
                playerX += 40 + maxSpeedAirborne + stateTimer * 2;
                if (playerX > SpriteAtlas.mapColumns[progress.stage] * 8) {
                    if (progress.stage == 6 || progress.stage == 14) {
                        nextState = STATE_BONUS;
                        break;
                    }
                    nextState = STATE_END_FADE;
                    break;
                }
                break;
            }
            case MODE_ITEM: {
                // After a transformation the player first moves 5 px per tick toward goalY until
                // within 7 px. Then physics runs, and the player switches to MODE_FLOAT once velX
                // is no longer negative.
                SpriteAtlas.advanceFrame(playerSprite, true);
                if (playerY - goalY > 7) {
                    playerY -= 5;
                    break;
                }
                if (playerY - goalY < -7) {
                    playerY += 5;
                    break;
                }
                applyPhysics();
                if (this.velX < 0) break;
                stateTimer = 0;
                playerMode = MODE_FLOAT;
                break;
            }
            case MODE_REVERSE: {
                // Entry run: the player moves 10 px right per tick and becomes airborne MODE_DASH
                // after 30 ticks.
                ++stateTimer;
                if (stateTimer > 1000) {
                    stateTimer -= 1000;
                }
                if (stateTimer > 30) {
                    setMode((byte) 1);
                }
                playerX += 10;
                SpriteAtlas.advanceFrame(playerSprite, false);
                break;
            }
            default: {
                // MODE_RUN and any mode without a case: standing animations advance, and physics
                // runs unless the world is stopped.
                if (standing) {
                    SpriteAtlas.advanceFrame(33, false);
                    SpriteAtlas.advanceFrame(21, false);
                }
                if (stopped) {
                    break;
                }
                ++this.stateTimer;
                this.applyPhysics();
            }
        }
        if (hintShown) {
            hintState = 2;
            return;
        }
        // A dust puff requested by a short up tap starts in the next ring slot.
        if (dustRequested) {
            dustFrames[dustIndex] = 0;
            dustIndex = (dustIndex + 1) % dustFrames.length;
            dustRequested = false;
        }
    }

    private void applyPhysics() {
        // The charge bar shows frame animFrameStart[1] * powerBar / 17 of animation 0. The
        // charge grows on remainders 0 and 1 of every 10 ticks, up to 17.
        SpriteAtlas.frameIndex[0] = SpriteAtlas.animFrameStart[1] * powerBar / 17;
        if (powerBar < 17 && ((stateTicks % 10) / 2) == 0) {
            ++powerBar;
        }
        // Horizontal drag: outside a jump, while velX is below the standing cap, velX squared over
        // 2 is taken from accelX each tick. velX 2 costs 2, and velX 1 costs 0.
        if (playerMode != MODE_JUMP) {
            if (velX < maxSpeedStanding) {
                accelX -= halfSquare(velX);
            }
        }
        if (standing) {
            // During a jump, speed comes straight from accelX. Otherwise, on foot, accelX gains 6
            // a tick until velX reaches maxSpeedStanding 3 (accelX 45 gives 9 and root 3).
            // Airborne it gains 15 until maxSpeedAirborne 9. Negative accumulators use the root of
            // their magnitude with the sign restored.
            if (playerMode == MODE_JUMP) {
                velX = scaledSqrt(accelX);
            } else if (velX < maxSpeedStanding) {
                accelX += 6;
                if (accelX >= 0) {
                    velX = scaledSqrt(accelX);
                } else {
                    velX = (short) -scaledSqrt(-accelX);
                }
            }
        } else if (velX < maxSpeedAirborne) {
            accelX += 15;
            if (accelX >= 0) {
                velX = scaledSqrt(accelX);
            } else {
                velX = (short) -scaledSqrt(-accelX);
            }
        }
        // Vertical update on odd ticks only. Gravity adds 10 standing or 15 airborne, and velY
        // squared over 2 is applied against the direction of motion. velY then becomes the signed
        // root: accelY 30 gives velY 2.
        if (stateTicks % 2 > 0) {
            if (standing) {
                accelY += 10;
            } else {
                accelY += 15;
            }
            if (velY > 0) {
                accelY -= halfSquare(velY);
            } else {
                accelY += halfSquare(velY);
            }
            if (accelY > 0) {
                velY = scaledSqrt(accelY);
            } else {
                velY = (short) -scaledSqrt(-accelY);
            }
        }
        if (velY > 4) {
            velY = 4;
        }
        // newX and newY hold the position before this move; a terrain hit while standing puts the
        // player back there.
        int newX = playerX;
        int newY = playerY;
        playerX += this.velX;
        // Moving vertically while running right costs a third of |velY| in x, so velY 4 takes 1
        // px.
        if (absValue(velY) > 0 && velX > 1) {
            playerX -= absValue(velY) / 3;
        }
        playerY += this.velY;
        // The lowest y is the map height minus sprite 11's height when standing, or minus sprite
        // 40's when airborne. Reaching the top clears accelY, discarding the upward push.
        if (standing) {
            if (playerY > SpriteAtlas.mapRows[progress.stage] * 8 - SpriteAtlas.spriteHeights[11]) {
                playerY = SpriteAtlas.mapRows[progress.stage] * 8 - SpriteAtlas.spriteHeights[11];
            } else if (playerY < 0) {
                playerY = 0;
                accelY = 0;
            }
        } else if (playerY > SpriteAtlas.mapRows[progress.stage] * 8 - SpriteAtlas.spriteHeights[40]) {
            playerY = SpriteAtlas.mapRows[progress.stage] * 8 - SpriteAtlas.spriteHeights[40];
        } else if (playerY < 0) {
            playerY = 0;
            accelY = 0;
        }
        boolean hit = collidesWithTerrain(progress.stage);
        if (hit && standing) {
            playerX = newX;
            playerY = newY;
        }
        return;
    }

    /**
     * Integer root of n / 5: accelX 150 gives fixedSqrt(30) = 5, and accelX 45 gives 3.
     */
    private static short scaledSqrt(int n) {
        return (short) fixedSqrt(2 * n / 10);
    }

    /**
     * n squared over 2, rounded toward zero, so 3 gives 4 and 1 gives 0.
     */
    private static int halfSquare(int n) {
        return n * n / 2;
    }

    private static int absValue(int n) {
        if (n > 0) {
            return n;
        }
        return -n;
    }

    /**
     * Applies a movement preset and restarts stateTimer. The presets are: 0 standing MODE_RUN; 1
     * airborne MODE_DASH; 2 airborne sprite 3, mode unchanged; 3 standing MODE_MOVE at rest; 4
     * airborne MODE_HURT hop; 5 standing jump sprite with two thirds of the vertical push, mode
     * unchanged; 6 airborne MODE_REVERSE pushed right. Other codes only reset stateTimer.
     */
    private void setMode(byte mode) {
        stateTimer = 0;
        switch (mode) {
            case 0: {
                this.standing = true;
                this.playerSprite = 21;
                this.playerMode = MODE_RUN;
                return;
            }
            case 1: {
                this.standing = false;
                this.playerSprite = 34;
                this.playerMode = MODE_DASH;
                return;
            }
            case 2: {
                this.standing = false;
                this.playerSprite = 3;
                return;
            }
            case 3: {
                this.standing = true;
                this.playerSprite = 21;
                this.playerMode = MODE_MOVE;
                this.velX = 0;
                this.velY = 0;
                this.accelX = 0;
                this.accelY = 0;
                return;
            }
            case 4: {
                this.standing = false;
                this.playerSprite = 35;
                this.playerMode = MODE_HURT;
                this.velX = 0;
                this.velY = -2;
                this.accelX = 0;
                this.accelY = -30;
                return;
            }
            case 5: {
                this.standing = true;
                this.playerSprite = 30;
                SpriteAtlas.frameIndex[30] = 0;
                SpriteAtlas.resetAnimation(30);
                this.accelY = this.accelY * 2 / 3;
                return;
            }
            case 6: {
                this.standing = false;
                this.playerSprite = 34;
                this.playerMode = MODE_REVERSE;
                this.velX = 10;
                this.velY = -2;
                this.accelX = 150;
                this.accelY = -20;
                return;
            }
        }
        return;
    }

    private void pushObjectLeft(int obj) {
        objectX[obj] -= 2;
    }

    /**
     * Steers the view so the player sits 22 px from the left and 104 px from the top, moving at
     * most cameraStep px per axis per call. With step 18 and the player 100 px ahead, the camera
     * moves 18; with the player 5 px ahead, it moves 5. x stays between 0 and map width - 176,
     * while y is clamped only on the side it moved toward, to 0 or levelHeight - 208.
     */
    private void updateCamera() {
        int leftX = 22;
        int leftY = 104;
        int diffX = playerX - (cameraX + leftX);
        int diffY = playerY - (cameraY + leftY);
        if (diffX > 0) {
            cameraX += ((diffX > cameraStep) ? cameraStep : diffX);
        } else if (diffX < 0) {
            cameraX += ((diffX < -cameraStep) ? -cameraStep : diffX);
        }
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > SpriteAtlas.mapColumns[progress.stage] * 8 - 176) {
            cameraX = SpriteAtlas.mapColumns[progress.stage] * 8 - 176;
        }
        if (diffY > 0) {
            cameraY += ((diffY > cameraStep) ? cameraStep : diffY);
            if (cameraY + 208 > levelHeight) {
                cameraY = levelHeight - 208;
            }
        } else if (diffY < 0) {
            cameraY += ((diffY < -cameraStep) ? -cameraStep : diffY);
            if (cameraY < 0) {
                cameraY = 0;
            }
        }
        return;
    }

    /**
     * High scores go to controller state 10, others to the game-over screen, state 3.
     */
    private void finishStage() {
        if (progress.isHighScore()) {
            controller.setState((byte) 10);
        } else {
            showGameOver();
        }
    }

    private void showGameOver() {
        SoundPlayer.play(0, false);
        controller.setState((byte) 3);
    }

    /**
     * Draws one frame and advances stateTicks. While a transition is pending it draws nothing, so
     * a state's first drawn frame follows enterState. The playfield is layered from the back:
     * background, tile layer 3, objects behind, objects in front, tile layers 1 and 2, then the
     * player and HUD. A second switch draws state banners and curtains over it.
     */
    public final void paint(Graphics g) {
        frameTime = System.currentTimeMillis();
        frameStartTime = frameTime;
        if (currentState != nextState) {
            return;
        }
        stateTicks = ++stateTicks % 500;
        g.setColor(1);
        g.fillRect(0, 0, 176, 208);
        switch (currentState) {
            case STATE_PLAY: {
                cameraStep = cameraMaxStep;
                updateCamera();
                drawBackground(g, progress.stage);
                drawTiles(g, progress.stage, 3);
                drawObjectsBehind(g);
                drawObjectsInFront(g);
                drawTiles(g, progress.stage, 1);
                drawTiles(g, progress.stage, 2);
                drawPlayer(g);
                drawPowerBar(g);
                g.resetClip();
                g.drawImage(83, 0, 0);
                // Up to three lives show one icon each from x 125 onward; four or more show one
                // icon and the count.
                if (lives < 4) {
                    for (int i = 0; i < lives; ++i) {
                        g.drawImage(84, 122 + SpriteAtlas.spriteWidths[84] * i + 3, 4);
                    }
                } else {
                    g.drawImage(84, 122, 4);
                    smallFont.drawString(g, 145, 3, "X " + lives);
                }
                // Countdown: frames 0-9 show 3, 10-19 show 2 and 20-29 show 1.
                if (stateTicks < 30) {
                    titleFont.drawAligned(g, 88, 104, Integer.toString(3 - stateTicks / 10), (byte) 1);
                }
                break;
            }
            case STATE_INTRO: {
                g.setColor(1);
                g.fillRect(0, 0, 176, 208);
                if (progress.stage == 6 || progress.stage == 14) {
                    bodyFont.drawAligned(g, 88, 104, "Bonus Stage ", (byte) 1);
                    break;
                }
                int stageIndex;
                // Same pairing as stageToLevel, shown as world-act: stage 10 gives index 4 and the
                // title "Stage 2-2".
                if (progress.stage < 6) {
                    stageIndex = progress.stage / 2;
                } else if (progress.stage < 14) {
                    stageIndex = progress.stage / 2 - 1;
                } else {
                    stageIndex = progress.stage / 2 - 2;
                }
                bodyFont.drawAligned(g, 88, 104, "Stage " + (stageIndex / 3 + 1) + "-" + (stageIndex % 3 + 1), (byte) 1);
                break;
            }
            case STATE_CALCULATE: {
                drawResults(g);
                break;
            }
            case STATE_CREDITS: {
                drawCredits(g);
                break;
            }
            default: {
                // shake the playfield while the hurt timer runs
                if (hurtTimer > 0 && hurtTimer % 2 == 0) {
                    g.translate(0, 4);
                }
                cameraStep = cameraMaxStep;
                updateCamera();
                drawBackground(g, progress.stage);
                drawTiles(g, progress.stage, 3);
                drawObjectsBehind(g);
                drawObjectsInFront(g);
                drawTiles(g, progress.stage, 1);
                drawTiles(g, progress.stage, 2);
                drawPlayer(g);
                // The shake offset is undone before the HUD, so only the playfield moves.
                if (hurtTimer > 0 && hurtTimer % 2 == 0) {
                    g.translate(0, -4);
                }
                g.resetClip();
                g.drawImage(83, 0, 0);
                drawPowerBar(g);
                g.resetClip();
                if (lives < 4) {
                    for (int i = 0; i < lives; ++i) {
                        g.drawImage(84, 122 + SpriteAtlas.spriteWidths[84] * i + 3, 4);
                    }
                } else {
                    g.drawImage(84, 122, 4);
                    smallFont.drawString(g, 145, 3, "X " + lives);
                }
                g.resetClip();
            }
        }
        switch (currentState) {
            case STATE_PLAY: {
                g.resetClip();
                g.setColor(1);
                // Opening curtain: each frame the top and bottom bands shrink by 8 px toward the
                // edges, so they are gone after 13 frames.
                g.fillRect(0, 0, 176, 104 - stateTicks * 8);
                g.fillRect(0, 104 + stateTicks * 8, 176, 104 - stateTicks * 8);
                g.setColor(16711680);
                break;
            }
            case STATE_BONUS: {
                titleFont.drawAligned(g, 88, 78, "Mission", (byte) 1);
                titleFont.drawAligned(g, 88, 117, "Completed", (byte) 1);
                break;
            }
            case STATE_GAMEOVER: {
                titleFont.drawAligned(g, 88, 78, "Mission", (byte) 1);
                titleFont.drawAligned(g, 88, 117, "Failed", (byte) 1);
                break;
            }
            case STATE_END_FADE: {
                // Closing curtain: the bands grow 8 px per frame from the edges. From frame 14 the
                // stage advances (stages 6 and 14 by two), wraps past 21 to 0, and play restarts.
                // paint draws nothing until the next update applies this request, so it is made
                // once.
                if (stateTicks * 8 > 104) {
                    nextState = STATE_PLAY;
                    if (progress.stage == 6 || progress.stage == 14) {
                        progress.stage += 2;
                    } else {
                        ++progress.stage;
                    }
                    if (progress.stage > 21) {
                        progress.stage = 0;
                    }
                }
                g.resetClip();
                g.setColor(1);
                g.fillRect(0, 0, 176, stateTicks * 8);
                g.fillRect(0, 208 - stateTicks * 8, 176, stateTicks * 8);
                break;
            }
        }
        frameTime = System.currentTimeMillis();
        if (showHitBoxes || showTileBoxes) {
            drawDebug(g);
        }
    }

    /**
     * Draws the results and rolls them up one step per frame. Each frame, the first row whose
     * shown count trails its collected count gains one, and the loop stops there. Rows therefore
     * fill one after another, and later rows appear only once earlier ones are complete. The stage
     * score is rebuilt from the shown counts each frame.
     */
    private void drawResults(Graphics g) {
        MenuScreen.paintBackground(g);
        g.resetClip();
        g.drawImage(145, 36, 24);
        headingFont.drawAligned(g, 88, 37, "Result", (byte) 1);
        g.drawImage(97, 40, 75);
        g.drawImage(92, 40, 97);
        g.drawImage(87, 40, 119);
        MenuScreen.softKeyFont.drawAligned(g, 27, 199, "confirm", (byte) 1);
        // counts roll up one step per frame
        for (int i = 0; i < 3; ++i) {
            bodyFont.drawString(g, 59, 78 + i * 22, "x");
            if (scoreCounts[i] < collectedCounts[i]) {
                ++scoreCounts[i];
                bodyFont.drawString(g, 73, 78 + i * 22, Integer.toString(scoreCounts[i]));
                bodyFont.drawString(g, 105, 78 + i * 22, "= " + scoreCounts[i] * scoreValues[i]);
                break;
            }
            if (collectedCounts[i] != 0 && collectedCounts[i] != scoreCounts[i]) continue;
            bodyFont.drawString(g, 73, 78 + i * 22, Integer.toString(scoreCounts[i]));
            bodyFont.drawString(g, 105, 78 + i * 22, "= " + scoreCounts[i] * scoreValues[i]);
        }
        bodyFont.drawString(g, 32, 143, "Score");
        bodyFont.drawString(g, 32, 160, "Total");
        this.stageScore = 0;
        for (int i = 0; i < scoreCounts.length; ++i) {
            this.stageScore += scoreCounts[i] * scoreValues[i];
        }
        this.scoreFont.drawAligned(g, 142, 140, Integer.toString(this.stageScore), (byte) 2);
        // Once every row is finished, shownTotal climbs toward the total game score by 150, 350,
        // 550 or 1150 a frame, depending on the score's size, then clamps to it. Before that it
        // mirrors the running score.
        if (scoreCounts[0] == collectedCounts[0] && scoreCounts[1] == collectedCounts[1] && scoreCounts[2] == collectedCounts[2]) {
            if (this.shownTotal < this.progress.score) {
                if (this.progress.score < 3000) {
                    this.shownTotal += 150;
                } else if (this.progress.score >= 3000 && this.progress.score < 10000) {
                    this.shownTotal += 350;
                } else if (this.progress.score >= 10000 && this.progress.score < 30000) {
                    this.shownTotal += 550;
                } else if (this.progress.score >= 30000) {
                    this.shownTotal += 1150;
                }
            }
            if (this.shownTotal > this.progress.score) {
                this.shownTotal = this.progress.score;
            }
            // The extra-life row appears only after all rows are complete, and only when the stage
            // earned a multiplier.
            if (bonusMultiplier > 0) {
                g.drawImage(84, 73, 179);
                this.bodyFont.drawAligned(g, 88, 176, " x " + GameScreen.bonusMultiplier, (byte) 0);
            }
        } else {
            this.shownTotal = this.stageScore;
        }
        this.scoreFont.drawAligned(g, 142, 157, Integer.toString(this.shownTotal), (byte) 2);
    }

    /**
     * Below a full charge the bar shows the frame index the charge code set; when full, animation
     * 1 plays.
     */
    private void drawPowerBar(Graphics g) {
        if (this.powerBar < 17) {
            SpriteAtlas.drawFrame(g, 0, SpriteAtlas.frameIndex[0], 21, 4, 0);
        } else {
            SpriteAtlas.drawAnimation(g, 1, 21, 4, 0);
        }
    }

    /**
     * Draws the hint, the player for the current mode and the score popup, advancing the hint
     * animations, dust puffs and popup timer as it draws them.
     */
    private void drawPlayer(Graphics g) {
        if (hintState != -1 && standing) {
            switch(hintState) {
                case 2 : {
                    SpriteAtlas.drawAnimation(g, 27, playerX - cameraX + 17, playerY - cameraY + 20, 0);
                    if (SpriteAtlas.animFinished[27]) {
                        hintState = -1;
                    }
                    SpriteAtlas.advanceFrame(27, false);
                    break;
                }
                case 3 : {
                    SpriteAtlas.drawAnimation(g, 28, playerX - cameraX + 17, playerY - cameraY + 20, 0);
                    if (SpriteAtlas.animFinished[28]) {
                        hintState = -1;
                    }
                    SpriteAtlas.advanceFrame(28, false);
                    break;
                }
            }
        }
        switch(playerMode) {
            case MODE_MOVE : {
                SpriteAtlas.drawAnimation(g, playerSprite, playerX - cameraX, playerY - cameraY, 0);
                break;
            }
            case MODE_HURT : 
            case MODE_REVERSE : {
                SpriteAtlas.drawAnimation(g, playerSprite, playerX - cameraX, playerY - cameraY, 0);
                break;
            }
            case MODE_DEAD : {
                // A dead player is drawn only until the death animation finishes.
                if (!standing) {
                    if (SpriteAtlas.animFinished[4]) break;
                    SpriteAtlas.drawAnimation(g, 4, playerX - cameraX, playerY - cameraY, 0);
                    break;
                }
                if (SpriteAtlas.animFinished[3]) break;
                SpriteAtlas.drawAnimation(g, 35, playerX - cameraX, playerY - cameraY, 0);
                SpriteAtlas.drawAnimation(g, 3, playerX - cameraX, playerY - cameraY, 0);
                break;
            }
            case MODE_JUMP : {
                SpriteAtlas.drawAnimation(g, playerSprite, playerX - cameraX, playerY - cameraY, 0);
                SpriteAtlas.drawAnimation(g, 33, playerX - cameraX + 31, playerY - cameraY + 7, 0);
                break;
            }
            case MODE_RUN : 
            case MODE_DASH : 
            case MODE_FAILED : {
                // Standing run: dust puffs are drawn first, then the body (animation 21) and
                // animation 33 at offset (31, 7). When airborne, sprite 34 is drawn, along with
                // the left-behind image if savedX is set.
                if (standing) {
                    for (int i = 0; i < dustFrames.length; ++i) {
                        if (dustFrames[i] != -1) {
                            SpriteAtlas.drawFrame(g, 28, dustFrames[i], playerX - cameraX + 17, playerY - cameraY + 20, 0);
                            dustFrames[i]++;
                            if (dustFrames[i] < SpriteAtlas.animFrameStart[29] - SpriteAtlas.animFrameStart[28]) continue;
                            dustFrames[i] = -1;
                        }
                    }
                    SpriteAtlas.drawAnimation(g, 21, playerX - cameraX, playerY - cameraY, 0);
                    SpriteAtlas.drawAnimation(g, 33, playerX - cameraX + 31, playerY - cameraY + 7, 0);
                } else {
                    SpriteAtlas.drawAnimation(g, 34, playerX - cameraX, playerY - cameraY, 0);
                    if (savedX != 0) {
                        g.resetClip();
                        g.drawImage(11, savedX - cameraX, savedY - cameraY);
                    }
                }
                break;
            }
            case MODE_GOAL : {
                if (SpriteAtlas.animFinished[2]) break;
                SpriteAtlas.drawAnimation(g, 2, playerX + SpriteAtlas.spriteWidths[40] - cameraX + 24, playerY - cameraY + 8, 0);
                break;
            }
            case MODE_FLOAT : 
            case MODE_ITEM : {
                SpriteAtlas.drawAnimation(g, playerSprite, playerX - cameraX, playerY - cameraY, 0);
                if (savedX == 0) break;
                g.resetClip();
                g.drawImage(11, savedX - cameraX, savedY - cameraY);
                break;
            }
        }
        if (popupType != -1) {
            g.resetClip();
            g.drawImage(54 + popupType, playerX - cameraX + (standing ? SpriteAtlas.spriteWidths[11] / 2 : SpriteAtlas.spriteWidths[40] / 2), playerY - cameraY - 10 * popupTimer / 10);
            ++popupTimer;
            if (popupTimer > 10) {
                popupType = -1;
            }
        }
    }

    /**
     * Two-layer parallax: the far layer moves at half the camera speed and the near one at full
     * speed, each drawn twice 176 px apart so the strip wraps. At cameraX 300 the far layer sits
     * at -150 and 26, and the near one at -124 and 52. Bands of image 9 or 10 are tiled at the top
     * and at the HUD image's height. Odd stages draw nothing here.
     */
    private void drawBackground(Graphics g, int stage) {
        if (stage >= 22) {
            return;
        }
        // bgY is the level height, the baseline the layers are hung above.
        int bgY = SpriteAtlas.mapRows[stage] * SpriteAtlas.mapOriginY[stage];
        switch(stage) {
            case 0 : 
            case 2 : 
            case 4 : 
            case 6 : {
                if (progress.stage % 2 != 0) break;
                for (int col = 0; col <= 176 / SpriteAtlas.spriteWidths[9]; ++col) {
                    g.drawImage(9, col * SpriteAtlas.spriteWidths[9], SpriteAtlas.spriteHeights[83]);
                    g.drawImage(9, col * SpriteAtlas.spriteWidths[9], 0);
                }
                g.drawImage(317, -cameraX / 2 % 176, bgY - SpriteAtlas.spriteHeights[317] - 17 - cameraY);
                g.drawImage(317, 176 - cameraX / 2 % 176, bgY - SpriteAtlas.spriteHeights[317] - 17 - cameraY);
                g.drawImage(318, -cameraX % 176, bgY - SpriteAtlas.spriteHeights[318] - cameraY);
                g.drawImage(318, 176 - cameraX % 176, bgY - SpriteAtlas.spriteHeights[318] - cameraY);
                return;
            }
            case 8 : 
            case 10 : 
            case 12 : 
            case 14 : {
                for (int col = 0; col <= 176 / SpriteAtlas.spriteWidths[9]; ++col) {
                    g.drawImage(9, col * SpriteAtlas.spriteWidths[9], SpriteAtlas.spriteHeights[83]);
                    g.drawImage(9, col * SpriteAtlas.spriteWidths[9], 0);
                }
                g.drawImage(315, -cameraX / 2 % 176, bgY - SpriteAtlas.spriteHeights[315] - 17 - cameraY);
                g.drawImage(315, 176 - cameraX / 2 % 176, bgY - SpriteAtlas.spriteHeights[315] - 17 - cameraY);
                g.drawImage(316, -cameraX % 176, bgY - SpriteAtlas.spriteHeights[316] - cameraY);
                g.drawImage(316, 176 - cameraX % 176, bgY - SpriteAtlas.spriteHeights[316] - cameraY);
                g.drawImage(316, -cameraX % 176, bgY - 15 - SpriteAtlas.spriteHeights[316] - cameraY);
                g.drawImage(316, 176 - cameraX % 176, bgY - 15 - SpriteAtlas.spriteHeights[316] - cameraY);
                return;
            }
            default : {
                if (progress.stage % 2 != 0) break;
                for (int col = 0; col <= 176 / SpriteAtlas.spriteWidths[9]; ++col) {
                    g.drawImage(10, col * SpriteAtlas.spriteWidths[10], SpriteAtlas.spriteHeights[83]);
                    g.drawImage(10, col * SpriteAtlas.spriteWidths[10], 0);
                }
                g.drawImage(312, -cameraX / 2 % 176, bgY - SpriteAtlas.spriteHeights[312] - 17 - cameraY);
                g.drawImage(312, 176 - cameraX / 2 % 176, bgY - SpriteAtlas.spriteHeights[312] - 17 - cameraY);
                g.drawImage(313, -cameraX % 176, bgY - SpriteAtlas.spriteHeights[313] - cameraY);
                g.drawImage(313, 176 - cameraX % 176, bgY - SpriteAtlas.spriteHeights[313] - cameraY);
                return;
            }
        }
    }

    /**
     * Draws one map layer, chosen by mode, over a window in 8 px cells that reaches 56 px beyond
     * the view on each side and 72 px above and below. Near the right end the window starts 22
     * columns from the end. With cameraX 200, columns 18 to 53 are drawn. A layer that is not kind
     * 0 or has no tiles draws nothing.
     */
    private void drawTiles(Graphics g, int stage, int mode) {
        if (stage >= 22) {
            return;
        }
        short w = SpriteAtlas.mapColumns[stage];
        short h = SpriteAtlas.mapRows[stage];
        short firstPart = SpriteAtlas.mapFirstPart[stage];
        int startCol = cameraX - 56 + 176 > w * 8 ? w - 22 : (cameraX - 56) / 8 > 0 ? (cameraX - 56) / 8 : 0;
        int endCol = cameraX - 56 + 176 > w * 8 ? w : (cameraX + 176 + 56) / 8 > w ? w : (cameraX + 176 + 56) / 8;
        int startRow = (cameraY - 72) / 8 > 0 ? (cameraY - 72) / 8 : 0;
        int endRow = (cameraY + 208 + 72) / 8 > h ? h : (cameraY + 208 + 72) / 8;
        int partKind = SpriteAtlas.mapPartKind[firstPart + mode];
        boolean hasTiles = SpriteAtlas.mapPartHasTiles[firstPart + mode];
        short dataIndex = SpriteAtlas.mapPartData[firstPart + mode];
        if (partKind == 0 && hasTiles) {
            for (int j = startRow; j < endRow; ++j) {
                for (int i = startCol; i < endCol; ++i) {
                    if (SpriteAtlas.cellTiles[dataIndex][j * w + i] < 0) continue;
                    int x = i * 8 - cameraX;
                    // Odd jitterTimer values shift the tiles down 4 px.
                    int y = j * 8 - cameraY + (jitterTimer % 2 == 0 ? 0 : 4);
                    byte kind = SpriteAtlas.tileKinds[dataIndex][SpriteAtlas.cellTiles[dataIndex][j * w + i]];
                    short image = SpriteAtlas.tileIds[dataIndex][SpriteAtlas.cellTiles[dataIndex][j * w + i]];
                    if (kind == 0) {
                        g.resetClip();
                        g.drawImage(image, x, y);
                        continue;
                    }
                    if (kind != 2) continue;
                    g.resetClip();
                    SpriteAtlas.drawAnimation(g, image, x, y, 0);
                }
            }
        }
    }

    /**
     * Draws the objects not marked behind. Kind 0 objects are drawn as images at their stored
     * coordinates. Kind-3 objects with a type below 47 are drawn near the view, relative to the
     * camera and with the type's offset.
     */
    private void drawObjectsInFront(Graphics g) {
        for (int i = 0; i < objectTypes.length; ++i) {
            if (objectTypes[i] < 0 || this.objectBehind[i]) continue;
            switch (this.objectKinds[i]) {
                case 0: {
                    if (!isOnScreen(this.objectX[i], this.objectY[i], SpriteAtlas.spriteWidths[SpriteAtlas.typeAnim[this.objectTypes[i]]], SpriteAtlas.spriteHeights[SpriteAtlas.typeAnim[this.objectTypes[i]]])) break;
                    g.drawImage(SpriteAtlas.typeAnim[this.objectTypes[i]], this.objectX[i], this.objectY[i]);
                    break;
                }
                case 3: {
                    if (this.objectTypes[i] >= 47 || !isRectNear(this.objectX[i], this.objectY[i], SpriteAtlas.animWidth[SpriteAtlas.typeAnim[this.objectTypes[i]]], SpriteAtlas.animHeight[SpriteAtlas.typeAnim[this.objectTypes[i]]])) break;
                    this.drawObjectSprite(g, i, this.objectX[i] - this.cameraX + SpriteAtlas.typeOffsetX[this.objectTypes[i]], this.objectY[i] - this.cameraY + SpriteAtlas.typeOffsetY[this.objectTypes[i]], 0);
                }
            }
        }
        return;
    }

    /**
     * Same as the front pass for the objects marked behind, with 4 px added to y on odd
     * jitterTimer values.
     */
    private void drawObjectsBehind(Graphics g) {
        for (int i = 0; i < objectTypes.length; ++i) {
            int drawY = objectY[i] + (jitterTimer % 2 == 0 ? 0 : 4);
            if (objectTypes[i] < 0 || !objectBehind[i]) continue;
            switch (objectKinds[i]) {
                case 0: {
                    if (isOnScreen(objectX[i], drawY, SpriteAtlas.spriteWidths[SpriteAtlas.typeAnim[objectTypes[i]]], SpriteAtlas.spriteHeights[SpriteAtlas.typeAnim[objectTypes[i]]])) {
                        g.drawImage(SpriteAtlas.typeAnim[objectTypes[i]], objectX[i], drawY);
                    }
                    g.resetClip();
                    break;
                }
                case 3: {
                    if (objectTypes[i] >= 47 || !isRectNear(objectX[i], drawY, SpriteAtlas.animWidth[SpriteAtlas.typeAnim[objectTypes[i]]], SpriteAtlas.animHeight[SpriteAtlas.typeAnim[objectTypes[i]]])) break;
                    g.resetClip();
                    this.drawObjectSprite(g, i, objectX[i] - cameraX + SpriteAtlas.typeOffsetX[objectTypes[i]], drawY - cameraY + SpriteAtlas.typeOffsetY[objectTypes[i]], 0);
                }
            }
        }
    }

    private void drawCredits(Graphics g) {
        this.stepCamera();
        this.drawBackground(g, this.progress.stage);
        this.drawTiles(g, this.progress.stage, 3);
        this.drawObjectsBehind(g);
        this.drawObjectsInFront(g);
        this.drawTiles(g, this.progress.stage, 1);
        this.drawTiles(g, this.progress.stage, 2);
        for (int i = (this.creditsScroll + 1) / 16; 35 + (i - this.creditsScroll / 16) * 16 <= 184 && i < this.creditLines.length; ++i) {
            this.bodyFont.drawString(g, 18, 35 + i * 16 - this.creditsScroll, this.creditLines[i]);
        }
        g.setColor(1);
        g.resetClip();
        g.fillRect(0, 0, 176, SpriteAtlas.spriteHeights[83]);
        g.fillRect(0, 208 - SpriteAtlas.spriteHeights[83], 176, SpriteAtlas.spriteHeights[83]);
    }

    /**
     * Only resets cameraStep; during credits, update moves the camera instead of updateCamera.
     */
    private void stepCamera() {
        this.cameraStep = this.cameraMaxStep;
    }

    /**
     * Inclusive bounds: x from 0 to 176 and y from 0 to 208, relative to the camera, count as on
     * screen.
     */
    private boolean isPointOnScreen(int x, int y) {
        if (x - this.cameraX < 0 || x - this.cameraX > 176 || y - this.cameraY < 0 || y - this.cameraY > 208) {
            return false;
        }
        return true;
    }

    /**
     * A rectangle is on screen if any of its four corners or its centre is.
     */
    private boolean isOnScreen(int x, int y, int w, int h) {
        if (!this.isPointOnScreen(x, y) && !this.isPointOnScreen(x + w, y + h) && !this.isPointOnScreen(x + w, y) && !this.isPointOnScreen(x, y + h) && !this.isPointOnScreen(x + (w >> 1), y + (h >> 1))) {
            return false;
        }
        return true;
    }

    /**
     * Like isPointOnScreen with a margin of half a view: 88 px sideways and 104 px vertically.
     */
    private boolean isNearPoint(int x, int y) {
        if (x - this.cameraX < -88 || x - this.cameraX > 176 + 88 || y - this.cameraY < -104 || y - this.cameraY > 208 + 104) {
            return false;
        }
        return true;
    }

    private boolean isRectNear(int x, int y, int w, int h) {
        if (!this.isNearPoint(x, y) && !this.isNearPoint(x + w, y + h) && !this.isNearPoint(x + w, y) && !this.isNearPoint(x, y + h) && !this.isNearPoint(x + (w >> 1), y + (h >> 1))) {
            return false;
        }
        return true;
    }

    /**
     * Records a press, except during a transition, while handleKeyHold runs, and on the results
     * screen. -7 leaves for the menu and -6 goes to the game-over screen. Direction and action
     * keys, or their digit keys, become keyCode. Pressing a different key restarts the hold count;
     * pressing the same one keeps it.
     */
    public final void onKeyPressed(int key) {
        if (this.currentState != this.nextState) {
            return;
        }
        if (this.updating) {
            return;
        }
        switch (this.currentState) {
            case STATE_CALCULATE: {
                return;
            }
        }
        switch (key) {
            case -7: {
                SoundPlayer.stop();
                this.controller.setPlayState((byte) 1);
                this.controller.setState((byte) 6);
                return;
            }
            case -6: {
                SoundPlayer.stop();
                this.controller.setPlayState((byte) 1);
                this.showGameOver();
                return;
            }
            case GKEY_RIGHT:
            case 54: {
                if (this.keyCode != GKEY_RIGHT) {
                    this.resetKeys();
                }
                this.keyCode = GKEY_RIGHT;
                return;
            }
            case GKEY_UP:
            case 50: {
                if (this.keyCode != GKEY_UP) {
                    this.resetKeys();
                }
                this.keyCode = GKEY_UP;
                return;
            }
            case GKEY_DOWN:
            case 56: {
                if (this.keyCode != GKEY_DOWN) {
                    this.resetKeys();
                }
                this.keyCode = GKEY_DOWN;
                return;
            }
            case GKEY_LEFT:
            case 52: {
                if (this.keyCode != GKEY_LEFT) {
                    this.resetKeys();
                }
                this.keyCode = GKEY_LEFT;
                return;
            }
            case GKEY_ACTION:
            case 48:
            case 53: {
                if (this.keyCode != GKEY_ACTION) {
                    this.resetKeys();
                }
                this.keyCode = GKEY_ACTION;
                return;
            }
        }
        return;
    }

    public final void onKeyReleased(int key) {
        // The hold count is read before resetKeys clears keyCode, which any release does,
        // whichever key was let go.
        int heldTicks = this.keyHoldTicks;
        this.resetKeys();
        if (this.currentState != this.nextState) {
            return;
        }
        switch (key) {
            case GKEY_UP:
            case 50: {
                // a short tap on up kicks up a dust puff
                if (heldTicks >= 6) break;
                this.dustRequested = true;
            }
        }
        switch (this.currentState) {
            case STATE_CALCULATE: {
                switch (key) {
                    // Continue from results: lives gain bonusMultiplier up to 9, and the stage
                    // advances by one, or by two from 6 or 12. Past stage 21 the credits start.
                    // Otherwise the reached level is written to progress.maxLevel if higher, and
                    // progress is saved before the next intro.
                    case -6: {
                        this.lives = (byte) (this.lives + GameScreen.bonusMultiplier);
                        if (this.lives > 9) {
                            this.lives = 9;
                        }
                        if (this.progress.stage == 6 || this.progress.stage == 12) {
                            this.progress.stage += 2;
                        } else if (this.progress.stage <= 21) {
                            ++this.progress.stage;
                        }
                        if (this.progress.stage > 21) {
                            this.nextState = STATE_CREDITS;
                            return;
                        }
                        if (GameScreen.stageToLevel(this.progress.stage) > this.progress.maxLevel) {
                            this.progress.maxLevel = GameScreen.stageToLevel(this.progress.stage);
                            this.progress.save();
                        }
                        this.nextState = STATE_INTRO;
                        this.progress.save();
                        break;
                    }
                    // Action skips the roll-up by filling every row and the total at once.
                    case GKEY_ACTION:
                    case 53: {
                        this.scoreCounts[0] = this.collectedCounts[0];
                        this.scoreCounts[1] = this.collectedCounts[1];
                        this.scoreCounts[2] = this.collectedCounts[2];
                        this.shownTotal = this.progress.score;
                    }
                }
                return;
            }
        }
        return;
    }

    /**
     * Builds the object arrays for stage index from its map. Map parts are scanned from last to
     * first, and only kind-0 parts with tiles count; within a part, columns go left to right and
     * rows top to bottom. Each cell whose tile kind is 9 becomes one object. The first pass counts
     * them and the second fills the arrays in the same order, so the counts agree.
     */
    private void loadLevel(int index) {
        int partKind = 0;
        int firstPart = SpriteAtlas.mapFirstPart[index];
        byte partCount = SpriteAtlas.mapPartCount[index];
        int objectCount = 0;
        // first pass counts the object tiles, second pass fills them in
        for (int i = partCount - 1; i >= 0; --i) {
            partKind = SpriteAtlas.mapPartKind[i + firstPart];
            boolean enabled = SpriteAtlas.mapPartHasTiles[i + firstPart];
            short dataIndex = SpriteAtlas.mapPartData[i + firstPart];
            if (partKind != 0 || !enabled) continue;
            int j = 0;
            while (j < SpriteAtlas.mapColumns[index]) {
                for (int k = 0; k < SpriteAtlas.mapRows[index]; ++k) {
                    if (SpriteAtlas.cellTiles[dataIndex][k * SpriteAtlas.mapColumns[index] + j] >= 0 && SpriteAtlas.tileKinds[dataIndex][SpriteAtlas.cellTiles[dataIndex][k * SpriteAtlas.mapColumns[index] + j]] == 9) {
                        ++objectCount;
                    }
                }
                ++j;
            }
        }
        this.objectTypes = new short[objectCount];
        this.objectKinds = new byte[objectCount];
        this.objectX = new int[objectCount];
        this.objectY = new int[objectCount];
        this.objectBehind = new boolean[objectCount];
        this.objectFrame = new short[objectCount];
        this.objectFrameTick = new short[objectCount];
        this.objectLoops = new boolean[objectCount];
        this.objectDone = new boolean[objectCount];
        this.objectTriggered = new boolean[objectCount];
        // Defaults: frame 0, looping, not done.
        for (int i = 0; i < this.objectFrame.length; ++i) {
            this.objectFrame[i] = 0;
            this.objectFrameTick[i] = 0;
            this.objectLoops[i] = true;
            this.objectDone[i] = false;
        }
        animLoopsReset();
        this.objectAlive = new boolean[objectCount];
        for (int i = 0; i < this.objectAlive.length; ++i) {
            this.objectAlive[i] = true;
        }
        int objIndex = 0;
        int i = partCount - 1;
        while (i >= 0) {
            partKind = SpriteAtlas.mapPartKind[i + firstPart];
            boolean enabled = SpriteAtlas.mapPartHasTiles[i + firstPart];
            short dataIndex = SpriteAtlas.mapPartData[i + firstPart];
            if (partKind == 0 && enabled) {
                int col = 0;
                while (col < SpriteAtlas.mapColumns[index]) {
                    for (int k = 0; k < SpriteAtlas.mapRows[index]; ++k) {
                        if (SpriteAtlas.cellTiles[dataIndex][k * SpriteAtlas.mapColumns[index] + col] < 0 || SpriteAtlas.tileKinds[dataIndex][SpriteAtlas.cellTiles[dataIndex][k * SpriteAtlas.mapColumns[index] + col]] != 9) continue;
                        short objectId = SpriteAtlas.tileIds[dataIndex][SpriteAtlas.cellTiles[dataIndex][k * SpriteAtlas.mapColumns[index] + col]];
                        // Ids within SpriteAtlas.typeAnim become animated objects with the kind
                        // from SpriteAtlas.typeKind. Animations 2, 3, 13 and 14 play once.
                        // Animations 8, 15, 40, 42 and 43 play once and start already done, so
                        // they stay still until something clears objectDone. Animations 37 and 43
                        // are drawn in front, the others behind.
                        if (objectId < SpriteAtlas.typeAnim.length) {
                            this.objectTypes[objIndex] = (short) (byte) objectId;
                            this.objectKinds[objIndex] = SpriteAtlas.typeKind[objectId];
                            this.objectFrame[objIndex] = 0;
                            this.objectTriggered[objIndex] = false;
                            switch (SpriteAtlas.typeAnim[this.objectTypes[objIndex]]) {
                                case 2: 
                                case 3: 
                                case 13: 
                                case 14: {
                                    this.objectLoops[objIndex] = false;
                                    break;
                                }
                                case 8: 
                                case 15: 
                                case 40: 
                                case 42: 
                                case 43: {
                                    this.objectLoops[objIndex] = false;
                                    this.objectDone[objIndex] = true;
                                    break;
                                }
                            }
                            switch (SpriteAtlas.typeAnim[this.objectTypes[objIndex]]) {
                                case 37: 
                                case 43: {
                                    this.objectBehind[objIndex] = false;
                                    break;
                                }
                                default: {
                                    this.objectBehind[objIndex] = true;
                                }
                            }
                        } else {
                            // Ids past the table become kind-10 trigger objects placed at their
                            // cell.
                            this.objectTypes[objIndex] = (short) (byte) objectId;
                            this.objectKinds[objIndex] = 10;
                        }
                        // The object sits at its cell's top-left pixel. Type 22 marks the goal and
                        // type 18 the spawn row.
                        this.objectX[objIndex] = col * 8;
                        this.objectY[objIndex] = k * 8;
                        if (this.objectTypes[objIndex] == 22) {
                            this.goalY = this.objectY[objIndex];
                            this.goalX = this.objectX[objIndex];
                        } else if (this.objectTypes[objIndex] != 7 && this.objectTypes[objIndex] == 18) {
                            this.spawnY = this.objectY[objIndex];
                        }
                        ++objIndex;
                    }
                    ++col;
                }
            }
            --i;
        }
        this.levelHeight = (short) (SpriteAtlas.mapOriginY[index] * SpriteAtlas.mapRows[index]);
    }

    /**
     * Debug overlays, skipped on the intro screen. Hit boxes show a 10 px square at the player
     * position and every player box paired with every object box; tile boxes fill each solid
     * collision cell as an 8 px square.
     */
    private void drawDebug(Graphics g) {
        if (this.currentState == STATE_INTRO) {
            return;
        }
        g.resetClip();
        if (showHitBoxes) {
            g.setColor(65280);
            g.fillRect(this.playerX - this.cameraX, this.playerY - this.cameraY, 10, 10);
            for (int i = 0; i < this.objectTypes.length; ++i) {
                byte anim = 0;
                if (this.objectKinds[i] == 3 && this.objectTypes[i] < SpriteAtlas.typeAnim.length && this.objectTypes[i] >= 0) {
                    anim = SpriteAtlas.typeAnim[this.objectTypes[i]];
                }
                short firstFrame = SpriteAtlas.animFrameStart[anim];
                short fStart = SpriteAtlas.frameBoxStart[firstFrame + this.objectFrame[i]];
                short fEnd = SpriteAtlas.frameBoxStart[firstFrame + this.objectFrame[i] + 1];
                for (int j = fStart; j < fEnd && this.objectTypes[i] != -99; ++j) {
                    int hbX = SpriteAtlas.boxLeft[j] + this.objectX[i] - SpriteAtlas.animOriginX[anim] + SpriteAtlas.typeOffsetX[this.objectTypes[i]];
                    int hbY = SpriteAtlas.boxTop[j] + this.objectY[i] - SpriteAtlas.animOriginY[anim] + SpriteAtlas.typeOffsetY[this.objectTypes[i]];
                    short hbW = SpriteAtlas.boxRight[j];
                    short hbH = SpriteAtlas.boxBottom[j];
                    short playerFrameBase = SpriteAtlas.animFrameStart[this.playerSprite];
                    short playerFrameStart = SpriteAtlas.frameBoxStart[playerFrameBase + SpriteAtlas.frameIndex[this.playerSprite]];
                    short playerFrameEnd = SpriteAtlas.frameBoxStart[playerFrameBase + SpriteAtlas.frameIndex[this.playerSprite] + 1];
                    for (int k = playerFrameStart; k < playerFrameEnd; ++k) {
                        int playerHitBoxX = SpriteAtlas.boxLeft[k] + this.playerX - SpriteAtlas.animOriginX[this.playerSprite];
                        int playerHitBoxY = SpriteAtlas.boxTop[k] + this.playerY - SpriteAtlas.animOriginY[this.playerSprite];
                        short playerHitBoxW = SpriteAtlas.boxRight[k];
                        short playerHitBoxH = SpriteAtlas.boxBottom[k];
                        g.setArgbColor(0x44ff0000);
                        g.drawRect(playerHitBoxX - this.cameraX, playerHitBoxY - this.cameraY, playerHitBoxW, playerHitBoxH);
                        g.drawRect(hbX - this.cameraX, hbY - this.cameraY, hbW, hbH);
                    }
                }
            }
        }
        if (showTileBoxes) {
            short width = SpriteAtlas.mapColumns[this.progress.stage];
            short firstPart = SpriteAtlas.mapFirstPart[this.progress.stage];
            byte partCount = SpriteAtlas.mapPartCount[this.progress.stage];
            byte map = this.progress.stage;
            for (int i = partCount - 1; i >= 0; --i) {
                if (SpriteAtlas.mapPartKind[i + firstPart] != 2) continue;
                for (int j = 0; j < SpriteAtlas.collisionCells[map].length; ++j) {
                    if (SpriteAtlas.collisionCells[map][j] != 1) continue;
                    int tileY = j / width * 8;
                    g.fillRect(j % width * 8 - this.cameraX, tileY - this.cameraY, 8, 8);
                }
            }
        }
        return;
    }

    // each character encodes one glyph width as its offset from '0'
    private static byte[] decodeDigits(String widthStr) {
        int i;
        byte[] digits = new byte[i = widthStr.length()];
        while (--i >= 0) {
            digits[i] = (byte) (widthStr.charAt(i) - 48);
        }
        return digits;
    }

    // square root in 12-bit fixed point by Newton iteration
    private static int fixedSqrt(int value) {
        // Newton's method on the 12-bit fixed-point root yields 64 * sqrt(value), and the final
        // shift by 6 leaves the integer root: value 9 converges to 192 and is returned as 3.
        // Larger values get 12 or 16 iterations. Zero returns 0, and negative input throws.
        int iterations = 8;
        if (value > 409600) {
            iterations = 12;
        }
        if (value > 4096000) {
            iterations = 16;
        }
        if (value < 0) {
            throw new ArithmeticException("Input Error");
        }
        if (value == 0) {
            return 0;
        }
        int x = value + 4096 >> 1;
        for (int i = 0; i < iterations; ++i) {
            x = x + fixedDivide(value, x) >> 1;
        }
        if (x < 0) {
            throw new ArithmeticException("Overflow");
        }
        return x >> 6;
    }

    // 12-bit fixed point division, pre-shifting large dividends to avoid overflow
    private static int fixedDivide(int dividend, int divisor) {
        // Returns dividend * 4096 / divisor, rounded toward zero, with the sign handled
        // separately: fixedDivide(9, 2052) is 36864 / 2052 = 17. A divisor of exactly 4096 returns
        // the dividend, and any other whole multiple of 4096 divides by its integer part.
        int negative = 0;
        if (divisor == 4096) {
            return dividend;
        }
        if ((divisor & 0xFFF) == 0) {
            return dividend / (divisor >> 12);
        }
        if (dividend < 0) {
            dividend = -dividend;
            negative = 1;
        }
        if (divisor < 0) {
            divisor = -divisor;
            negative = negative != 0 ? 0 : 1;
        }
        // For large dividends the left shift is reduced and the divisor shifted right by the same
        // amount, keeping the ratio while the shifted dividend fits in an int. Both first get a
        // rounding term of 2 to the power shift.
        int shift = 0;
        if (dividend > 413695) {
            shift = 3;
        }
        if (dividend > 4100095) {
            shift = 4;
        }
        if (dividend > 8257535) {
            shift = 6;
        }
        if (dividend > 32833535) {
            shift = 8;
        }
        if (dividend > 132120575) {
            shift = 10;
        }
        if (shift > 0) {
            int rounding = 2 << shift - 1;
            dividend += rounding;
            divisor += rounding;
        }
        int result = (dividend << 12 - shift) / (divisor >> shift);
        if (negative != 0) {
            return -result;
        }
        return result;
    }
}
