/*
 * Runs a tile-based platform game on a full-screen MIDP canvas. The constructor starts a thread
 * whose gameLoop steps a numeric state machine: it copies key input once per pass, updates the
 * world, repaints synchronously and sleeps 5 ms. Each stage is read from a map resource into
 * mapData and copied into the fixed tileBuffer, where marker tiles spawn actors; tileFlagTable
 * turns each tile byte into behaviour bits that movement, pickups and hazards test. Actors and
 * tile animations live in fixed-size slot pools inside the outer object, and every enemy, drop and
 * platform keeps its position in an Animation slot. Menus, the intro and ending, and timed waits
 * are further states of the same loop, and settings are stored in a record store.
 */
package Astro;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Key callbacks and paint run on the UI thread, while gameLoop runs on the thread started in the
 * constructor. The callbacks only write keyDirX, keyDirY and keyAction, which updateKeys copies
 * once per loop pass, so every update in a pass sees the same input.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    Thread thread;
    Game game;
    /**
     * The previous-frame copies let code spot a fresh press: action != 0 && prevAction == 0, or
     * action == 10 && prevAction != 10, is true only on the first pass after the key changes.
     */
    int dirX, dirY, action, prevDirX, prevDirY, prevAction;

    /**
     * 91 values rising from 0 to 256 for indices 0 to 90. updateIntro uses them as value * span /
     * 256 so that motion starts fast and slows near the end; introStep is kept within 0..90 when
     * it indexes the table.
     */
    int[] sinTable = {
            0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139,
            143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219, 222, 224,
            226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256,
            256
    };
    /**
     * Current gameLoop state. 50 to 60 run stage setup, play and game over, 900 hands input to the
     * menu, and 1000 waits until deadline passes and then jumps to nextState.
     */
    int state = 0;
    /**
     * Each is 0 or 1 and is persisted as bytes 0 and 1 of settings.
     */
    int soundSetting = 1, vibrateSetting = 1;
    /**
     * Any nonzero value ends gameLoop after the current pass; run then releases the renderer and
     * destroys the app.
     */
    int exitFlag = 0;

    // DISPLAY VARIABLES **********************************
    int offsetX, offsetY, screenWidth, screenHeight;
    /**
     * ready is set once a stage has been built and is cleared on the next paint.
     */
    int ready = 0, idleTicks;

    GameRenderer renderer;
    OptionMenu menu;
    /**
     * Declared volatile because loadLoadingArt busy-waits on this field from the game thread and
     * must see the paint thread set it to null.
     */
    volatile Image loadingImage; // cleared by the paint thread
    /**
     * 256 tile bytes read from Anims.map. TileAnim treats them as rows of sheetCols (16) bytes and
     * copies blocks of them into tileBuffer.
     */
    byte animData[];

    // MAIN VARIABLES *************************************
    int lives, completed, menuDone, invulnTimer;
    /**
     * stage runs 0 to 10, and 0 is the title and ending stage. loadedStage names the stage whose
     * map is already in mapData, and -1 forces a reload. levelCount is the highest stage reached
     * and is persisted.
     */
    int stage, loadedStage, levelCount, showBackground = 0, pendingUpdate = 0;

    // SCROLL VARIABLES ***********************************
    int cameraX, cameraY, viewWidth, viewHeight;
    /**
     * Screen offsets that keep the 16x24 player sprite centred; clampCamera subtracts them from
     * the player position.
     */
    int centerX, centerY;

    // LEVEL VARIABLES ************************************
    final int maxWidth = 128, maxHeight = 128;
    /**
     * Working copy of the map that play changes (pickups, broken blocks, tile animations).
     * buildStage refills it from mapData on every stage start, so a retried stage comes back
     * intact; bytes past the map are set to 2.
     */
    byte[] tileBuffer;
    byte[] mapData;
    /**
     * Map size in 8-pixel tiles, so the map is mapCols*8 by mapRows*8 pixels; index = row *
     * mapCols + column.
     */
    int mapCols, mapRows;

    // OBJECTS VARIABLES *********************************
    final int maxSprites = 64;
    final int maxFx = 32;

    // STAGE VARIABLES ************************************
    int[] stageSizes;
    /**
     * Resource suffix for /gfx/stage<name>.map, also shown in the level title.
     */
    String[] stageNames;

    // GAMEPLAY VARIABLES *********************************
    int phase, gemCount, exitIndex;
    int loopDelayIndex;

    /**
     * Sixteen delays used in turn by 0x7D tiles; each is multiplied by 6. The first, 0x14 = 20,
     * gives 120 ticks.
     */
    final int[] loopDelays = {0x14, 0x1e, 0x0f, 0x26, 0x16, 0x11, 0x28, 0x24, 0x0f, 0x2d, 0x0e, 0x25, 0x1c, 0x13, 0x2a, 0x18};
    // -------------------------------------------------------------------------
    int playerVisible, poseFrame, animTick, actionTimer;
    /**
     * grabIndex is the Animation slot of the grab shot, or -1 when there is none. fireTimer counts
     * down from 32, and the blast hurts only while it lies between 5 and 19.
     */
    int grabTimer, grabDir, grabIndex = -1, fireTimer, fireX, fireY, fireTile;
    /**
     * playerState: 0 walk, 1 jump, 2 ladder, 3 jetpack flight, 4 using an item, 5 dying, 6 hit.
     * activeItem is 0 to 4; it picks the item and the 16-frame row of player frames.
     */
    int hoverOffset, facing, playerState, activeItem, falling;
    /**
     * tileIndex is written by every tileFlags call as a side result, and callers read it right
     * after. ridingPlatform is set by MovingPlatform and cleared in updatePlayer once the gravity
     * check has passed.
     */
    int ridingPlatform, jetpackFuel, playerX, playerY, tileIndex, touchedFlags;
    /**
     * A value of -1 in rocketState, flameFrame or titleState marks that intro part as inactive.
     */
    int introActive, rocketState, flameFrame, titleState, rocketY, titleY;
    int introToggle, introStep, introPhase, introDelay, rocketX, nextState;
    /**
     * Absolute time in System.currentTimeMillis units; checkDeadline compares against it.
     */
    long deadline;

    long timeStamp;

    // EFFECTS VARIABLES ***********************************************************
    int effectCount;
    int[] effectOrder;
    TileAnim[] effects;

    int animCount;
    int[] animOrder;
    Animation[] animations;

    int floaterCount;
    int[] floaterOrder;
    Floater[] floaters;

    int walkerCount;
    int[] walkerOrder;
    Walker[] walkers;

    int spawnerCount;
    int[] spawnerOrder;
    Spawner[] spawners;

    int dropperCount;
    int[] dropperOrder;
    Dropper[] droppers;

    int platformCount;
    int[] platformOrder;
    MovingPlatform[] platforms;

    /**
     * Pool capacities; the add methods return -1 once a pool is full.
     */
    final int maxEffects = 32;
    final int maxAnimations = 12;
    final int maxFloaters = 12;
    final int maxWalkers = 12;
    final int maxSpawners = 12;
    final int maxDroppers = 12;
    final int maxPlatforms = 12;


    /**
     * Row stride of the animData sheet: srcIndex = srcRow * 16 + srcCol.
     */
    int sheetCols = 16;
    /**
     * Ticks spent in state 4, indexed by activeItem; startAction reads only indices 1 to 4.
     */
    final int[] actionDurations = {12, 8, 8, 24, 8};
    /**
     * Jetpack bob, indexed by (animTick >> 1) & 3, so the offset changes every second tick.
     */
    final int[] hoverSteps = {-1, 0, 1, 0};
    final int[] flightFrames = {10, 12};
    /**
     * Even frame numbers; adding facing (0 right, 1 left) picks the mirrored frame next to each.
     */
    final int[] walkFrames = {0, 2, 4, 6};
    final int[] ladderFrames = {122, 123, 124, 125, 126, 127};
    /**
     * Twelve entries read as hitFrames[animTick >> 1] while updateHit runs animTick from 0 to 23.
     */
    final int[] hitFrames = {128, 130, 132, 134, 136, 134, 136, 134, 136, 134, 136, 138};
    final int[] itemUseFrames = {10, 12};
    /**
     * Read as fallSteps[actionTimer - 1] while actionTimer counts down from 12, so a jump runs
     * from the end of the table: up 6, 4, 4, 2, 2, two still ticks, then down to 6. The steps sum
     * to zero.
     */
    final int[] fallSteps = {6, 4, 4, 2, 2, 0, 0, -2, -2, -4, -4, -6};
    /**
     * Walker vertical bob, read with index & 7; the eight steps sum to zero.
     */
    final int[] wanderSteps = {-1, 0, 1, 0, 1, 0, -1, 0};
    /**
     * Read from the last index down by Dropper: first up 3, then level, then down 3; the steps sum
     * to zero.
     */
    int[] dropOffsets = {3, 2, 2, 1, 1, 0, 0, 0, -1, -1, -2, -2, -3};

    // indexed by tile value + 128
    final short[] tileFlagTable = {0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 2048, 2048, 2048, 2048, 0, 0, 0, 0, 1, 1, 1, 0, 0,
            2048, 2048, 2048, 2048, 1, 0, 0, 4096, 4352, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 2048, 2048, 4608, 4864, 0, 0, 0, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1,
            1, 1, 3, 0, 0, 4, 4, 0, 0, 1, 1, 0, 0, 32, 288, 8, 264, 128, 384, 1, 1, 64, 320, 16, 272, 1, 0, 0, 0, 0,
            0, 0, 0, 0, 1, 0, 0, 4, 4, 4, 4, 0, 0, 0, 0, 544, 800, 520, 776, 640, 896, 1, 1, 576, 832, 528, 784, 1,
            0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 2048, 2048, 2048, 2048, 2048, 2048,
            0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1};



    // SCRIPT VARIABLES ***********************************
    int[] scriptData;
    /**
     * Script playback state; scriptIndex points at the current (input, duration) pair.
     */
    int scriptTimer, scriptIndex, scriptActive = 0;

    /**
     * Input codes read by stepScript: 1 right, 2 up, 3 left, 0 stop, 4 end the ending walk. The
     * intro walks right for 92 ticks, then goes up, right and stops.
     */
    int[] introScript = {1, 92, 2, 1, 1, 30, 0, 0};
    int[] endingScript = {2, 13, 3, 68, 2, 1, 3, 16, 2, 1, 3, 6, 4, 0};
    /**
     * Set after the help screen has been shown once, so later title menus go straight to the main
     * menu.
     */
    int menuShown = 0;

    // INPUT VARIABLES ************************************
    int keyDirX, keyDirY, keyAction;

    // STATES VARIABLES **********************************
    int menuOpen, menuPending, menuPhase, prevMenuPhase, savedState;
    int deathStep, deathTimer;
    int hitStep, hitTimer;
    int offsetStep = -48;


    // SETTINGS VARIABLES *********************************
    byte[] settings = {1, 1, 0};


    /**
     * initDisplay must run before the thread starts, because run and gameLoop use renderer and
     * menu right away.
     */
    public GameCanvas(Game gameRef) {
        super();

	// Holds the largest stage after padding; buildStage fills the unused tail with tile 2.
	tileBuffer=new byte[2048];
	animData=new byte[256];
	// Placeholder size; loadStage replaces it from stageSizes before the first stage is built.
	mapCols=64;
	mapRows=12;
	stageSizes=new int[]
			{
			32,24,24,24,
            		24,32,64,12,
            		24,32,13,64,
            		40,24,24,40,
            		40,16,40,24,
            		12,64
			};
	stageNames=new String[]
			{"0","1","2","3","4","5","6","7","8","9","10"};
        game = gameRef;

        System.gc();
        initDisplay();

        System.gc();
        initResources();

        System.gc();

        thread = new Thread(this);
        thread.start();

        System.gc();
    }

    /**
     * Thread body. gameLoop returns only after exitFlag is set, and the app is then torn down.
     */
    public void run() {
        renderer.reset();
        gameLoop();
        renderer.release();
        game.destroyApp(true);
    }

    public void onResize() {
    }

    /**
     * Runs on the UI thread for each repaint and serviceRepaints from gameLoop; the menu box is
     * drawn over the scene while menu.state is nonzero.
     */
    public void paint(Graphics g) {
        if (ready != 0) {
            ready = 0;
        }
        renderer.paint(g);
        if (menu.state != 0) {
            menu.paintBox(g);
        }

    }

    /**
     * Only the latest key counts: every press first clears the stored input. Game-action keys set
     * only a direction. Number keys also set an action code that the game reads: 5 uses the item,
     * 7 cycles items, 9 ends the stage, 10 opens the pause menu. 1, 3, 7 and 9 sit on the
     * diagonals, but only 1 and 3 give a diagonal direction.
     */
    public void keyPressed(int keyCode) {
        keyDirX = 0; //movements
        keyDirY = 0;
        keyAction = 0; //key action

        switch (getGameAction(keyCode)) {
            // up & down movements
            case UP:
                keyDirX = 0;
                keyDirY = -1;
                break;
            case DOWN:
                keyDirX = 0;
                keyDirY = 1;
                break;
            // right & left movements
            case LEFT:
                keyDirX = -1;
                keyDirY = 0;
                break;
            case RIGHT:
                keyDirX = 1;
                keyDirY = 0;
                break;

        }

        // Runs after the game-action switch, so a number-key direction replaces the one set above.
        switch(keyCode)
        {
            case KEY_NUM1:
            	keyAction = 1;
            	keyDirX = -1;keyDirY = -1;
                break;
            case KEY_NUM2:
            	keyAction = 2;
            	keyDirX = 0;keyDirY = -1;
                break;
            case KEY_NUM3:
            	keyAction = 3;
            	keyDirX = 1;keyDirY = -1;
                break;
            case KEY_NUM4:
            	keyAction = 4;
            	keyDirX = -1;keyDirY = 0;
                break;
            case KEY_NUM6:
            	keyAction = 6;
            	keyDirX = 1;keyDirY = 0;
                break;
            case KEY_NUM7:
            	keyAction = 7;
                break;
            case KEY_NUM8:
            	keyAction = 8;
            	keyDirX = 0;keyDirY = 1;
                break;
            case KEY_NUM9:
            	keyAction = 9;
                break;
            // Key code -5 is handled the same as the 5 key.
            case -5:
            case KEY_NUM5:
            	keyAction = 5;
                break;
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            	keyAction = 10;
                break;
            }
    }

    public void keyRepeated(int keyCode) {
    }

    /**
     * Releasing any key clears all input, even if another key is still held.
     */
    public void keyReleased(int keyCode) {
        keyDirX = 0;
        keyDirY = 0;
        keyAction = 0;
    }

    /**
     * Called once at the start of each loop pass so the previous-frame values are one pass old.
     */
    public void updateKeys() {
        prevDirX = dirX;
        prevDirY = dirY;
        prevAction = action;
        dirX = keyDirX;
        dirY = keyDirY;
        action = keyAction;
    }

		/**
		 * Reads up to len bytes into b and closes the stream. Any exception, including a null
		 * stream from a missing resource, is swallowed and b keeps what it held.
		 */
		void readStream( InputStream stream, byte[] b, int len ) {

		try {
			stream.read( b, 0, len );
			stream.close();
		} catch ( Exception ex ) {}
		
	}
		
		/**
		 * Reads into b from index 0 and leaves the stream open.
		 */
		void readStreamPart(InputStream stream, byte[]b,int len,int start){

	try {
		stream.read( b, 0, len );
		
	} catch ( Exception ex ) {}
		
}

/**
 * Copies the width x height block of i that starts at (x, y) into d at (x_src, y_src): i is drawn
 * offset by (x_src - x, y_src - y) and clipped to the target rectangle. d must be mutable, since
 * getGraphics on an immutable Image throws IllegalStateException.
 */
public void drawImageOn( Image i, int x, int y, Image d, int x_src, int y_src, int width, int height ) {
			Graphics g = d.getGraphics();
			g.setClip( x_src, y_src, width, height );
			g.drawImage( i, x_src - x, y_src - y,Graphics.TOP|Graphics.LEFT );
		}


    /**
     * Any stored levelCount of 0 or less, or 11 or more, is treated as 1. The play area is capped
     * at 128x128 and centred: on a 176-pixel-wide screen, offsetX = (176 - 128) / 2 = 24 and
     * screenWidth becomes 128.
     */
    public void initDisplay() {
        loadSettings();
        soundSetting = settings[0];
        vibrateSetting = settings[1];
        levelCount = settings[2];
        if (levelCount >= 11 || levelCount <= 0) {
            levelCount = 1;
        }

        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        if (screenWidth <= 128) {
            offsetX = 0;
        } else {
            offsetX = (screenWidth - 128) / 2;
            screenWidth = 128;
        }
        if (screenHeight <= 128) {
            offsetY = 0;
        } else {
            offsetY = (screenHeight - 128) / 2;
            screenHeight = 128;
        }
        renderer = new GameRenderer(this);
        menu = new OptionMenu(screenWidth, screenHeight);

        System.gc();
    }

    public void initResources() {
    }

	/**
	 * One pass per iteration: snapshot input, step the state, paint, sleep 5 ms. State 50 resets
	 * to stage 0, 51 builds the stage, 52 and 53 show its title, 54 plays, and 55 settles the
	 * phase and goes back to 51.
	 */
	public void gameLoop() {
        while (exitFlag == 0) {
            updateKeys();
            switch (state) {
                // enterWait sets 1000 but is overwritten by 50 right away, so loading moves
                // straight on to stage setup.
                case 0:
                    setDeadline(3000, 10);
                    loadLoadingArt();
                    renderer.loadSounds();
                    state++;
                    enterWait();
                    state = 50;
                    break;
                case 50:  //stage
                    resetStage();
                    // A zero-length deadline with next state 52: after 51 builds the stage and
                    // enters the wait, the next pass moves on to 52.
                    setDeadline(0, 52);
                    state++;
                    break;
                case 51:
                    beginStage();
                    idleTicks = 0;
                    ready = 1;
                    System.gc();
                    enterWait();
                    break;
                // Stages other than 0 run one update, show the level title and hold it for 2 s.
                // Stage 0 goes straight to 53.
                case 52:
                    if (stage != 0) {
                        updateEntities();
                        setDirtyFlag();
                        showMenu(0);
                        waitThen(2000, state + 1);
                    } else {
                        state++;
                    }
                    break;
                case 53:
                    closeMenu();
                    if (stage == 0) {
                        renderer.playSound(1, 0);
                    }
                    state++;
                    break;
                // Main play state. On stage 0 a fresh press at intro phase 2 opens the title menu;
                // on later stages a fresh press of 10 opens the pause menu. Any nonzero phase ends
                // play.
                case 54:
                    updateEntities();
                    setDirtyFlag();
                    if (stage != 0) handleShortcutKeys();
                    if (action != 0 && prevAction == 0 && stage == 0 && introPhase == 2) {
                        applyMenuPhase(0);
                    } else if (action == 10 && prevAction != 10 && stage != 0) {
                        applyMenuPhase(30);
                    } else if (phase != 0) {
                        state++;
                    }
                    break;
                // Before the branches, the deadline is set to 0 ms with 52 next, so the wait that
                // state 51 enters passes at once unless the completion branch sets it longer.
                case 55:  //gameOver
                    clearWorld();
                    setDeadline(0, 52);
                    // Short-circuit: lives drops only when phase is 1. Hits have already taken
                    // lives through hitPlayer, and beginStage resets lives to 2 on every start.
                    if (phase == 1 && --lives < 0) {
                        showMenu(2);
                        waitThen(3000, 60);
                    } else {
                        if (phase == 2) {
                            // Leaving stage 0 shows the loading text and stops the title music.
                            // Finishing a real stage shows the completion text, held 4 s by the
                            // longer deadline.
                            showMenu((loadedStage == 0) ? 3 : 1);
                            if (loadedStage != 0) {
                                setDeadline(4000, 52);
                            }
                            if (loadedStage != 0) {
                                renderer.playSound(3, 1);
                            } else {
                                renderer.stopSound(1);
                            }
                            stage++;
                            // After stage 10, stage 0 runs again with completed set, and
                            // startIntro then plays the ending.
                            if (stage > 10) {
                                completed = 1;
                                stage = 0;
                            }
                        }
                        // Phase 3 and phase 1 with lives left also land here, which rebuilds the
                        // same stage.
                        state = 51;
                    }
                    break;
                case 60:
                    closeMenu();
                    state = 50;
                    break;
                case 900:
                    updateMenu();
                    break;
                case 1000:
                    checkDeadline();
                    break;
                default:
                    break;
            }
            // serviceRepaints blocks until paint has run, so a frame is drawn before the next
            // update.
            repaint();
            serviceRepaints();

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
            }
        }
    }



    /**
     * The loop stops at the end of its current pass.
     */
    public void shutdown() {
        exitFlag = 1;
        saveSettings();
    }

    /**
     * The fields are copied back into the byte array before it is written.
     */
    public void saveSettings() {
        settings[0] = (byte) soundSetting;
        settings[1] = (byte) vibrateSetting;
        settings[2] = (byte) levelCount;
        writeSettings();
    }

    /**
     * Shows the loading picture first. If createImage throws, loadingImage stays null and the wait
     * loop is skipped.
     */
    public void loadLoadingArt() {
        try {
            loadingImage = Image.createImage("/gfx/Loading.png");
        } catch (IOException ignored) {}

		// the renderer clears loadingImage once it has been shown
		while (loadingImage != null) {
            // Spins until the paint path sets loadingImage to null, so the picture is on screen
            // before the slower loading below.
            repaint();
            serviceRepaints();
        }
	readStream(getClass().getResourceAsStream("/gfx/Anims.map"),animData,256);
	renderer.loadTileImages();		
        System.gc();
    }

    /**
     * loadedStage = -1 makes the next loadStage read the map again, even for stage 0.
     */
    public void resetStage() {
        stage = 0;
        loadedStage = -1;
        completed = 0;
        menuDone = 0;
    }

    /**
     * Order matters: the effect and animation pools are reset before loadStage and buildStage,
     * because spawned actors take Animation slots and some tiles start effects.
     */
    public void beginStage() {
        lives = 2;
        // Reaching a stage raises levelCount, which feeds the start-from list and is saved.
        if (stage > levelCount) {
            levelCount = stage;
        }

        initEffects();
        initAnimations();
        loadStage();
        buildStage();

        renderer.loadImages();
        renderer.onUpdate();
        renderer.onHide();
    }

    /**
     * The player and actors move before effects and animations step, so a slot an actor stops this
     * pass is freed in this same pass.
     */
    public void updateEntities() {
        updateMechanics();
        updateEffects();
        updateAnimations();
        // Counts down the 25 ticks of safety that hitPlayer grants.
        if (invulnTimer > 0) invulnTimer--;
    }

    public void setDirtyFlag() {
        pendingUpdate = 1;
    }

    /**
     * The grab shot is released before the pools are cleared, so grabIndex and grabTimer reset
     * with them.
     */
    public void clearWorld() {
        clearActors();
        clearEffects();
        clearAnimations();
    }

    /**
     * Per-stage counters and actor pools are reset on every call; the map file is read only when
     * the stage differs from loadedStage.
     */
    public void loadStage() {
	phase=0;
	gemCount=0;
	exitIndex=0;
	stopScript();
	resetIntro();
	initFloaters();
	initWalkers();
	initSpawners();
	initDroppers();
	initPlatforms();
	updateViewBounds();
	
	if(loadedStage==stage)return;

	loadedStage=stage;
		
	// Sizes come from stageSizes; for stage 3 they are 24 columns and 32 rows.
	mapCols=stageSizes[stage*2+0];
	mapRows=stageSizes[stage*2+1];

	mapData=new byte[mapCols*mapRows];

	// The map is a raw file of mapCols*mapRows tile bytes.
	readStream(getClass().getResourceAsStream("/gfx/stage"+stageNames[stage]+".map"),mapData, mapCols*mapRows);

	// Stage 0 is 32 columns wide: rows 12 to 17 are copied to rows 18 to 23, then rows 0 to 8 to
	// rows 9 to 17. The first loop must run first, because the second overwrites its source rows.
	if(stage==0){
		for(int i=0;i<192;i++)mapData[i+576]=mapData[i+384];
		for(int i=0;i<288;i++)mapData[i+288]=mapData[i+0];
	}

	// Tiles needed to cover the screen plus one: 128 / 8 + 1 = 17.
	int nc=(screenWidth/8)+1;
	int nr=(screenHeight/8)+1;

	// pad small maps so they fill the screen
	if(nc<=mapCols&&nr<=mapRows)return;

	// Start offset of the old map inside the padded one: half the missing columns, plus half the
	// missing rows times the new width.
	int xtraCols=0;

	// A dimension that already covers the screen keeps the map's own size.
	if(nc>mapCols){
		xtraCols=(nc-mapCols)/2;
	}
	else nc=mapCols;

	if(nr>mapRows){
		xtraCols+=(nr-mapRows)/2*nc;
	}
	else nr=mapRows;

	// Example: a 13x64 stage on a 128-pixel screen becomes 17x64 with two columns of padding on
	// the left.
	byte[] nd=new byte[nc*nr];

	// Padding is tile 1, which checkTile treats as leaving the stage.
	for(int i=0;i<nd.length;i++)nd[i]=(byte)1;

	for(int i=0;i<mapRows;i++)
    for(int j=0;j<mapCols;j++)
		nd[xtraCols+i*nc+j]=mapData[i*mapCols+j];

	mapData=nd;
	mapCols=nc;mapRows=nr;
}

	/**
	 * The title, rocket and flame start inactive until updateIntro moves them.
	 */
	public void resetIntro(){
	introActive=0;
	rocketState=-1;
	flameFrame=-1;
	titleState=-1;
}

    /**
     * Scans the fresh tileBuffer copy for marker tiles. Negative bytes spawn platforms, walkers,
     * floaters and the player start and are cleared to 0; other codes count gems, add spawners,
     * find the exit or start looping tile animations. Tile i is at pixel ((i % mapCols) * 8, (i /
     * mapCols) * 8).
     */
    public void buildStage() {
	resetPlayer();

	if(stage==0){
		startIntro();
		showBackground=0;
	}
	else showBackground=1;	

	// Bytes past mapData get 2, so the neighbour reads below that look past the last row still
	// land inside the buffer.
	for(int i=0;i<tileBuffer.length;i++)tileBuffer[i]=(i<mapData.length)?mapData[i]:(byte)2;

	for(int i=0;i<mapCols*mapRows;i++){

		switch(tileBuffer[i]){
			case -4:
				addPlatform((i%mapCols)*8,(i/mapCols)*8);
				tileBuffer[i]=(byte)0;
			break;

			case -3:
				addWalker((i%mapCols)*8,(i/mapCols)*8);
				tileBuffer[i]=(byte)0;
			break;

			case -2:
				addFloater((i%mapCols)*8,(i/mapCols)*8);
				tileBuffer[i]=(byte)0;
			break;

			case -1: // player start
				// Puts the player's feet (playerY + 24) at the bottom of the row below the marker.
				playerY=i/mapCols*8-8;
				playerX=i%mapCols*8;

				// The start marker becomes 0x42 when 0x43 is to its right, and 0 otherwise.
				if(tileBuffer[i+1]==(byte)(0x43))tileBuffer[i]=(byte)0x42;
				else tileBuffer[i]=(byte)0;

			break;
			// gemCount counts down as gems are collected, and the exit opens when it reaches 0.
			case 0x2C: //GEM
				gemCount++;
			break;
			case 0x37:
				// The tile index is passed as the spawner's kind, which Spawner later uses as its
				// effect target. It spawns 3 px right of and 2 px above the tile.
				addSpawner(i,(i%mapCols)*8+3,(i/mapCols)*8-2);
			break;
			case 0x50:
				// Exit rule: the tile below must be 0x26, and neither the tile left of that one
				// nor the one two to its right may be 0x28.
				if(
					(tileBuffer[i+mapCols]==(byte)(0x26))&&
					(tileBuffer[i+mapCols-1]!=(byte)(0x28))&&
					(tileBuffer[i+mapCols+2]!=(byte)(0x28))
				)exitIndex=i+mapCols;
			break;

			case (byte)(0x74):
				addEffect(i,0,7,2,3,8,1,1,40);
			break;

			case 0x7D:
				// The mask keeps the index in 0..15; it is never reset, so later stages go on
				// through the sequence.
				loopDelayIndex&=0x0F;
				// Both the loop gap and the first wait come from the same delay, and the index
				// moves on once per tile.
				addEffect(i,0,13,2,2,5,2,1,loopDelays[loopDelayIndex]*6,loopDelays[loopDelayIndex++]*6);
			break;
		}
	}
	

    }

    /**
     * The player moves first, so enemy and platform checks see this tick's position; the camera
     * follows last.
     */
    public void updateMechanics() {
        // updatePose calls updatePlayer, so a hidden player (stage 0 before the intro shows it)
        // does not move at all.
        if (playerVisible != 0) updatePose();
        if (fireTimer != 0) updateFire();
        if (grabTimer != 0) updateGrab();
        if (introActive != 0) updateIntro();

        updateFloaters();
        updateWalkers();
        updateSpawners();
        updateDroppers();
        updatePlatforms();
        clampCamera();
    }

    public void clearActors() {
        if (grabTimer != 0) {
            releaseGrab();
        }
        clearFloaters();
        clearWalkers();
        clearSpawners();
        clearDroppers();
        clearPlatforms();
    }

    /**
     * Centre offsets are half the view less half the 16x24 sprite: a 128x128 view gives 56 and 52.
     */
    public void updateViewBounds() {
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        centerX = viewWidth / 2 - 8;
        centerY = viewHeight / 2 - 12;
    }

    /**
     * Keeps the view inside the map. A 32-column map is 256 px wide, so cameraX stays within
     * 0..128 on a 128-pixel view.
     */
    public void clampCamera() {
	cameraX=playerX-centerX;
	cameraY=playerY-centerY;

	if(cameraX>mapCols*8-viewWidth)cameraX=mapCols*8-viewWidth;	
	if(cameraX<0)cameraX=0;


	if(cameraY>mapRows*8-viewHeight)cameraY=mapRows*8-viewHeight;	
	if(cameraY<0)cameraY=0;
    }

	/**
	 * The player is hidden on stage 0 until the intro shows it.
	 */
	public void resetPlayer(){
	hoverOffset=0;
	facing=0;
	playerState=0;
	activeItem=0;
	actionTimer=0;
	animTick=0;
	poseFrame=0;
	playerX=40;
	playerY=8;
	jetpackFuel=0;
	ridingPlatform=0;
	playerVisible=stage!=0?1:0;
}

	/**
	 * Picks the sprite frame from state, item row (activeItem * 16), facing and animTick. Example:
	 * item 2, facing left, animTick 5 in walk gives walkFrames[2] = 4, so 32 + 1 + 4 = 37.
	 */
	public void updatePose(){
	updatePlayer();
	poseFrame=0;

	// Keeps animTick within 0..1023 so the frame lookups stay bounded.
	animTick&=0x3FF;

	switch(playerState){
		case 0:
			poseFrame=activeItem*16+facing+walkFrames[(animTick>>1)&3];
			// While falling, the walk cycle is replaced by frame 8 of the item row.
			if(falling==1)poseFrame = activeItem*16+facing+8;
		break;
		case 1:
			poseFrame=activeItem*16+facing+8;
		break;

		case 2:
			while(animTick>=6)animTick-=6;

			// animTick has been reduced below 6 just above, so this index stays in range.
			poseFrame=ladderFrames[animTick];
		break;

		case 3:
			poseFrame=facing+flightFrames[animTick&1];
		break;

		case 4:
			poseFrame=activeItem*16+facing+itemUseFrames[(animTick>>2)&1];
		break;

		case 5:
			// Dying uses even frames from 80; updateDying stops animTick at 41, so the last frame
			// is 80 + 40 + facing.
			poseFrame=80+(animTick&~1)+facing;
		break;

		case 6:
			// animTick stays within 0..23 here, so the index is 0..11.
			poseFrame=hitFrames[animTick>>1]+facing;
		break;
	}

}	

	/**
	 * Checks the map edges, then tile contact, then script input, then runs the handler for the
	 * current state. Gravity applies only in states 0 and 6, or in state 1 once the jump ends,
	 * when no platform carries the player.
	 */
	public void updatePlayer(){
	// Bitwise OR of the three tests, so all are evaluated; reaching the right edge or passing the
	// left or top edge finishes the stage.
	if(((playerX==mapCols*8)|(playerX<=-16)|(playerY<=-20))){
		endStage();
		return;
	}	

	checkCollisions();

	// The script writes dirX and dirY here, before the state handlers read them.
	if(scriptActive!=0)stepScript();

	if(playerState==5){updateDying();return;}
	if(playerState==4){tickAction();return;}
	if(playerState==3){updateFlight();return;}
	if(playerState==2){updateRope();return;} //rope climb
	// updateJump returns false on its last tick, so gravity and walking also run in that tick.
	if(playerState==1&&updateJump())return; //jump

	falling=0;
	// Ground is any of flag bits 1, 2 or 4 across the feet, x + 2 to x + 13, one pixel below the
	// sprite.
	if(ridingPlatform==0 && tileMask(playerX+2,playerY+24,11,0,7)==0){ //apply gravity - falling

		playerY+=2;
		falling=1;

		// The jetpack (item 4) can be started in mid-air on a fresh press of 5.
		if(activeItem==4&&action==5&&prevAction!=5)startAction();

		return;
	}

	// Cleared after the gravity check; MovingPlatform sets it again later in the same tick if the
	// player still stands on it.
	ridingPlatform=0;

	if(playerState==6){updateHit();return;} //block hit

	if(action==5&&prevAction!=5)startAction();

	if(playerState==0){
		checkCrumblingBlocks();
		checkSwitch();
		handleWalk(); //walk
	}
}

    /**
     * Starts the item action on a fresh press of 5; with activeItem 0 nothing happens. Item 3
     * breaks blocks at once. It probes two columns ahead at two heights: facing right at x + 18
     * and x + 26, facing left at x - 4 and x - 12.
     */
    public void startAction() {
	switch(activeItem){
		case 1:
			playerState=4;
			actionTimer=actionDurations[activeItem];
			animTick=0;
		break;

		case 2:
			playerState=4;
			actionTimer=actionDurations[activeItem];
			animTick=0;
		break;

		case 3:
			renderer.vibrate();
			// tileFlags leaves the probed tile in tileIndex, which addEffect uses as the target of
			// the 6-frame one-shot break effect.
			if((tileFlags(playerX+18-facing*22,playerY+8)&0x02)==2)addEffect(tileIndex,0,0,1,1,6,3,0);
			if((tileFlags(playerX+18-facing*22,playerY+16)&0x02)==2)addEffect(tileIndex,0,0,1,1,6,3,0);
			if((tileFlags(playerX+26-facing*38,playerY+8)&0x02)==2)addEffect(tileIndex,0,0,1,1,6,3,0);
			if((tileFlags(playerX+26-facing*38,playerY+16)&0x02)==2)addEffect(tileIndex,0,0,1,1,6,3,0);
			playerState=4;
			actionTimer=actionDurations[activeItem];
			animTick=0;
		break;

		case 4:
			playerState=4;
			actionTimer=actionDurations[activeItem];
			animTick=0;
		break;
	}
}

	/**
	 * Plays the item animation; item 3 runs it twice as fast. When actionTimer runs out, the grab
	 * starts (1), the blast fires (2) or the jetpack starts (4). The other items then drop back to
	 * walking with activeItem cleared, so each pickup is used once.
	 */
	public void tickAction() {
	switch(activeItem){
		case 1:
			animTick++;
		break;

		case 2:
			animTick++;
		break;

		case 3:
			animTick+=2;
		break;

		case 4:
			animTick++;
		break;

		default: return;
	}

	if (--actionTimer > 0) return;
	switch (activeItem) {
		case 1:
			startGrab();
		break;

		case 2:
			fireWeapon();
		break;

		case 4:
			// The jetpack keeps activeItem 4 and gets 80 ticks of fuel; it returns before the
			// reset below.
			playerState = 3;
			animTick = 0;
			jetpackFuel = 80;
			return;
	}
	playerState = 0;
	activeItem = 0;
}

    /**
     * Moves 2 px per tick unless a solid tile (bit 1) lies in the 15-px-high strip just outside
     * the body. Down enters the ladder only when both foot corners sit over ladder tiles (bit 4);
     * up does the same one tile higher, and otherwise starts a 12-tick jump.
     */
    public void handleWalk() {
	if(dirX==-1){
		facing=1;
		if(tileMask(playerX-1,playerY+8,0,15,1)==0)playerX-=2;
		animTick++;
	}
	else if(dirX==1){
		facing=0;
		if(tileMask(playerX+16,playerY+8,0,15,1)==0)playerX+=2;
		animTick++;
	}
	if       (dirY==1){if(((tileFlags(playerX+2,playerY+24)&0x04)!=0)&&((tileFlags(playerX+13,playerY+24)&0x04)!=0)){playerState=2;animTick=0;}}
	else if(dirY==-1){
			if(((tileFlags(playerX+2,playerY+22)&0x04)!=0)&&((tileFlags(playerX+13,playerY+22)&0x04)!=0)){playerState=2;animTick=0;}
			else{playerState=1;actionTimer=12;animTick=0;}
 
	}
}

    /**
     * Each tick moves 2 px in any held direction, and down lands when ground is below. Landing
     * snaps y down to a multiple of 8 (37 becomes 32); running out of fuel snaps it to a multiple
     * of 4 instead.
     */
    public void updateFlight() {
	hoverOffset=hoverSteps[animTick>>1&3];

	if(dirX==-1){
		facing=1;
		if(tileMask(playerX-1,playerY+10,0,10,1)==0)playerX-=2;
	}
	else if(dirX==1){
		facing=0;
		if(tileMask(playerX+16,playerY+10,0,10,1)==0)playerX+=2;
	}

	if       (dirY==-1){
			if(tileMask(playerX+2,playerY+4,11,0,1)==0)playerY-=2;
	}
	else if(dirY==1)
		if(tileMask(playerX+2,playerY+24,11,0,1)!=0){
			playerState=0;
			activeItem=0;
			hoverOffset=0;
			playerY&=0xFFFFF8;
			jetpackFuel=0;
			return;
		}
		else playerY+=2;

	animTick++;

	if(--jetpackFuel==0){
		playerState=0;
		activeItem=0;
		hoverOffset=0;
		playerY&=0xFFFFFC;
	}
}

    /**
     * Climbs 2 px per tick while ladder tiles (bit 4) remain. Leaving at the top also clears
     * keyDirY, so the held up key does not start a jump on the next tick; any sideways input lets
     * go.
     */
    public void updateRope() {
	if       (dirY==-1){
			if(tileMask(playerX,playerY+22,15,0,4)!=0){playerY-=2;animTick++;}
			else{playerState=0;keyDirY=0;}
	}
	else if(dirY==1){
		if(tileMask(playerX,playerY+24,15,0,4)!=0){playerY+=2;animTick++;}
		else playerState=0;
	}
	if       (dirX==-1||dirX==1)playerState=0;
}

	/**
	 * Starts the death sequence: updateDying plays 42 frame ticks, then waits 32 ticks before
	 * setting phase 3.
	 */
	public void startDying(){
	renderer.vibrate();
	playerState=5;
	animTick=0;
	deathStep=0;
}

    public void updateDying()
    {
        switch(deathStep)
        {
        case 0: 
            if (++animTick < 42) break;
            // Steps back to 41 so the pose stays on the last dying frame during the wait.
            animTick--;
            deathStep++;
            deathTimer = 32;
            break;
        case 1: 
            if (--deathTimer > 0) break;
            phase = 3;
            break;
        }
    }

	/**
	 * Same two-step pattern as dying: 24 ticks of hit frames, a 32-tick wait, then phase 3 to
	 * retry the stage.
	 */
	public void startHit(){
	playerState=6;
	animTick=0;
	hitStep=0;
	renderer.playSound(0,1);
}

    public void updateHit()
    {
    	switch (hitStep) {
		case 0:
			if (++animTick < 24) break;
			// Steps back to 23 so hitFrames[23 >> 1] = hitFrames[11] stays in range.
			animTick--;
			hitStep++;
			hitTimer = 32;
			break;
		case 1:
			if (--hitTimer > 0) break;
			phase = 3;
			break;
		}
	}

    /**
     * Moves along fallSteps and 2 px per tick in the facing direction. When the head hits a tile
     * while rising, actionTimer jumps to 6, so the next tick starts falling. Landing early sets it
     * to 1, which ends the jump this tick. Returns true while the jump goes on.
     */
    public boolean updateJump()
    {
        int a = fallSteps[actionTimer - 1];
        if (a < 0) {
            if (tileMask(playerX + 2, playerY + 14 + a, 11, 0, 1) == 0)
                playerY += a; else
                actionTimer = 6;
        } else
        if (a > 0) 
        	if (tileMask(playerX, playerY + 23 + a, 15, 0, 1) == 0)
                playerY += a; else
                actionTimer = 1;
        // Facing right checks x + 16 and moves +2; facing left checks x - 1 and moves -2.
        if (tileMask(playerX + 16 - facing * 17, playerY + 14, 0, 9, 1) == 0)
            playerX += 2 - facing * 4;
        animTick++;
        if (--actionTimer < 1){
            playerState = 0;
            return false;
        }
		return true;
	}

	/**
	 * The player's hit box runs from x + 2 to x + 13 and y + 10 to y + 21, and the edges count as
	 * touching.
	 */
	public boolean overlapsPlayer(int x,int y,int w,int h){
	if((playerX+2<=x+w)&&(playerX+13>=x)&&(playerY+10<=y+h)&&(playerY+21>=y))return true;
	else return false;
}

	/**
	 * A touch while not invulnerable costs a life and gives 25 ticks of safety. It returns true
	 * only once lives would drop below 0, so with 2 lives it takes three touches before the caller
	 * starts the hit sequence.
	 */
	public boolean hitPlayer(int x,int y,int w,int h){
	if(invulnTimer==0&&overlapsPlayer(x,y,w,h)){
		lives--;
		if(lives<0){
			lives=0;
			return true;
		}
		else invulnTimer=25;
	}
	return false;
}

	/**
	 * Tests the four corners of the hit box. The player's own blast also hurts while fireTimer is
	 * between 5 and 19.
	 */
	public void checkCollisions(){
	checkTile(playerX+4,playerY+10);
	checkTile(playerX+11,playerY+10);
	checkTile(playerX+4,playerY+21);
	checkTile(playerX+11,playerY+21);


	if((fireTimer<20)&&(fireTimer>4)&&(overlapsPlayer(fireX+4,fireY+4,8,8))&&(playerState!=6))startHit();
}

	public void checkTile(int x,int y){
	touchedFlags=tileFlags(x,y);

	// tileIndex comes from the tileFlags call above. Tile 1, including map padding, ends the stage
	// unless the player is in the hit state.
	if(tileBuffer[tileIndex]==1&&playerState!=6)endStage();
	else{
		// Pickup bits are 0x10F8; pickups happen only while walking, jumping or flying.
		if(((touchedFlags&0x10F8)!=0)&&((playerState==0)||(playerState==1)||(playerState==3)))collectTile();

		if(((touchedFlags&0x0800)!=0)&&(playerState!=6))startHit();
	}
}	

	/**
	 * With an item in hand, only gems (0x0008) and extra lives (0x1000) can be taken. A pickup
	 * covers 2x2 tiles, and bits 0x0300 tell which quarter was touched, so tileIndex moves back to
	 * the top-left tile before all four are cleared.
	 */
	public void collectTile(){
	if((activeItem==0)||(touchedFlags&0x1008)!=0){
			
		// 0x100 is a right-hand quarter (one column back), 0x200 a bottom quarter (one row back),
		// and 0x300 the bottom-right (both).
		if((touchedFlags&0x0300)==0x100)tileIndex--;
		if((touchedFlags&0x0300)==0x200)tileIndex-=mapCols;
		if((touchedFlags&0x0300)==0x300)tileIndex-=mapCols+1;

		tileBuffer[tileIndex]=0;
		tileBuffer[tileIndex+1]=0;
		tileBuffer[tileIndex+mapCols]=0;
		tileBuffer[tileIndex+mapCols+1]=0;

		// Pickup type is matched on the whole masked value, so each pickup is expected to carry a
		// single type bit.
		if((touchedFlags&0x10F8)==0x0008){
			gemCount--;
			// Taking the last gem plays the opening effect at the exit found by buildStage, if
			// there is one.
			if(gemCount==0&&exitIndex!=0)addEffect(exitIndex,0,2,2,4,4,4,0);
		}
		if((touchedFlags&0x10F8)==0x1000)if(lives<9)lives++;
		if((touchedFlags&0x10F8)==0x0010)activeItem=1;
		if((touchedFlags&0x10F8)==0x0040)activeItem=2;
		if((touchedFlags&0x10F8)==0x0020)activeItem=3;
		// The jetpack refills fuel when picked up, and updateFlight counts it down.
		if((touchedFlags&0x10F8)==0x0080){activeItem=4;jetpackFuel=80;}

	renderer.playSound(2,1); //sound
	}
}

	/**
	 * The blast is centred 5 px right of the player, or 6 px left when facing left. fireTile is
	 * the tile in the row just below the feet, under the blast.
	 */
	public void fireWeapon(){
	fireX=playerX+5-facing*11;
	fireY=playerY;
	addAnimation(fireX,fireY+8,0,6,2,0);
	fireTile=(playerY+28)/8*mapCols+(8+playerX+5-facing*11)/8;

	// updateFire counts this down: second animation at 20, block breaking at 14, and player and
	// enemy damage from 19 to 5.
	fireTimer=32;
}

	public void updateFire(){
	if(fireTimer==20){
			addAnimation(fireX,fireY+16,6,10,2,0);
			renderer.vibrate();
		}

		if(--fireTimer==14){
			// Breaks blocks (bit 2) left, centre and right in the fireTile row and diagonally up
			// on each side, each with the same break effect the hammer uses.
			if((tileFlagTable[tileBuffer[fireTile-1]+128]&0x02)==2)	addEffect(fireTile-1	     ,0,0,1,1,6,3,0);
			if((tileFlagTable[tileBuffer[fireTile+0]+128]&0x02)==2)	addEffect(fireTile+0	     ,0,0,1,1,6,3,0);
			if((tileFlagTable[tileBuffer[fireTile+1]+128]&0x02)==2)	addEffect(fireTile+1	     ,0,0,1,1,6,3,0);
			if((tileFlagTable[tileBuffer[fireTile-mapCols-1]+128]&0x02)==2)	addEffect(fireTile-mapCols-1,0,0,1,1,6,3,0);
			if((tileFlagTable[tileBuffer[fireTile-mapCols+1]+128]&0x02)==2)	addEffect(fireTile-mapCols+1,0,0,1,1,6,3,0);
		}
}

	/**
	 * Starts a looping 4-frame shot with a 200-tick life that moves 4 px per tick in the facing
	 * direction. If the animation pool is full, no grab starts.
	 */
	public void startGrab(){
	if(grabIndex!=-1)releaseGrab();

	grabIndex=addAnimation(playerX+5-facing*11,playerY+14,16,4,1,1);
	if(grabIndex==-1)return;

	grabDir=facing==0?4:-4;
	grabTimer=200;
}

	public void updateGrab(){
	if(--grabTimer==0)releaseGrab();
	else{
		// The shot stops on its timer or when it meets solid or breakable tiles (bits 1 and 2)
		// near its front.
		if(tileMask(animations[grabIndex].x+3,animations[grabIndex].y-2,10,0,3)!=0)releaseGrab();
		else animations[grabIndex].x+=grabDir;
	}
}

	/**
	 * stopAnimation only marks the slot; updateAnimations frees it on a later pass.
	 */
	public void releaseGrab(){
	stopAnimation(grabIndex);
	grabIndex=-1;
	grabTimer=0;
}

    /**
     * Turns a pixel point into a tile index, stores it in tileIndex and returns its flags. Flag
     * bits as the code uses them: 1 solid, 2 breakable, 4 ladder, 0x0008 gem, 0x10 to 0x80 items,
     * 0x1000 life, 0x0300 pickup quarter, 0x0800 hazard. Bytes are signed, hence the +128.
     */
    public int tileFlags(int rawX, int rawY) {
        if (rawY < 0) rawY = 0;
        // Negative coordinates clamp to 0. While the player is within 16 px of the right edge,
        // points there are forced into the last column.
        if (rawX < 0)
            rawX = 0;
        else if (rawX >= mapCols * 8 - 16 && playerX >= mapCols * 8 - 16) rawX = mapCols * 8 - 8;
        tileIndex = rawY / 8 * mapCols + rawX / 8;
        return tileFlagTable[tileBuffer[tileIndex] + 128];
    }

    /**
     * ORs the flags of every tile the rectangle from (x, y) to (x + w, y + h) touches, edges
     * included, then applies mask. Example: x = 10, w = 11 spans columns 1 to 2, so xTiles = 1 and
     * two columns are read; w = 0 reads one column.
     */
    public int tileMask(int rawX, int rawY, int rawWidth, int rawHeight, int mask) {
        if (rawY < 0) rawY = 0;
        if (rawX < 0)
            rawX = 0;
        else if (rawX >= mapCols * 8 - 16 && playerX >= mapCols * 8 - 16) rawX = mapCols * 8 - 8;
        int ts = rawY / 8 * mapCols + rawX / 8;
        int xTiles = (rawX + rawWidth) / 8 - rawX / 8;
        int yTiles = (rawY + rawHeight) / 8 - rawY / 8;
        int flags = 0;
        // Both counts run down to 0, so xTiles + 1 columns and yTiles + 1 rows are visited.
        for(;yTiles>-1;yTiles--) {
			for(int i=xTiles;i>-1;i--){
				flags|=tileFlagTable[tileBuffer[ts+i]+128];
			}
			ts+=mapCols;
        }
        return flags & mask;
    }

	/**
	 * Looks at the tile in front of the feet. A 0xB2 switch is used up and opens the door three
	 * rows up, on the right when 0x26 lies to its right, or on the left when 0x27 lies to its
	 * left.
	 */
	public void checkSwitch(){
	tileFlags(playerX+12-8*facing,playerY+20);

	if(tileBuffer[tileIndex]==(byte)0xB2){
		tileBuffer[tileIndex]=(byte)0;

		if((tileBuffer[tileIndex+1]  )==(byte)(0x26))addEffect(tileIndex-3*mapCols+1,0,2,2,4,4,4,0);
		else
		if((tileBuffer[tileIndex-1])==(byte)(0x27))addEffect(tileIndex-3*mapCols-2,0,2,2,4,4,4,0);
	}

}
	/**
	 * Checks the tile under the left, middle and right of the feet. A 0x3F block becomes 0xA4 at
	 * once, so it triggers only once, and then plays a 5-frame crumble effect.
	 */
	public void checkCrumblingBlocks(){
	tileFlags(playerX+2,playerY+24);

	if(tileBuffer[tileIndex]==(byte)(0x3F)){
		tileBuffer[tileIndex]=(byte)0xA4;
		addEffect(tileIndex,1,1,1,1,5,2,0);
	}

	tileFlags(playerX+8,playerY+24);
	if(tileBuffer[tileIndex]==(byte)(0x3F)){
		tileBuffer[tileIndex]=(byte)0xA4;
		addEffect(tileIndex,1,1,1,1,5,2,0);
	}

	tileFlags(playerX+13,playerY+24);
	if(tileBuffer[tileIndex]==(byte)(0x3F)){
		tileBuffer[tileIndex]=(byte)0xA4;
		addEffect(tileIndex,1,1,1,1,5,2,0);
	}
}

    /**
     * Takes a free slot, or returns -1 when all 32 are busy. delayLeft starts at 0, so the first
     * update draws frame 0 at once.
     */
    public int addEffect(int destIndex, int srcCol, int srcRow, int frameW, 
                          int frameH, int frameCount, int speed, int mode) {
        if (effectCount == maxEffects) return -1;
        int slot = effectOrder[effectCount++];
        effects[slot] = new TileAnim();
        effects[slot].destIndex = destIndex;
        // Example: column 0, row 13 gives source byte 13 * 16 = 208.
        effects[slot].srcIndex = srcRow * sheetCols + srcCol;
        effects[slot].frameW = frameW;
        effects[slot].frameH = frameH;
        effects[slot].framesLeft = frameCount;
        effects[slot].totalFrames = frameCount;
        effects[slot].frameNo = 0;
        effects[slot].frameDelay = speed;
        effects[slot].delayLeft = 0;
        effects[slot].mode = mode;
        return slot;
    }

    /**
     * advance is extra delay added after each full loop in mode 1.
     */
    public int addEffect(int destIndex, int srcCol, int srcRow, int frameW, 
                          int frameH, int frameCount, int speed, int mode, int advance) {
        int i = addEffect(destIndex, srcCol, srcRow, frameW, frameH, frameCount, speed, mode);
        if (i != -1) effects[i].advance = advance;
        return i;
    }

    /**
     * delay holds off the first frame; the 0x7D tiles pass loopDelays[n] * 6 as both the gap and
     * the first wait.
     */
    public int addEffect(int destIndex, int srcCol, int srcRow, int frameW, 
                          int frameH, int frameCount, int speed, int mode, int advance, int delay) {
        int i = addEffect(destIndex, srcCol, srcRow, frameW, frameH, frameCount, speed, mode);
        if (i != -1) {
            effects[i].advance = advance;
            effects[i].delayLeft = delay;
        }
        return i;
    }

    public void initEffects() {
        effectCount = 0;
        effectOrder = new int[maxEffects];
        effects = new TileAnim[maxEffects];
        // Fills the order array with 0 to 31 so every slot starts free.
        for (int i = 0; i < maxEffects; i++) effectOrder[i] = i;
    }

    /**
     * Only the slots and count are cleared; effectOrder still holds each index once, so it stays a
     * valid free list.
     */
    public void clearEffects() {
        for (int i = 0; i < maxEffects; i++) {
            effects[i] = null;
        }
        effectCount = 0;
    }

    /**
     * Swap-removal: with live order [4, 7, 2], if slot 7 finishes at i = 1, the order becomes [4,
     * 2] with 7 parked after the live part, and i-- makes slot 2 run in this same pass.
     */
    public void updateEffects() {
        for (int i = 0; i < effectCount; i++) {
            if (!effects[effectOrder[i]].update()) continue;
            int slot = effectOrder[i];
            effects[slot] = null;
            effectOrder[i] = effectOrder[--effectCount];
            effectOrder[effectCount] = slot;
            i--;
        }
    }

    /**
     * Returns the slot or -1 when full. delayLeft starts at delay, so frame 0 shows for delay + 1
     * updates before the first step.
     */
    public int addAnimation(int x, int y, int frameBase, int frames, int delay, int mode) {
        int slot;
        if (animCount == maxAnimations) return -1;
        slot = animOrder[animCount++];
        animations[slot] = new Animation();
        animations[slot].x = x;
        animations[slot].y = y;
        animations[slot].frameBase = frameBase;
        animations[slot].framesLeft = frames;
        animations[slot].totalFrames = frames;
        animations[slot].frameNo = 0;
        animations[slot].delay = delay;
        animations[slot].delayLeft = delay;
        animations[slot].mode = mode;
        return slot;
    }

    public void initAnimations() {
        animCount = 0;
        animOrder = new int[maxAnimations];
        animations = new Animation[maxAnimations];
        for (int i = 0; i < maxAnimations; i++) animOrder[i] = i;
    }

    /**
     * Mode -1 makes the next step return done; clearing paused lets a frozen walker's slot reach
     * that check.
     */
    public void stopAnimation(int index) {
        animations[index].mode = -1;
        animations[index].paused = 0;
    }

    public void clearAnimations() {
        for (int i = 0; i < maxAnimations; i++) {
            animations[i] = null;
        }
        animCount = 0;
    }

    /**
     * Same swap-removal as updateEffects; actors keep their slot numbers, so a slot is freed only
     * after its actor has stopped it.
     */
    public void updateAnimations() {
        for (int i = 0; i < animCount; i++) {
            if (!animations[animOrder[i]].update()) continue;
            int slot = animOrder[i];
            animations[slot] = null;
            animOrder[i] = animOrder[--animCount];
            animOrder[animCount] = slot;
            i--;
        }
    }

    /**
     * The enemy's position and its looping 4 frames from 24 live in an Animation slot; the Floater
     * only keeps its slot number and direction.
     */
    public int addFloater(int x, int y) {
        if (floaterCount == maxFloaters) return -1;
        int ai = addAnimation(x, y, 24, 4, 2, 1);
        if (ai == -1) return -1;
        int slot = floaterOrder[floaterCount++];
        floaters[slot] = new Floater();
        floaters[slot].anim = ai;
        floaters[slot].dir = 0;
        return slot;
    }

    public void initFloaters() {
        floaterCount = 0;
        floaterOrder = new int[maxFloaters];
        floaters = new Floater[maxFloaters];
        for (int i = 0; i < maxFloaters; i++) floaterOrder[i] = i;
    }
    public void clearFloaters() {
        for (int i = 0; i < maxFloaters; i++) {
            floaters[i] = null;
        }
        floaterCount = 0;
    }

    public void updateFloaters() {
        for (int i = 0; i < floaterCount; i++) {
            if (!floaters[floaterOrder[i]].update()) continue;
            int slot = floaterOrder[i];
            floaters[slot] = null;
            floaterOrder[i] = floaterOrder[--floaterCount];
            floaterOrder[floaterCount] = slot;
            i--;
        }
    }

    /**
     * Walker frames 20 to 23 run back and forth (mode 3); Walker freezes and resumes them with
     * paused.
     */
    public int addWalker(int x, int y) {
        if (walkerCount == maxWalkers) return -1;
        int ai = addAnimation(x, y, 20, 4, 2, 3);
        if (ai == -1) return -1;
        int slot = walkerOrder[walkerCount++];
        walkers[slot] = new Walker();
        walkers[slot].anim = ai;
        walkers[slot].dir = 0;
        return slot;
    }

    public void initWalkers() {
        walkerCount = 0;
        walkerOrder = new int[maxWalkers];
        walkers = new Walker[maxWalkers];
        for (int i = 0; i < maxWalkers; i++) walkerOrder[i] = i;
    }

    public void clearWalkers() {
        for (int i = 0; i < maxWalkers; i++) {
            walkers[i] = null;
        }
        walkerCount = 0;
    }

    public void updateWalkers() {
        for (int i = 0; i < walkerCount; i++) {
            if (!walkers[walkerOrder[i]].update()) continue;
            int slot = walkerOrder[i];
            walkers[slot] = null;
            walkerOrder[i] = walkerOrder[--walkerCount];
            walkerOrder[walkerCount] = slot;
            i--;
        }
    }

    /**
     * type is the tile index buildStage passes in, and it becomes the target of the spawner's tile
     * effect.
     */
    public int addSpawner(int type, int spawnX, int spawnY) {
        if (spawnerCount == maxSpawners) return -1;
        int slot = spawnerOrder[spawnerCount++];
        spawners[slot] = new Spawner();
        spawners[slot].kind = type;
        spawners[slot].spawnX = spawnX;
        spawners[slot].spawnY = spawnY;
        return slot;
    }

    public void initSpawners() {
        spawnerCount = 0;
        spawnerOrder = new int[maxSpawners];
        spawners = new Spawner[maxSpawners];
        for (int i = 0; i < maxSpawners; i++) spawnerOrder[i] = i;
    }
    public void clearSpawners() {
        for (int i = 0; i < maxSpawners; i++) {
            spawners[i] = null;
        }
        spawnerCount = 0;
    }

    public void updateSpawners() {
        for (int i = 0; i < spawnerCount; i++) {
            if (!spawners[spawnerOrder[i]].update()) continue;
            int slot = spawnerOrder[i];
            spawners[slot] = null;
            spawnerOrder[i] = spawnerOrder[--spawnerCount];
            spawnerOrder[spawnerCount] = slot;
            i--;
        }
    }

    /**
     * A one-frame drop that drifts toward the player: side is 1 when the player's centre (x + 8)
     * is at or right of the drop's x + 5. step starts at the last dropOffsets index.
     */
    public int addDropper(int x, int y) {
        if (dropperCount == maxDroppers) return -1;
        int ai = addAnimation(x, y, 28, 1, 2, 1);
        if (ai == -1) return -1;
        int slot = dropperOrder[dropperCount++];
        droppers[slot] = new Dropper();
        droppers[slot].anim = ai;
        droppers[slot].side = playerX + 8 >= x + 5 ? 1 : 0;
        droppers[slot].step = dropOffsets.length - 1;
        droppers[slot].phase = 0;
        return slot;
    }

    public void initDroppers() {
        dropperCount = 0;
        dropperOrder = new int[maxDroppers];
        droppers = new Dropper[maxDroppers];
        for (int i = 0; i < maxDroppers; i++) dropperOrder[i] = i;
    }

    public void clearDroppers() {
        for (int i = 0; i < maxDroppers; i++) {
            droppers[i] = null;
        }
        dropperCount = 0;
    }

    public void updateDroppers() {
        for (int i = 0; i < dropperCount; i++) {
            if (!droppers[dropperOrder[i]].update()) continue;
            int slot = dropperOrder[i];
            droppers[slot] = null;
            dropperOrder[i] = dropperOrder[--dropperCount];
            dropperOrder[dropperCount] = slot;
            i--;
        }
    }

    /**
     * Two 16-px halves with frames 32 and 33 side by side make a 32-px platform; animA holds the
     * position that counts.
     */
    public int addPlatform(int x, int y) {
        if (platformCount == maxPlatforms) return -1;
        int animA = addAnimation(x, y, 32, 1, 2, 1);
        if (animA == -1) return -1;
        int animB = addAnimation(x + 16, y, 33, 1, 2, 1);
        if (animB == -1) return -1;
        int slot = platformOrder[platformCount++];
        platforms[slot] = new MovingPlatform();
        platforms[slot].animA = animA;
        platforms[slot].animB = animB;
        return slot;
    }

    public void initPlatforms() {
        platformCount = 0;
        platformOrder = new int[maxPlatforms];
        platforms = new MovingPlatform[maxPlatforms];
        for (int i = 0; i < maxPlatforms; i++) platformOrder[i] = i;
    }

    public void clearPlatforms() {
        for (int i = 0; i < maxPlatforms; i++) {
            platforms[i] = null;
        }
        platformCount = 0;
    }

    public void updatePlatforms() {
        for (int i = 0; i < platformCount; i++) {
            if (!platforms[platformOrder[i]].update()) continue;
            int slot = platformOrder[i];
            platforms[slot] = null;
            platformOrder[i] = platformOrder[--platformCount];
            platformOrder[platformCount] = slot;
            i--;
        }
    }

    /**
     * Only sets the target; the wait starts when state becomes 1000 through enterWait or waitThen.
     */
    public void setDeadline(int ms, int next) {
        nextState = next;
        deadline = System.currentTimeMillis() + ms;
    }

    public void enterWait() {
        state = 1000;
    }

    /**
     * Also used by the intro with next = state (54), which halts all updates for ms and then
     * resumes play.
     */
    public void waitThen(int ms, int next) {
        nextState = next;
        deadline = System.currentTimeMillis() + ms;
        state = 1000;
    }

    /**
     * Strict less-than, so a zero-length wait still lasts one full pass.
     */
    public void checkDeadline() {
        if (deadline < System.currentTimeMillis()) state = nextState;
    }

    /**
     * After all stages, completed makes stage 0 play the ending (phase 20) instead of the title
     * (phase 0).
     */
    public void startIntro() {
        if (completed == 0) {
            introPhase = 0;
            rocketX = 10;
            rocketY = 70;
        } else {
            introPhase = 20;
            rocketX = 10;
            rocketY = 71;
        }
        introActive = 1;
    }

	public void updateIntro(){
	// A fresh press during the rocket landing or the intro walk (phases 10 to 14) skips the intro:
	// phase 2 ends the stage and leads to stage 1.
	if((action!=0)&&(prevAction==0)&&(introPhase>=10)&&(introPhase<=14)){
		scriptActive=0;
		phase=2;
	}

  	switch(introPhase){
		// No break, so the title starts moving in the same tick.
		case 0: 
			showBackground=0;
			resetPlayer();
			titleState=0;
			titleY=128;
			introStep=0;
			introToggle=0;
			introPhase++;
		case 1:
               	int panelHeight = renderer.portaImage.getHeight();

			// The title slides up and slows as it nears its spot. With a 64-px panel on a 128-px
			// screen, it starts at 64 + 32 = 96 and ends at 32 when introStep is 90.
			titleY=(panelHeight - sinTable[introStep] * panelHeight / 256) + (screenHeight - panelHeight) / 2;

            introStep += 3;
			if(introStep>90)
            {
				introPhase++;
				menuDone = 0;
			}
		break;

		// Waits until the Start menu item sets menuDone.
		case 2:
			if(menuDone!=0){
				titleState=-1;
				introStep=0;
				introPhase=10;
			}
		break;

		case 10:
			showBackground=1;  
            // Over 91 ticks the rocket comes down from -160 to 71, and the player's y moves from
            // centerY to 122.
            rocketY = -160 + sinTable[introStep] * 231 / 256;
            // Flames appear after step 45 and grow to frame 4 at step 90, plus introToggle (0 or
            // 1) for flicker.
            flameFrame = introStep > 45 ? (introStep - 45) * 5 / 46 + introToggle : -1;
            introToggle++;
            if(introToggle==2)introToggle=0;
            playerY = centerY + sinTable[introStep] * (122-centerY) / 256;
            rocketState=0;
			if(++introStep>90){
				introStep=90;
				flameFrame=5;
				introPhase++;
			}
		break;
		// Counts the flame down from 5 one step per tick, then pauses play for 1 s.
		case 11:if(flameFrame--==0){introPhase++;waitThen(1000,state);}break;

		case 12:rocketState=1;
			introPhase++;
			waitThen(500,state);
		break;

		case 13:
			playerVisible=1;
			// Phase 14 has no case, so from then on the intro script drives the player.
			startScript(introScript);
			introPhase++;
		break;

		case 20:
			showBackground=1; 
			resetPlayer();

			// The ending starts with the player at (224, 168) facing left, the rocket in place,
			// and the ending script walking toward it.
			playerX=224;playerY=168;
			facing=1;
			playerVisible=1;
			rocketState=1;
			introStep=0;
			flameFrame=-1;
			introToggle=0;

			introPhase++;
			startScript(endingScript);
		break;

		// Reached when the ending script hits code 4 and sets phase 22.
		case 22:
			playerX=40;
			introPhase++;
			waitThen(700,state);
		break;

		case 23:
			rocketState=0;
			introPhase++;
			waitThen(1000,state);
		break;

		case 24:
			if(++flameFrame==5){
				introToggle=0;
				introStep=90;
				introPhase++;
			}
		break;

		// The rocket rises along the table from step 90 back to 0 (y 71 back to -160) with
		// flickering flames. Phase 26 holds for 20 more ticks, and phase 27 restarts the title at
		// phase 0.
		case 25:

			flameFrame=4+introToggle;
			introToggle++;
			if(introToggle==2)introToggle=0;

		    rocketY = -160 + sinTable[introStep] * 231 / 256;
			if(--introStep<0){
				introDelay=20;
				introPhase++;
			}
		break;

		case 26:
			flameFrame=4+introToggle;
			introToggle++;
			if(introToggle==2)introToggle=0;

			if(--introDelay<0){
				introPhase++;
			}
		break;

		case 27:
			introPhase=0;
		break;
	}
}	

	public void stopScript(){
	scriptActive=0;
}	
	// plays back a list of (input, duration) pairs in place of the keys
	public void startScript(int[] list){
	// The first pair's duration is loaded here; later pairs are loaded by stepScript.
	scriptData=list;
	scriptTimer=scriptData[1];
	scriptIndex=0;
	scriptActive=1;

}	

	/**
	 * Replaces real direction input each tick; action is left alone, so a key press can still skip
	 * the intro. Example: intro pair (1, 92) holds right for 92 ticks, and the pair (2, 1) then
	 * lasts two ticks, since a timer runs out only when it drops below 0.
	 */
	public void stepScript(){
	// Clears the previous and key values too, so the real keys cannot start edge-triggered moves
	// while the script runs.
	dirX=0;prevDirX=0;keyDirX=0;dirY=0;prevDirY=0;keyDirY=0;

	if(--scriptTimer<0){
		scriptIndex+= 2;
		scriptTimer=scriptData[scriptIndex+1];
	}

	switch(scriptData[scriptIndex]){
		case 0:
			scriptActive=0;
		break;

		case 1:
			dirX=1;
		break;

		case 2:
			dirY=-1;
		break;

		case 3:
			dirX=-1;
		break;

		// Ending code: the script stops, the player is hidden and the ending moves on to phase 22.
		case 4:
			scriptActive=0;
			playerVisible=0;
			introPhase=22;
		break;
	}
}

    public void clearMenuFlag() {
        menuOpen = 0;
    }

	/**
	 * Message boxes: 0 level title, 1 level completed, 2 game over, 3 loading. gameLoop closes
	 * them after its waits.
	 */
	public void showMenu(int type){
	menuOpen=1;

	switch(type){
		case 0:
			menu.reset();
			menu.addItem(273,Screens.levelText+" "+stageNames[stage]);
			menu.showNormal();
		break;

		case 1:
			menu.reset();
			menu.addItem(273, Screens.levelText);
			menu.addItem(273, Screens.completedText);
			menu.showNormal();
		break;

		case 2:
			menu.reset();
			menu.addItem(273,Screens.gameOverText);
			menu.showNormal();
		break;

		case 3:
			menu.reset();
			menu.addItem(273,Screens.loadingText);
			menu.showNormal();
		break;
	}
}

	public void closeMenu(){
	menu.dispose();
	menuOpen=0;
}

	/**
	 * Builds the menu for a phase, saves the gameLoop state to resume and switches to 900. Phases
	 * it does not know return early and leave the state as it was. Phases 21 and 41 are reached
	 * only through menuPhase++ in applyMenuResult.
	 */
	public void applyMenuPhase(int phase){
	prevMenuPhase=menuPhase;
	menuPhase=phase;
	// Callers inside state 900 first call closeMenuAndResume, so the state saved here is the game
	// state and not 900.
	savedState=state;

	switch (phase) {
		case 0:
			// Only the first title menu shows the help; later ones fall through to the main menu
			// with menuPhase set to 10.
			if (menuShown == 0) {
				menuShown = 1;
				Screens.showMenuHelp(menu);
				break;
			}
			menuPhase = 10;
		case 10:
			menu.reset();
			menu.addItem(17, Screens.startText, 1);
			// Start-from shows only once some stage past 1 has been reached.
			if (levelCount > 1) menu.addItem(17, Screens.startFromText, 15);
			menu.addItem(17, Screens.soundOptions, 2, soundSetting);
			menu.addItem(17, Screens.vibrateOptions, 3, vibrateSetting);
			menu.addItem(17, Screens.controlsText, 5);
			menu.addItem(17, Screens.creditsText, 4);
			menu.addItem(17, Screens.exitText, 9);
			menu.showSelector();
			break;
		case 20:
			Screens.showCredits(menu);
			break;
		case 30:
			menu.reset();
			menu.addItem(17, Screens.continueText, 0);
			menu.addItem(17, Screens.tryAgainText, 7);
			menu.addItem(17, Screens.soundOptions, 2, soundSetting);
			menu.addItem(17, Screens.vibrateOptions, 3, vibrateSetting);
			menu.addItem(17, Screens.controlsText, 5);
			menu.addItem(17, Screens.restartText, 6);
			menu.showSelector();
			break;
		case 40:
			Screens.showControls(menu);
			break;
		case 50:
			menu.reset();
			// Lists levels from highest to lowest, so menu index 0 is levelCount.
			for (int i = levelCount; i > 0; i--)
				menu.addItem(17, Screens.levelText + " " + i, 16);
			menu.showSelector();
			break;
		default:
			return;
	}

	state = 900;
	menuPending = 1;
}

	/**
	 * Phase 0 (help) moves to the main menu on any fresh press. Phases 21 and 41 return to the
	 * menu that opened credits or controls. A fresh 10 closes the menu; otherwise up, down and
	 * select become key codes for the menu.
	 */
	public void updateMenu(){
	switch(menuPhase){
		case 0:
			if(action!=0&&prevAction==0){
				closeMenuAndResume();
				setDirtyFlag();
				applyMenuPhase(10);
				return;
			}
		break;

		case 21: // credits
			closeMenuAndResume();
			setDirtyFlag();
			applyMenuPhase(prevMenuPhase);
		break;

		case 41: // controls
			closeMenuAndResume();
			setDirtyFlag();
			applyMenuPhase(prevMenuPhase);
		break;
	}

	if (action == 10 && prevAction != 10) {
        	closeMenuAndResume();
        	return;
        }

	int key=0x00;
	if((dirY==-1)&&(prevDirY!=-1))key= 0x02;	//up
	if((dirY==1)&&(prevDirY!=1))key=0x08;	//down
	// Later tests win, so select overrides a direction pressed in the same pass.
	if((action==5)&&(prevAction!=5))key=0x05;  	//select

	// While menu.state is 2, any fresh press dismisses the box as result -2.
	if ((action != 0) && (prevAction == 0) && (menu.state == 2)) {
        	applyMenuResult(-2);
        	return;
	}
	applyMenuResult(menu.handleKey(key));
}	

	/**
	 * Result codes come from the menu item ids set in applyMenuPhase. -2 moves to the next
	 * menuPhase and stays in state 900; -1 means no choice yet.
	 */
	public void applyMenuResult(int result){
	switch (result) {
		case -2:
			disposeMenu();
			setDirtyFlag();
			menuPhase++;
		return;

		case -1:
			return;
		case 0:
			closeMenuAndResume();
		break;

		case 1:
			closeMenuAndResume();
			menuDone=1;
		break;

		case 2:
			soundSetting=menu.getSelectedOption();
			// Sound changes affect the title music only on stage 0.
			if(stage==0){
				if(soundSetting==0)renderer.stopSound(1);
				else renderer.playSound(1,0);
			}
		break;

		case 3:vibrateSetting=menu.getSelectedOption();break;
		case 4:closeMenuAndResume();setDirtyFlag();applyMenuPhase(20);break;
        case 5: closeMenuAndResume(); setDirtyFlag(); applyMenuPhase(40); break;
		// Restart: lives 0 and phase 1 make state 55 drop lives below 0, which shows game over and
		// goes back to stage 0.
		case 6:
			closeMenuAndResume();
			lives=0;
			phase=1;
		break;

		// Try again plays the death sequence, whose phase 3 rebuilds the stage.
		case 7:closeMenuAndResume();startDying();break;
		case 9:exitFlag=1;break;
		case 15:closeMenuAndResume();setDirtyFlag();applyMenuPhase(50);break;
		case 16:
			closeMenuAndResume(); 
			// The stage is set one below the pick because endStage's phase 2 adds one. With
			// levelCount 5, index 0 gives stage 4, and play resumes at stage 5.
			stage=levelCount-menu.selectedIndex-1;endStage();
		break;
	}
}

	public void disposeMenu(){
	menu.dispose();
}	

	/**
	 * Returns gameLoop to the state saved by applyMenuPhase.
	 */
	public void closeMenuAndResume(){
	menu.dispose();
	state=savedState;
	menuPending=0;
}	

	/**
	 * On first run the default bytes are stored as record 1; later runs replace settings with that
	 * record. Errors are ignored and the defaults stay.
	 */
	public void loadSettings(){
	RecordStore rs=null;
	try {
		rs = RecordStore.openRecordStore("AstroPrefs", true);
		if(rs.getNumRecords()==0)rs.addRecord(settings,0,settings.length);
		else settings=rs.getRecord(1);
		rs.closeRecordStore();
	} catch (Exception e) {
	}
}	

	public void writeSettings(){
	RecordStore rs=null;
	try {
		rs = RecordStore.openRecordStore("AstroPrefs", true);
		// Record 1 is the only record used.
		if(rs.getNumRecords()==0)rs.addRecord(settings,0,settings.length);
		else rs.setRecord(1,settings,0,settings.length);
		rs.closeRecordStore();
	} catch (Exception e) {
	}
}	

	/**
	 * Reacts only when action changes: 7 cycles activeItem through 0 to 4, and 9 ends the stage at
	 * once.
	 */
	public void handleShortcutKeys(){
  if(action==prevAction){
    return;
  }
  switch (action) {
    case 7: if(++activeItem>4)activeItem=0;break;
    case 9: endStage();break;
  }
}

	/**
	 * gameLoop state 55 sees phase 2 and moves to the next stage.
	 */
	public void endStage(){
	phase=2;
}




    /**
     * A tile animation: each frame is a frameW x frameH block of animData bytes written straight
     * into tileBuffer, so its frames also change collision flags. Mode 0 plays once and keeps the
     * last frame, 1 loops with an extra advance gap, 2 plays forward then back once, and 3
     * ping-pongs without end.
     */
    public class TileAnim {
        int srcIndex, destIndex;
        int frameW, frameH, framesLeft, totalFrames;
        int frameNo = 0;
        int frameDelay, delayLeft = 0;
        int mode, dir = 1, advance = 0;

        TileAnim() {
        }

        /**
         * Returns true once the animation is done, and the caller then frees its slot.
         */
        public boolean update() {
            if (delayLeft > 0) {
                delayLeft--;
                return false;
            }
            // With speed 4 a new frame is written on every fifth call.
            delayLeft = frameDelay;
            // Frames lie side by side in the sheet: frame n starts frameW * n bytes after
            // srcIndex.
            int src = srcIndex + frameW * frameNo;
            int dest = destIndex;
			for(int j=0;j<frameH;j++){
				for(int i=0;i<frameW;i++){
					tileBuffer[dest+i]=animData[src+i];
				}
				src+=sheetCols;
				dest+=mapCols;
			}

            switch (mode) {
                case 0: 
                    frameNo++;
                    if (--framesLeft == 0) return true;
                    break;
                case 1:
                    frameNo++;
                    if (--framesLeft == 0) {
                        framesLeft = totalFrames;
                        frameNo = 0;
                        delayLeft += advance;
                    }
                    break;
                // With 4 frames: 0, 1, 2, 3, then frameNo becomes 4 - 2 = 2 and runs 2, 1, 0
                // before the effect ends.
                case 2: 
                    frameNo += dir;
                    if (--framesLeft == 0)
                        if (dir == 1) {
                            framesLeft = totalFrames - 1;
                            frameNo -= 2;
                            dir = -1;
                        } else {
                            return true;
                        }
                    break;
                case 3: 
                    frameNo += dir;
                    if (--framesLeft == 0)
                        if (dir == 1) {
                            framesLeft = totalFrames - 1;
                            frameNo -= 2;
                            dir = -1;
                        } else {
                            framesLeft = totalFrames - 1;
                            frameNo = 1;
                            dir = 1;
                        }
                    break;
            }
            return false;
        }
    }


    /**
     * Sprite slot: position plus frame state, where the frame drawn is frameBase plus frameNo.
     * Actors move it by changing x and y. paused freezes the frame, and mode -1 removes it on its
     * next step.
     */
    public class Animation {
        int x, y, frameBase, framesLeft, totalFrames;
        int frameNo, delay, delayLeft, mode;
        int step = 1;
        int paused = 0;

        Animation() {
        }

        public boolean update() {
            if (paused != 0) return false;
            // A slot made with zero frames counts as done at once.
            if (framesLeft == 0) return true;
            if (delayLeft > 0) {
                delayLeft--;
                return false;
            }
            delayLeft = delay;
            switch (mode) {
                case -1:
                    return true;
                case 0: // one shot
                    frameNo++;
                    if (--framesLeft == 0) return true;
                    break;
                case 1: // repeat
                    frameNo++;
                    if (--framesLeft == 0) {
                        // frameNo equals totalFrames at this point, so the count is restored.
                        framesLeft = frameNo;
                        frameNo = 0;
                    }
                    break;
                // Frames run 0 to 3, then 2, 1, 0, then 1, 2, 3 and so on; Walker watches for
                // frames 3 and 0.
                case 3: // ping pong
                    frameNo += step;
                    if (--framesLeft == 0)
                        if (step == 1) {
                            framesLeft = totalFrames - 1;
                            frameNo -= 2;
                            step = -1;
                        } else {
                            framesLeft = totalFrames - 1;
                            frameNo = 1;
                            step = 1;
                        }
                    break;
            }
            return false;
        }
    }

    /**
     * Ground enemy. It hurts on touch and dies from the blast or the grab shot, leaving a one-shot
     * explosion at frames 38 to 41. It falls 1 px per tick when nothing is below, and otherwise
     * walks, turning at walls or ledges.
     */
    public class Floater {
        int anim;
        int dir; //0=left 1=right

        Floater() {
        }

        public boolean update() {
            if (hitPlayer(animations[anim].x + 4, animations[anim].y + 4, 8, 8) && playerState != 6) startHit();

            // The blast counts only while fireTimer is between 5 and 19, and is tested as a
            // rectangle overlap.
            if (fireTimer < 20 && fireTimer > 4 && fireY + 13 > animations[anim].y + 2 && fireY + 2 < animations[anim].y + 13 
            		&& fireX + 13 > animations[anim].x + 2 && fireX + 2 < animations[anim].x + 13) {
                addAnimation(animations[anim].x, animations[anim].y, 38, 4, 3, 0);
                stopAnimation(anim);
                return true;
            }
            if (grabTimer != 0 && animations[grabIndex].y + 6 > animations[anim].y + 2 && animations[grabIndex].y + 2 < animations[anim].y + 13 
            		&& animations[grabIndex].x + 9 > animations[anim].x + 2 && animations[grabIndex].x + 7 < animations[anim].x + 13) {
            	renderer.vibrate();
                addAnimation(animations[anim].x, animations[anim].y, 38, 4, 3, 0);
                stopAnimation(anim);
                return true;
            }

            if (tileMask(animations[anim].x, animations[anim].y + 16, 15, 0, 7) == 0) {
                animations[anim].y++;
            } else if (dir == 0) {
                // Moves only with no wall ahead (bits 1 and 2) and ground ahead (bits 1, 2 or 4),
                // so it turns at ledges.
                if (tileMask(animations[anim].x - 1, animations[anim].y, 0, 15, 3) == 0 && tileMask(animations[anim].x - 1, animations[anim].y + 16, 0, 0, 7) != 0) {
                    animations[anim].x--;
                } else {
                    dir = 1;
                }
            } else if (dir == 1) {
                if (tileMask(animations[anim].x + 16, animations[anim].y, 0, 15, 3) == 0 && tileMask(animations[anim].x + 16, animations[anim].y + 16, 0, 0, 7) != 0) {
                    animations[anim].x++;
                } else {
                    dir = 0;
                }
            }
            return false;
        }
    }

    /**
     * Cycles through four states: run frames to 3 and freeze; hover and drop bombs; run frames
     * back to 0 and freeze; rest. While hovering, it wanders sideways with a vertical bob and
     * turns at walls.
     */
    public class Walker {
        int anim;
        int dir; //0=left 1=right
        int stepIndex = 0;
        int state = 0;
        int timer = 100;
        int pauseTimer = 100;

        Walker() {
        }

        public boolean update() {
            if (hitPlayer(animations[anim].x + 4, animations[anim].y + 4, 8, 8) && playerState != 6) startHit();

            if (fireTimer < 20 && fireTimer > 4 && fireY + 13 > animations[anim].y + 2 && fireY + 2 < animations[anim].y + 13
            		&& fireX + 13 > animations[anim].x + 2 && fireX + 2 < animations[anim].x + 13) {
                addAnimation(animations[anim].x, animations[anim].y, 34, 4, 3, 0);
                stopAnimation(anim);
                return true;
            }


            if (grabTimer != 0 && animations[grabIndex].y + 6 > animations[anim].y + 2 && animations[grabIndex].y + 2 < animations[anim].y + 13 
            	&& animations[grabIndex].x + 9 > animations[anim].x + 2 && animations[grabIndex].x + 7 < animations[anim].x + 13) {
            	renderer.vibrate();
                addAnimation(animations[anim].x, animations[anim].y, 34, 4, 3, 0);
                stopAnimation(anim);
                return true;
            }

            switch (state) {
                case 0: 
                    // Frame 3 is the top of the ping-pong cycle.
                    if (animations[anim].frameNo == 3) {
                        animations[anim].paused = 1;
                        timer = 300;
                        state++;
                    }
                    break;
                case 1: 
                    if (--pauseTimer < 0) {
                        // The first drop waits out the 100-tick pauseTimer, then every 50 ticks a
                        // Dropper is released while playerX is within 32 px either side of x.
                        if (animations[anim].x - 16 < playerX + 16 && animations[anim].x + 32 > playerX) addDropper(animations[anim].x, animations[anim].y - 6);
                        pauseTimer = 50;
                    }

                    if (dir == 0) {
	                   	if (tileMask(animations[anim].x - 1, animations[anim].y + 8, 0, 6, 3) == 0) {
                            animations[anim].x--;
                        } else {
                            dir = 1;
                        }
                    } else if (dir == 1) {
                        if (tileMask(animations[anim].x + 16, animations[anim].y + 8, 0, 6, 3) == 0) {
                            animations[anim].x++;
                        } else {
                            dir = 0;
                        }
                    }
                    animations[anim].y += wanderSteps[stepIndex++ & 7];
                    // After 300 ticks it hovers on until ground flags (1, 2 or 4) are under both
                    // foot corners, then lets its frames run on.
                    if (--timer < 0) {
                        timer = 0;
                        if ((tileFlags(animations[anim].x + 2, animations[anim].y + 18) & 7) != 0 && (tileFlags(animations[anim].x + 13, animations[anim].y + 18) & 7) != 0) {
                            animations[anim].paused = 0;
                            state++;
                        }
                    }
                    break;
                case 2: 
                    if (animations[anim].frameNo == 0) {
                        animations[anim].paused = 1;
                        timer = 100;
                        state++;
                    }
                    break;
                case 3: 
                    if (--timer < 0) {
                        animations[anim].paused = 0;
                        state = 0;
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * When playerX comes between spawnX - 35 and spawnX + 29, it plays a 4-frame effect on its own
     * tile, releases a Dropper 8 ticks later and waits 100 ticks before it can fire again.
     */
    public class Spawner {
        int kind;
        int spawnX, spawnY;
        int timer;
        int state = 0;

        Spawner() {
        }

        public boolean update() {
            switch (state) {
                case 0: 
                    if (spawnX - 3 - 16 < playerX + 16 && spawnX - 3 + 32 > playerX) {
                        addEffect(kind, 0, 10, 2, 2, 4, 2, 2);
                        timer = 8;
                        state++;
                    }
                    break;
                case 1:
                    if (--timer == 0) {
                        addDropper(spawnX, spawnY);
                        timer = 100;
                        state++;
                    }
                    break;
                case 2: 
                    if (--timer == 0) state = 0;
                    break;
            }
            return false;
        }
    }

    /**
     * A bomb that arcs along dropOffsets for 13 ticks, drifting 2 px per tick toward the side it
     * chose unless a wall blocks it. It then falls 3 px per tick until ground, where it turns into
     * a one-shot splash and is removed.
     */
    public class Dropper {
        int anim;
        int side;
        int step, phase; //0=fall, 1=drop straight down

        Dropper() {
        }

        public boolean update() {
            // Uses a small 5x5 box at the bomb's lower middle.
            if (hitPlayer(animations[anim].x + 3, animations[anim].y + 9, 5, 5)) if(playerState != 6)
		startHit();

            switch (phase) {
                case 0: 
                    animations[anim].y += dropOffsets[step];
                    if (--step < 0) phase = 1;
                    // side 0 drifts left, side 1 right, each checked against walls (bits 1 and 2).
                    if (side == 0) {
                        if (tileMask(animations[anim].x + 3 - 1, animations[anim].y + 9, 0, 5, 3) == 0) animations[anim].x -= 2;
                    } else if (side == 1) {
                    	if (tileMask(animations[anim].x + 8 + 1, animations[anim].y + 9, 0, 5, 3) == 0)
	                        animations[anim].x += 2;
                    }
                    break;
                case 1: 
			if(tileMask(animations[anim].x+4,animations[anim].y+14 +3,4,0,7)==0)animations[anim].y+=3;
			else {
				// The new splash animation takes its position from the stopped slot, which is
				// still valid until the next animation update.
				stopAnimation(anim);
				addAnimation(animations[anim].x,animations[anim].y,28,4,2,0);
				return true;
			}
                break;
            }
            return false;
        }
    }

    /**
     * Two-part platform moving 2 px per tick up and down. It turns when any of the low twelve flag
     * bits (0xFFF, so not 0x1000) lies just below its bottom or 24 px above its top, across its
     * 32-px width. It starts moving up.
     */
    public class MovingPlatform {
        int animA, animB;
        int direction = -1;
        int riding = 0;

        public boolean update() {
            if (direction == 1) {
				if(tileMask(animations[animA].x,animations[animA].y+16,31,0,0xFFF)==0){
					animations[animA].y+=2;
					animations[animB].y+=2;
				}
				else direction=-1;
				
            } else if (direction == -1) {
				if(tileMask(animations[animA].x,animations[animA].y-24,31,0,0xFFF)==0){
					animations[animA].y-=2;
					animations[animB].y-=2;
				}
				else direction=1;
            }

            // Carries the player when not flying, when the sprite spans the platform and the feet
            // are between 2 px above and 8 px below its top. Runs after updatePlayer, so the snap
            // replaces that tick's gravity result.
            if (playerState != 3 && playerX + 6 >= animations[animA].x && 
            	playerX + 10 <= animations[animA].x + 32 && playerY + 24 >= animations[animA].y - 2 && 
            	playerY + 24 <= animations[animA].y + 8) {
                playerY = animations[animA].y - 24;
                ridingPlatform = 1;
                // The first tick of contact ends a jump by setting walk state.
                if (riding == 0) playerState = 0;
                riding = 1;
            } else {
                riding = 0;
            }
            return false;
        }
    }

}
