/*
 * Checks the rules one tick at a time by calling GameCanvas methods on the test thread. game
 * starts the MIDlet once, waits for the title, then ends the loop, so nothing else steps the
 * shared canvas. load rebuilds a stage with two lives; step is one tick, updateKeys then
 * updateEntities. keys sets the key fields, and walk, jump, climb and use build moves on it. until
 * stops early once phase leaves 0, which complete reads as 2 for a finished level and the hit
 * tests read as 3 for a level started over.
 */
package Astro;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on, stepped tick by tick as gameLoop's play state steps them. */
public class RulesTest {
    /**
     * One canvas serves every test, so each test loads its own stage or builds its own objects
     * rather than trusting what an earlier test left.
     */
    static GameCanvas c;

    @BeforeClass
    public static void game() throws Exception {
        c = Phone.start(null);
        Phone.title();
        Phone.end();
    }

    void load(int stage) {
        c.stage = stage;
        // Fixed at two lives with no blinking, so the hit tests count from 2: one touch leaves 1.
        c.lives = 2;
        c.invulnTimer = 0;
        c.initEffects();
        c.initAnimations();
        c.loadStage();
        c.buildStage();
    }

    /** The astronaut put at x, y in a freshly loaded stage. */
    void at(int stage, int x, int y) {
        load(stage);
        c.playerX = x;
        c.playerY = y;
    }

    /** The astronaut at x, y carrying the item, pressing 5. */
    void useItemAt(int stage, int x, int y, int item) {
        at(stage, x, y);
        c.activeItem = item;
        use();
    }

    /**
     * Action numbers follow the keypad digits: 4 left, 6 right, 2 up, 5 use, as walk, jump and use
     * set them.
     */
    void keys(int dx, int dy, int action) { c.keyDirX = dx; c.keyDirY = dy; c.keyAction = action; }
    void step() { c.updateKeys(); c.updateEntities(); }
    /**
     * Stops at the tick limit, when done holds, or as soon as phase is no longer 0, so no tick
     * runs after a level ends or starts over.
     */
    void until(BooleanSupplier done, int ticks) { for (int i = 0; i < ticks && !done.getAsBoolean() && c.phase == 0; i++) step(); }
    void run(int ticks) { until(() -> false, ticks); }

    /** Holds a direction until the astronaut stands still against something, or done. */
    void walk(int dx, BooleanSupplier done) {
        keys(dx, 0, dx < 0 ? 4 : 6);
        int last = Integer.MIN_VALUE, still = 0;
        // Stops after 3000 ticks, when done holds, or after 20 ticks in a row with x unchanged
        // while standing (state 0, not falling); any fall or other state resets the count.
        for (int i = 0; i < 3000 && c.phase == 0 && still < 20 && !(done != null && done.getAsBoolean()); i++) {
            step();
            still = c.playerX == last && c.playerState == 0 && c.falling == 0 ? still + 1 : 0;
            last = c.playerX;
        }
        keys(0, 0, 0);
        // One more tick with the keys released, so the astronaut stops before the next move.
        step();
    }
    void walk(int dx) { walk(dx, null); }
    /**
     * Up is held for one tick only; the wait ends on landing or after 200 ticks.
     */
    void jump() { keys(0, -1, 2); step(); keys(0, 0, 0); until(() -> c.playerState == 0 && c.falling == 0, 200); }
    void climb() { keys(0, -1, 2); step(); until(() -> c.playerState == 0, 1000); keys(0, 0, 0); step(); }
    void use() { keys(0, 0, 5); step(); keys(0, 0, 0); step(); }
    /**
     * Unsigned read of the row-major buffer: 0xA4 is stored as the byte -92 and reads back as 164.
     */
    int tile(int col, int row) { return c.tileBuffer[row * c.mapCols + col] & 0xFF; }
    GameCanvas.MovingPlatform platform() { for (GameCanvas.MovingPlatform p : c.platforms) if (p != null) return p; return null; }
    int platformY() { return c.animations[platform().animA].y; }

    void boardPlatformAt(int y) {
        // Waits until the platform is at or below y with direction 1, then jumps on and checks
        // that the astronaut rides it.
        until(() -> platformY() >= y && platform().direction == 1, 1000);
        jump();
        assertEquals(1, c.ridingPlatform);
    }

    void complete(int stage, Runnable play) {
        load(stage);
        play.run();
        keys(0, 0, 0);
        // Phase 2 with no gems left counts as a finished level.
        assertEquals("level " + stage + " completed", 2, c.phase);
        assertEquals(0, c.gemCount);
    }

    // ---- the levels: each can be played to its exit -------------------------------------------

    @Test
    public void everyLevelCanBeCompletedByPlaying() {
        // Each route walks to walls, jumps, climbs and uses the item found on the way. The tick
        // counts and the x or y stops fit these maps, so changing a map, a speed or a timer can
        // break a route.
        complete(1, () -> { walk(1); climb(); walk(-1); });
        complete(2, () -> { walk(1); use(); run(40); walk(1); until(() -> c.playerY > 200 && c.falling == 0, 500); walk(-1); climb(); walk(1); });
        complete(3, () -> { walk(1); jump(); use(); run(60); walk(1); jump(); walk(1); jump(); walk(1); });
        // Action 3, with right and up held, flies the jetpack diagonally until its state 3 ends.
        complete(4, () -> { walk(1); walk(-1); climb(); walk(1); use(); run(8); keys(1, -1, 3);
            until(() -> c.playerState != 3, 200); keys(0, 0, 0); run(20); walk(-1, () -> c.gemCount == 0); walk(1); });
        complete(5, () -> { walk(-1); boardPlatformAt(484); until(() -> platformY() <= 300, 500);
            walk(1, () -> c.playerX >= 56); run(20); walk(1); climb(); walk(-1); climb(); walk(1); });
        complete(6, () -> { walk(1); jump(); use(); run(60); walk(1); jump(); walk(1, () -> c.playerX >= 224); use();
            walk(1); run(40); walk(-1, () -> c.playerY > 100); run(40); walk(-1); walk(1); });
        complete(7, () -> { walk(1); run(60); walk(-1); walk(1); });
        complete(8, () -> { walk(1, () -> c.playerX >= 84);
            // 11 * 40 + 14 is the buffer index of column 14, row 11 in a 40-column map; the route
            // waits until that tile's effect has more than 30 ticks of delay left.
            until(() -> tile(14, 12) == 0 && effectAt(11 * 40 + 14).delayLeft > 30, 3000);
            walk(1, () -> c.playerX >= 146); jump(); walk(1, () -> c.playerX >= 212); boardPlatformAt(92);
            until(() -> platformY() <= 50, 500); walk(1); walk(-1); until(() -> platformY() >= 78 && platform().direction == 1, 500); walk(1); });
        complete(9, () -> { walk(1); jump(); use(); run(60); walk(1); jump(); walk(1); run(30); walk(-1); use(); run(40); walk(-1); walk(1); });
        complete(10, () -> { walk(-1); climb(); walk(1); use(); run(8); keys(0, -1, 2); until(() -> c.playerY <= 230, 100);
            keys(-1, 0, 4); until(() -> c.playerState != 3, 100); keys(0, 0, 0); run(60); walk(-1); climb(); walk(1); });
    }

    // ---- tile flags and collisions ------------------------------------------------------------

    @Test
    public void tileFlags_clampAtTheMapEdges_andTheRowBelowTheMapIsSolid() {
        load(1);
        c.tileFlags(-20, -20);
        assertEquals(0, c.tileIndex);
        c.playerX = c.mapCols * 8 - 10;
        c.tileFlags(c.mapCols * 8 + 30, 8);
        // Far right clamps to the last column, and y 8 is row 1, so the index is mapCols + mapCols
        // - 1, for example 79 for 40 columns.
        assertEquals("the last column", c.mapCols + c.mapCols - 1, c.tileIndex);
        // y = mapRows * 8 is the first row below the map, which reads as solid.
        assertEquals(1, c.tileMask(8, c.mapRows * 8, 15, 0, 1));
    }

    // ---- picking up ---------------------------------------------------------------------------

    void touch(int col, int row) {
        c.touchedFlags = c.tileFlags(col * 8, row * 8);
        c.collectTile();
    }
    void place(int col, int row, int topLeft) {
        // Writes a 2x2 block from its top-left id t: t and t + 1 on the first row, t + 0x20 and t
        // + 0x21 below, so 0x2A gives 0x2A, 0x2B, 0x4A, 0x4B.
        for (int i = 0; i < 4; i++) c.tileBuffer[(row + i / 2) * c.mapCols + col + i % 2] = (byte) (topLeft + (i / 2) * 0x20 + i % 2);
    }

    @Test
    public void gems_anyPartTakesTheWhole2x2_andTheLastOpensTheExitDoor() {
        load(1);
        touch(11, 22);
        touch(7, 10);
        // Two different blocks are touched, by a bottom-right cell and a top-right cell; one gem
        // left means stage 1 starts with three.
        assertEquals(1, c.gemCount);
        for (int i = 0; i < 4; i++) {
            assertEquals(0, tile(10 + i % 2, 21 + i / 2));
            assertEquals(0, tile(6 + i % 2, 10 + i / 2));
        }
        assertEquals(0x26, tile(2, 8));
        touch(14, 11);
        assertEquals(0, c.gemCount);
        // The door opens over several ticks, so 30 ticks run before columns 2 and 3 are checked.
        run(30);
        for (int row = 8; row < 12; row++) assertEquals("the door opened", 0, tile(2, row) + tile(3, row));
    }

    @Test
    public void items_takenOnlyWithEmptyHands_andExtraLivesStopAt9() {
        load(1);
        place(10, 21, 0x2A);
        touch(11, 21);
        assertEquals("hammer", 3, c.activeItem);
        place(10, 21, 0x32);
        // With hands full, the gun block stays where it is.
        touch(10, 21);
        assertEquals("the gun stays", 0x32, tile(10, 21));
        assertEquals(3, c.activeItem);
        place(10, 21, 0xA2);
        touch(10, 22);
        assertEquals(3, c.lives);
        // At 9 lives another extra life leaves the count at 9.
        c.lives = 9;
        place(10, 21, 0xA2);
        touch(10, 21);
        assertEquals(9, c.lives);
        c.activeItem = 0;
        place(10, 21, 0x2E);
        touch(10, 21);
        assertEquals("jetpack", 4, c.activeItem);
        assertEquals("full fuel", 80, c.jetpackFuel);
    }

    // ---- the items in use ---------------------------------------------------------------------

    @Test
    public void claw_fliesOutAndKillsAFloater() {
        useItemAt(3, 136, 80, 1);
        until(() -> c.floaterCount == 0, 300);
        assertEquals(0, c.floaterCount);
        until(() -> c.grabTimer == 0, 300);
        assertEquals("the claw is gone", -1, c.grabIndex);
        assertEquals(0, c.activeItem);
    }

    @Test
    public void gun_breaksTheFloorBelow_andHitsTheAstronautStandingInTheBlast() {
        // Gun, item 2: walking away before the blast leaves the astronaut unhurt, while the floor
        // in columns 28 to 30 goes and column 31 stays.
        useItemAt(6, 224, 72, 2);
        walk(1);
        run(40);
        assertEquals(0, tile(28, 12) + tile(29, 12) + tile(30, 12));
        assertEquals("out of reach", 0x61, tile(31, 12));
        assertEquals(0, c.playerState);

        useItemAt(6, 224, 72, 2);
        // Standing still in the blast gives playerState 6, the hit state also seen when touching
        // an enemy.
        until(() -> c.playerState == 6, 40);
        assertEquals(6, c.playerState);
    }

    @Test
    public void hammer_breaksTheWallBesideAtBodyHeight() {
        useItemAt(2, 72, 16, 3);
        run(30);
        for (int i = 0; i < 4; i++) assertEquals(0, tile(11 + i % 2, 3 + i / 2));
        assertEquals("above the astronaut's reach", 0x1F, tile(11, 2));
        walk(1, () -> c.playerX > 100);
        assertTrue(c.playerX > 100);
    }

    @Test
    public void jetpack_fliesUntilTheFuelIsOut() {
        at(4, 88, 136);
        c.activeItem = 4;
        c.jetpackFuel = 80;
        use();
        until(() -> c.playerState == 3, 20);
        keys(0, -1, 2);
        run(20);
        // Flight rises 2 pixels and burns 1 fuel each tick: 20 ticks take y from 136 to 96 and
        // fuel from 80 to 60.
        assertEquals(136 - 40, c.playerY);
        assertEquals(60, c.jetpackFuel);
        until(() -> c.playerState != 3, 100);
        assertEquals(0, c.jetpackFuel);
        assertEquals(0, c.activeItem);
    }

    @Test
    public void switch_opensTheDoorBesideIt() {
        at(7, 158, 144);
        // Walking left over the switch at column 10, row 20 clears it and opens the door in
        // columns 8 and 9, rows 17 to 20, so the walk gets past x 60.
        walk(-1, () -> c.playerX < 60);
        assertEquals(0, tile(10, 20));
        assertTrue(c.playerX < 60);
        for (int row = 17; row < 21; row++) assertEquals(0, tile(8, row) + tile(9, row));
    }

    @Test
    public void crumblingBlock_fallsAwayUnderTheAstronaut() {
        at(2, 120, 16);
        // Stepping on the block turns its column 17 tile to 0xA4; once the astronaut moves on,
        // columns 17 to 20 fall away and so does the astronaut.
        walk(1, () -> tile(17, 5) != 0x3F);
        assertEquals(0xA4, tile(17, 5));
        walk(1);
        until(() -> c.playerY > 40, 60);
        assertTrue(c.playerY > 40);
        for (int col = 17; col < 21; col++) assertEquals(0, tile(col, 5));
    }

    // ---- TileAnim and Animation ---------------------------------------------------------------

    @Test
    public void tileAnim_modes() {
        load(7);
        // 7 * 24 + 13 is column 13, row 7 in a 24-column map, the cell tile(13, 7) reads.
        int at = 7 * 24 + 13;
        GameCanvas.TileAnim opening = c.effects[c.addEffect(at, 0, 10, 2, 2, 4, 0, 2)];
        StringBuilder frames = new StringBuilder();
        boolean done = false;
        while (!done) { done = opening.update(); frames.append(Integer.toHexString(tile(13, 7))).append(' '); }
        // Frames step by 2 from 0x37 up to 0x3D and back, and update returns true only on the last
        // one.
        assertEquals("back and forth, ending closed", "37 39 3b 3d 3b 39 37 ", frames.toString());

        GameCanvas.TileAnim loop = c.effects[c.addEffect(0, 0, 7, 2, 3, 8, 0, 1, 40)];
        for (int i = 0; i < 8; i++) assertFalse(loop.update());
        // In the looping case, eight updates bring frameNo back to 0 and delayLeft back to the
        // ninth argument, 40, without finishing.
        assertEquals(0, loop.frameNo);
        assertEquals(40, loop.delayLeft);

        GameCanvas.TileAnim pingPong = c.effects[c.addEffect(0, 0, 10, 2, 2, 4, 0, 3)];
        for (int i = 0; i < 50; i++) assertFalse(pingPong.update());
    }

    @Test
    public void animation_modes() {
        load(1);
        GameCanvas.Animation once = c.animations[c.addAnimation(0, 0, 28, 4, 0, 0)];
        for (int i = 0; i < 3; i++) assertFalse(once.update());
        assertTrue(once.update());
        GameCanvas.Animation repeat = c.animations[c.addAnimation(0, 0, 16, 4, 0, 1)];
        for (int i = 0; i < 9; i++) assertFalse(repeat.update());
        // Repeating over 4 frames, nine updates end on frame 9 mod 4 = 1.
        assertEquals(1, repeat.frameNo);
        GameCanvas.Animation pingPong = c.animations[c.addAnimation(0, 0, 20, 4, 0, 3)];
        StringBuilder frames = new StringBuilder();
        for (int i = 0; i < 8; i++) { pingPong.update(); frames.append(pingPong.frameNo); }
        // From frame 0 the frames go 1, 2, 3, back through 2 and 1 to 0, then up again.
        assertEquals("12321012", frames.toString());
        pingPong.paused = 1;
        assertFalse(pingPong.update());
        c.stopAnimation(c.addAnimation(0, 0, 20, 4, 0, 3));
        c.updateAnimations();
        assertEquals("the stopped one is gone", 2, c.animCount);
    }

    // ---- enemies, hits and hazards ------------------------------------------------------------

    @Test
    public void touchingAnEnemy_costsALifeAndBlinks_theLastLifeStartsTheLevelOver() {
        at(3, 184, 80);
        // One tick beside the enemy costs a life, 2 down to 1, and sets the blink timer above 20.
        step();
        assertEquals(1, c.lives);
        assertTrue(c.invulnTimer > 20);
        run(10);
        assertEquals("no loss while blinking", 1, c.lives);
        c.lives = 0;
        c.invulnTimer = 0;
        // Placed on the first floater with no lives left, the astronaut gets the hit state 6 and
        // sound 0, and then phase 3.
        c.playerX = c.animations[c.floaters[0].anim].x;
        step();
        assertEquals(6, c.playerState);
        assertTrue(c.renderer.sounds[0].playing);
        until(() -> c.phase != 0, 200);
        assertEquals("the level starts over", 3, c.phase);
    }

    @Test
    public void spikes_hitAndTheLevelStartsOver() {
        at(3, 176, 80);
        c.initFloaters();
        jump();
        until(() -> c.phase != 0, 200);
        assertEquals(3, c.phase);
        assertEquals("no life was taken", 2, c.lives);
    }

    @Test
    public void walkersAndSpawners_dropBombsNearTheAstronaut() {
        at(6, 100, 72);
        // Lives start at 9 so that a bomb hit can be counted down from there.
        c.lives = 9;
        until(() -> c.dropperCount > 0, 1000);
        assertTrue("a walker's bomb", c.dropperCount > 0);

        at(7, 100, 48);
        c.lives = 9;
        until(() -> tile(13, 7) != 0x37, 10);
        // The spawner opens to 0x39, the frame after 0x37, as in tileAnim_modes.
        assertEquals("the spawner opens", 0x39, tile(13, 7));
        until(() -> c.dropperCount > 0, 20);
        assertTrue("its bomb", c.dropperCount > 0);
        until(() -> c.lives < 9, 100);
        assertEquals("a bomb costs a life", 8, c.lives);
    }

    // ---- loading stages -----------------------------------------------------------------------

    @Test
    public void loadStage_padsSmallMapsWithExitTiles_andCopiesStage0Rows() {
        load(5);
        assertEquals(17, c.mapCols);
        // Stage 5 is padded to 17 columns with tile 1 in the two columns on each side, and its own
        // tiles start at column 2.
        assertEquals(1, tile(0, 10) & tile(1, 10) & tile(15, 10) & tile(16, 10));
        assertEquals(2, tile(2, 10));
        load(3);
        assertEquals(17, c.mapRows);
        assertEquals(1, tile(5, 1) & tile(5, 14));
        assertEquals(2, tile(5, 2));
        // Row 14 is padding, and checkTile touching it ends the level as finished.
        c.checkTile(40, 14 * 8);
        assertEquals("touching a padding tile ends the level", 2, c.phase);
        load(0);
        assertEquals(24, c.mapRows);
        assertEquals("row 13 is row 4", 0, tile(0, 13));
        assertEquals("row 19 is row 13", 2, tile(0, 19));
        assertEquals(2, tile(4, 21));
    }

    // ---- the menus ----------------------------------------------------------------------------

    @Test
    public void optionMenu_handleKeyInEachState() {
        OptionMenu m = new OptionMenu(128, 128);
        m.addItem(17, "Start", 1);
        m.addItem(17, Screens.soundOptions, 2, 1);
        m.showNormal();
        assertEquals(-1, m.handleKey(5));

        m.showSelector();
        // Up on the first line stays there; two downs on two lines stop on the last line.
        assertEquals(-1, m.handleKey(2));
        assertEquals(0, m.selectedIndex);
        m.handleKey(8);
        m.handleKey(8);
        assertEquals(1, m.selectedIndex);
        // 5 returns the item's id, 2, and cycles its option.
        assertEquals(2, m.handleKey(5));
        assertEquals("Sound is OFF", m.labels[1][m.getSelectedOption()]);
        m.handleKey(5);
        assertEquals("Sound is ON", m.labels[1][m.getSelectedOption()]);

        m.reset();
        m.addItem(0, "text");
        m.showTimed(0);
        int ticks = 0;
        while (m.handleKey(0) != -2) ticks++;
        // A timed menu returns -2 after innerHeight + totalHeight calls.
        assertEquals(m.innerHeight + m.totalHeight, ticks);

        m.reset();
        m.addItem(17, Screens.soundOptions, 2, 0);
        m.attachCanvas(c);
        for (int i = 0; i < 2; i++) {
            m.commandAction(m.commands[0], c);
            // commandAction cycles the option, and the next handleKey reports the item's id each
            // time.
            assertEquals("the command acts each time its option cycles", 2, m.handleKey(0));
        }
        m.dispose();
    }

    @Test
    public void tileMap_scrollsToTheBottomEdgeOfAMapItsOwnSize() {
        TileMap t = new TileMap();
        t.setViewSize(128, 128);
        byte[] map = new byte[20 * 20];
        java.util.Arrays.fill(map, (byte) 3);
        t.setMap(map, 20, 20, c.renderer.tilesImage, 29);
        t.scrollTo(1000, 1000);
        // Scrolling past the end clamps to the map height minus the view: 20 * 8 - 128 = 32.
        assertEquals(20 * 8 - 128, t.scrollY);
    }

    GameCanvas.TileAnim effectAt(int dest) {
        // The effect that writes to that buffer index, or null when none does.
        for (GameCanvas.TileAnim e : c.effects) if (e != null && e.destIndex == dest) return e;
        return null;
    }
}
