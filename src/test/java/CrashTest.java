/*
 * Plays the first story level in the running game. It pushes off, times a jump so the rider comes
 * down on the block at x 300, and then checks the crash, the lost life, the respawn point from the
 * level row, and that the rider stays still until pushed. posX is compared in pixels shifted left
 * by 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A block hit while landing is a crash (state 1): a life is lost, the rider is put back at the
 * respawn point the level row gives for that stretch (20 px past the block), standing, and only
 * the push key sets it going again; the level's finish is then reached as usual.
 */
public class CrashTest
{
    @BeforeClass
    public static void startFirstLevel() throws Exception
    {
        Phone.start();
        Phone.toMainMenuSkippingLogo();
        Phone.startStoryLevel();
    }

    @Test
    public void landingOnABlockCrashesAndTheRiderRespawnsStandingPastIt() throws Exception
    {
        Phone.key( '6' );
        // The block stands at x 300 on lane 6; a jump from x 262 lands just before it.
        Phone.waitFor( "the run-up", new Callable<Boolean>() {
            // 262 << 8 is x 262 in posX's units.
            public Boolean call() { return GameCanvas.posX >= 262 << 8 && GameCanvas.moveState == 32; }
        } );
        // Read before the jump, so the crash can be checked as exactly one life lost.
        final int lives = GameCanvas.stats[ 6 ];
        // The jump starts when 5 is let go.
        Phone.press( '5' );
        // Waiting until the game has seen 5 down keeps the release from reaching it before the
        // press.
        Phone.waitFor( "5 seen down", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.keyStates[ 5 ] != 0; }
        } );
        Phone.release( '5' );
        Phone.waitFor( "the jump", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.airborne; }
        } );
        Phone.waitFor( "the crash", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.moveState == 1; }
        } );
        int x = GameCanvas.posX >> 8;
        // A window around the block at 300 rather than one exact x, since the landing point
        // varies.
        assertTrue( "crashed at " + x, x >= 280 && x < 310 );
        assertEquals( lives - 1, GameCanvas.stats[ 6 ] );
        assertEquals( 0, GameCanvas.comboPoints );

        Phone.waitFor( "the respawn", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.screenId == 3 && GameCanvas.moveState == 32; }
        } );
        // 300 + 20 = 320, the respawn of the level row's second path.
        assertEquals( 320 << 8, GameCanvas.posX );
        assertEquals( GameCanvas.laneSurfaceY( 3 ), GameCanvas.posY );
        assertEquals( 0, GameCanvas.horizontalMotion.speed );
        // Half a second with no key held; posX must not have changed.
        Thread.sleep( 500L );
        assertEquals( 320 << 8, GameCanvas.posX );
        // The level can still be finished after a respawn.
        LevelEndTest.rideToTheEndDialog();
        assertEquals( 65536, GameCanvas.moveState );
    }
}
