/*
 * Plays the start of the first story level in the emulator and follows the rider through
 * GameCanvas statics. These are the item collection ticks, counted coins, collected and combo
 * points, the level score and the airborne flag. Each stage polls a condition with Phone.waitFor,
 * so the checks follow the level's order: coin, jump and trick, landing, ramp, then the coin in
 * the air.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rides the first story level: the coins on the rider's lane are collected where the level data
 * places them and their points show as the open sequence's points (HUD); a trick key in a jump
 * opens a trick sequence and the landing banks it, coins included, into the level score; the ramp
 * lifts the rider and throws it into the air, where it catches the coin above the ramp's end.
 */
public class ScoreTest
{
    @BeforeClass
    public static void startFirstLevel() throws Exception
    {
        Phone.start();
        Phone.toMainMenuSkippingLogo();
        Phone.startStoryLevel();
    }

    @Test
    public void coinsAreCollectedWhereTheyLieAndATrickBanksThemIntoTheScore() throws Exception
    {
        // Pickup 0 is the coin at x 120 on lane 6, worth 500.
        assertEquals( 120, GameCanvas.itemPosX[ 0 ] );
        // An itemCollectTick of -1 means the item has not been collected yet.
        assertEquals( -1, GameCanvas.itemCollectTick[ 0 ] );
        Phone.key( '6' );
        Phone.waitFor( "the first coin", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.itemCollectTick[ 0 ] != -1; }
        } );
        // posX has 8 fraction bits, so shifting right by 8 gives whole pixels; for example 0x7800
        // >> 8 is 120.
        int x = GameCanvas.posX >> 8;
        // The coin must be collected within 20 px before its x or at it.
        assertTrue( "collected at " + x, x > 100 && x <= 120 );
        assertEquals( 1, GameCanvas.countedCoins );
        assertEquals( GameCanvas.itemPoints[ 0 ], GameCanvas.collectedPoints );
        Phone.waitFor( "the HUD points", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.comboPoints == GameCanvas.itemPoints[ 0 ]; }
        } );
        // The coin's points wait in the open sequence and are not yet in levelScore.
        assertEquals( 0, GameCanvas.levelScore );

        // 5 jumps; 3 in the air is a trick, which opens a sequence.
        Phone.key( '5' );
        Phone.waitFor( "the jump", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.airborne; }
        } );
        // 3 is held with press until flags[30], which the test waits on as the trick, turns on,
        // and only then released.
        Phone.press( '3' );
        Phone.waitFor( "the trick", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.flags[ 30 ]; }
        } );
        Phone.release( '3' );
        Phone.waitFor( "the landing", new Callable<Boolean>() {
            public Boolean call() { return !GameCanvas.airborne && GameCanvas.levelScore > 0; }
        } );
        // Landing clears flags[30] and comboPoints. A levelScore above collectedPoints shows the
        // trick added points on top of the coin's.
        assertFalse( GameCanvas.flags[ 30 ] );
        assertEquals( 0, GameCanvas.comboPoints );
        assertTrue( GameCanvas.levelScore > GameCanvas.collectedPoints );

        // The ramp at x 180 raises the rider above its lane, and its end throws it into the air.
        final int groundY = GameCanvas.laneSurfaceY( GameCanvas.currentLane );
        Phone.waitFor( "the ramp", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.rampHeight > 0 && GameCanvas.posY < groundY; }
        } );
        Phone.waitFor( "the drop off the ramp", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.airborne; }
        } );
        // The coin above the ramp's far end (x 230, 30 px up) is caught in the air.
        Phone.waitFor( "the coin in the air", new Callable<Boolean>() {
            // Item 1 is the coin above the ramp's end.
            public Boolean call() { return GameCanvas.itemCollectTick[ 1 ] != -1; }
        } );
        assertEquals( 2, GameCanvas.countedCoins );
    }
}
