/*
 * Checks the game's rules against the running game. Each test boots the emulated phone through
 * Phone, then calls sprite, storage, combat and spawn code directly and compares the results with
 * rows of SpawnTable.levelTable where the rule reads that table. The tests share static state,
 * such as GameCanvas.saveData, FrameClock.frameTime and the in-memory record store, so each one
 * sets what it relies on before use. The last test instead drives a whole stage with key presses
 * and frames to see how it ends.
 */
package cn.valnevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.ui.Ticker;
import app.ui2.CachedPage;
import app.ui2.FrameClock;
import app.ui2.Level;
import app.ui2.ResourceCache;
import app.ui2.TextCatalog;
import collections.SpriteList;
import resource.DataReader;
import resource.ResourceLoader;

import java.lang.reflect.Field;

import org.junit.Test;

/** The rules the jobs rest on: sprite data, stored data, damage, drops and waves. */
public class RulesTest {

    @Test
    public void spriteDataIsCachedMeasuredAndAnimated() {
        Phone.boot();
        CachedPage page = ResourceCache.acquire("/ship.bmp", new String[] {"/ship.png"});
        // Asking again for the same path returns the very same page object, so pages are cached by
        // path; a missing file with no fallback names gives null rather than an exception.
        assertSame(page, ResourceCache.acquire("/ship.bmp", new String[] {"/ship.png"}));
        assertNull(ResourceCache.acquire("/missing.bmp", null));
        Level ship = DataReader.createSprite(page);
        // Only the first four entries are compared, as a box around the sprite's origin: 24 by 28
        // for this cell and 80 by 80 for cell 0.
        assertArrayEquals(new int[] {-12, -14, 12, 14}, slice(ship.renderFrameData(2, 0)));
        assertArrayEquals(new int[] {-40, -40, 40, 40}, slice(ship.renderFrameData(0, 0)));
        // Each cell of an animation has its own rectangle.
        assertArrayEquals(new int[] {-14, -16, 14, 16}, slice(ship.renderFrameData(12, 1)));
        // A level given another sprite measures that sprite's cells, not the cached rectangle.
        Level reused = DataReader.createSprite(page);
        // Measuring once before the swap fills the cached rectangle that the next assertion shows
        // is not reused.
        reused.renderFrameData(0, 0);
        reused.setSprite(ResourceCache.acquire("/enemy.bmp", null));
        assertArrayEquals(new int[] {-10, -10, 10, 10}, slice(reused.renderFrameData(0, 0)));
        DataReader.release(reused, false, false);
        // The dying animation has two cells of 3 x 75 ms and plays once.
        ship.setAnimation(12, 1);
        assertFalse(ship.isFinished());
        // Two cells of three 75 ms steps last 450 ms, and six updates at 100 ms give 600 ms, past
        // the end.
        FrameClock.frameTime = 100;
        for (int i = 0; i < 6; i++) {
            ship.update();
        }
        assertTrue(ship.isFinished());
        // With -1 as the second argument, 20 updates (2000 ms) leave the animation still running.
        ship.setAnimation(2, -1);
        for (int i = 0; i < 20; i++) {
            ship.update();
        }
        assertFalse(ship.isFinished());
        DataReader.release(ship, false, false);
    }

    private static int[] slice(int[] rect) {
        return new int[] {rect[0], rect[1], rect[2], rect[3]};
    }

    @Test
    public void dataReaderRoundTripsAndTheTextCatalogReadsByOffset() throws Exception {
        Phone.boot();
        byte[] bytes = new byte[16];
        // The 16-byte buffer gets an int, a length byte of 3 and three characters, 8 bytes in all;
        // readString reads that length byte, then that many bytes.
        DataReader out = new DataReader(bytes);
        out.writeInt(-70000);
        out.writeByte(3);
        out.write("abc".getBytes(), 0, 3);
        DataReader in = new DataReader(bytes);
        assertEquals(-70000, in.readInt());
        assertEquals("abc", in.readString());
        // Seeking back to offset 4 reads the same string again; seeking to the buffer's end gives
        // null instead of failing.
        in.seek(4, 0);
        assertEquals("abc", in.readString());
        in.seek(bytes.length, 0);
        assertNull(in.readString());
        assertEquals("New game", TextCatalog.getText(1444));
        assertEquals("Music", TextCatalog.getText(428));
    }

    @Test
    public void saveDataIsWrittenOnlyWhenChangedOrForced() throws Exception {
        Phone.boot();
        SaveData save = new SaveData();
        save.score = 11;
        save.save(true);
        // Setting a field does not mark the data changed, so this unforced save writes nothing and
        // 11 stays stored until markDirty lets the next one write 22.
        save.score = 22;
        save.save(false);
        assertEquals(11, readScore());
        save.markDirty();
        save.save(false);
        assertEquals(22, readScore());
    }

    private static int readScore() throws Exception {
        // The score is the second int of the stored record, after a leading int.
        DataReader in = new DataReader(ResourceLoader.open(SaveData.RECORD));
        in.readInt();
        return in.readInt();
    }

    @Test
    public void enemyShotsTakeTheShieldFirstThenHp() {
        Phone.boot();
        GameCanvas.saveData = new SaveData();
        PlayerSprite ship = new PlayerSprite(GameCanvas.saveData);
        ship.reset();
        ship.setPosition(120, 256);
        // While the shield lasts a shot only uses it up, leaving hp at 10 and state 1; the next
        // shot takes levelTable[7][0] off hp and sets state 2.
        int shield = SpawnTable.levelTable[0][3];
        for (int i = 0; i < shield; i++) {
            ship.hitByEnemyShot(enemyShot(ship));
            assertEquals(10, ship.hp);
            assertEquals(1, ship.state);
        }
        ship.hitByEnemyShot(enemyShot(ship));
        assertEquals(10 - SpawnTable.levelTable[7][0], ship.hp);
        assertEquals(2, ship.state);
        // A shot built at (10, 10), far from the ship at (120, 256), misses, so hp stays
        // unchanged.
        Attack far = (Attack) Attack.buildEffects(null, 512, 0, 10, 10).get(0);
        ship.hitByEnemyShot(far);
        assertEquals(10 - SpawnTable.levelTable[7][0], ship.hp);
        // Each shot of a volley plays its own level from the pool.
        SpriteList volley = Attack.buildEffects(ship, 0, 1, 120, 200);
        assertTrue(((Attack) volley.get(0)).sprite != ((Attack) volley.get(1)).sprite);
    }

    private static Attack enemyShot(PlayerSprite ship) {
        return (Attack) Attack.buildEffects(null, 512, 0, ship.x, ship.y - 1).get(0);
    }

    @Test
    public void playerShotsKillEnemiesThatDropItemsForTheShip() {
        Phone.boot();
        GameCanvas.saveData = new SaveData();
        PlayerSprite ship = new PlayerSprite(GameCanvas.saveData);
        ship.reset();
        ship.setPosition(120, 256);
        Enemy enemy = (Enemy) Enemy.createGroup(512, false).get(0);
        // The enemy stands on the ship and each shot is built just off its position, so every shot
        // collides and ends in state 2.
        enemy.setPosition(ship.x, ship.y);
        int hits = 0;
        while (enemy.isReady()) {
            Attack shot = (Attack) Attack.buildEffects(ship, 0, 0, enemy.x + 6, enemy.y + 10).get(0);
            shot.collide(enemy);
            assertEquals(2, shot.state);
            hits++;
        }
        // The shots needed equal one table value divided by another, in integer division.
        assertEquals(SpawnTable.levelTable[54][1] / SpawnTable.levelTable[7][1], hits);
        SpriteList drops = new SpriteList();
        // A hit enemy adds nothing until it is set to state 3; then it adds one drop.
        enemy.spawnChild(drops);
        assertEquals(0, drops.size());
        enemy.setState(3);
        enemy.spawnChild(drops);
        assertEquals(1, drops.size());
        Enemy drop = (Enemy) drops.get(0);
        int bombs = ship.bombCount;
        int power = GameCanvas.saveData.power[0];
        ship.collectItem(drop);
        assertEquals(3, drop.state);
        assertTrue(ship.bombCount == bombs + 1 || GameCanvas.saveData.power[0] == power + 1);
        // distance is exact for the 30-40-50 triangle but only within 10 of 500 for 300-400-500.
        assertEquals(50, GameUtil.distance(0, 0, 30, 40));
        assertTrue(Math.abs(GameUtil.distance(0, 0, 300, 400) - 500) < 10);
    }

    @Test
    public void wavesSpawnInTheirWindowsAndTheFlyerWaveOnce() {
        Phone.boot();
        int[] wave = SpawnTable.levelTable[17];
        Ticker ticker = new Ticker(0);
        SpriteList ground = new SpriteList();
        SpriteList flyers = new SpriteList();
        // Each tick moves the clock 500 ms, so the loop stops at the last step not past wave[5];
        // by then one ground group of levelTable[54 + wave[4]][6] enemies has come, and no flyers.
        FrameClock.frameTime = 500;
        for (int t = 500; t <= wave[5]; t += 500) {
            ticker.tick(ground, flyers);
        }
        int groupSize = SpawnTable.levelTable[54 + wave[4]][6];
        assertEquals(groupSize, ground.size());
        assertFalse(ticker.firstDone);
        // Running on to 30000 ms brings the flyer wave; one more tick adds no ground enemies and
        // no flyers.
        for (int t = wave[5] + 500; t <= 30000; t += 500) {
            ticker.tick(ground, flyers);
        }
        assertTrue(ticker.firstDone);
        assertEquals(SpawnTable.levelTable[91 + wave[0]][6], flyers.size());
        int spawned = ground.size();
        ticker.tick(ground, flyers);
        assertEquals(spawned, ground.size());
        assertEquals(SpawnTable.levelTable[91 + wave[0]][6], flyers.size());
        // The two flyers of preset 2 stand one sprite height (40) plus 2 apart.
        SpriteList pair = Enemy.createGroup(258, true);
        assertEquals(-42, ((Enemy) pair.get(1)).y - ((Enemy) pair.get(0)).y);
    }

    @Test
    public void bombsAreSpentAndTheLastLostLifeEndsTheStageWithoutUnlocking() throws Exception {
        Phone.mainMenu();
        Phone.press(-6);
        Phone.frames(60);
        Phone.press(-6, -6, -6);
        // The menu path stops one key short of startStage, so the record and the lives are set
        // before that key starts the stage.
        GameCanvas.saveData.records[0][1] = 0;
        GameCanvas.saveData.lives[0] = 1;
        Phone.press(-6);
        Phone.frames(40);
        // The ship sits in a private field of GameCanvas, read by reflection from the gameplay
        // screen.
        Field field = GameCanvas.class.getDeclaredField("player");
        field.setAccessible(true);
        PlayerSprite ship = (PlayerSprite) field.get(GameScreen.gameplayScreen);
        int bombs = ship.bombCount;
        Phone.press(-6);
        assertEquals(bombs - 1, ship.bombCount);
        // With hp at 0 and a single life, frames run until the top-left pixel turns black, marking
        // the result screen, for at most 300 frames.
        ship.hp = 0;
        for (int i = 0; i < 300 && Phone.pixel(0, 0) != 0; i++) {
            Phone.frames(1);
        }
        assertEquals(0, Phone.pixel(0, 0));
        assertEquals(0, ship.lives);
        assertEquals(0, GameCanvas.saveData.records[0][1]);
    }
}
