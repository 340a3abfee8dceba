/*
 * Plays the first story level on one emulator. The setup reaches a standing rider and starts the
 * ride with 6. The test then slides down a lane and back with 8 and 2, and jumps with 5. It checks
 * position and lane from GameCanvas's static fields after each move. changeLane holds the key with
 * press so that exactly the start of one lane change can be awaited.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays the first story level: the start key sets the rider going, lane keys slide the rider to
 * the next lane's surface, the jump key lifts the rider and the landing puts it back on its lane,
 * and a block in the way ends the run in a crash (state 1) that puts the rider back on the lane.
 */
public class PlayTest
{
    @BeforeClass
    public static void startFirstLevel() throws Exception
    {
        Phone.start();
        Phone.toMainMenuSkippingLogo();
        Phone.startStoryLevel();
        Phone.key( '6' );
        // The setup returns only once the ride is at speed 12544 in state 32, so the test begins
        // on a moving rider.
        Phone.waitFor( "riding", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.horizontalMotion.speed == 12544 && GameCanvas.moveState == 32; }
        } );
    }

    static void waitRiding() throws Exception
    {
        Phone.waitFor( "riding on a lane", new Callable<Boolean>() {
            // targetLane 0 means no lane change is under way, the same value changeLane waits for
            // at its end.
            public Boolean call() { return GameCanvas.moveState == 32 && GameCanvas.targetLane == 0 && !GameCanvas.airborne; }
        } );
    }

    /** Holds the key until a lane change has begun, then waits for it to end. */
    static void changeLane( int key ) throws Exception
    {
        waitRiding();
        // press, not key: the change has to begin while the key is held, and key's fixed 250 ms
        // hold ignores when that happens.
        Phone.press( key );
        Phone.waitFor( "a lane change", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.targetLane != 0; }
        } );
        // Released as soon as targetLane is set, so only one lane change is asked for, as the lane
        // + 1 check below expects.
        Phone.release( key );
        Phone.waitFor( "the lane change to end", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.targetLane == 0; }
        } );
    }

    @Test
    public void playMovesOnChangesLaneJumpsAndLands() throws Exception
    {
        int x = GameCanvas.posX;
        // posX may still be 0 when the test starts. The wait ends once it is positive with speed
        // above zero, and it never goes back behind x.
        Phone.waitFor( "the rider moving on", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.posX > 0 && GameCanvas.horizontalMotion.speed > 0; }
        } );
        assertTrue( GameCanvas.posX >= x );

        // Down (8) slides one lane down and the rider ends on that lane's surface, on the ground.
        int lane = GameCanvas.currentLane;
        changeLane( '8' );
        assertEquals( lane + 1, GameCanvas.currentLane );
        assertFalse( GameCanvas.airborne );
        // After the slide the rider must sit exactly on the new lane's surface from laneSurfaceY,
        // not just near it.
        assertEquals( GameCanvas.laneSurfaceY( GameCanvas.currentLane ), GameCanvas.posY );
        // Up (2) slides back.
        changeLane( '2' );
        assertEquals( lane, GameCanvas.currentLane );
        assertEquals( GameCanvas.laneSurfaceY( lane ), GameCanvas.posY );

        // 5 jumps: the rider leaves the ground and lands back on the same lane.
        waitRiding();
        // The ground height is taken while riding on the lane, so the landing is compared with
        // that same lane's surface.
        final int groundY = GameCanvas.posY;
        Phone.key( '5' );
        Phone.waitFor( "the rider in the air", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.airborne && GameCanvas.posY < groundY; }
        } );
        // The landing must bring posY back to groundY exactly, and the jump must not change
        // currentLane.
        Phone.waitFor( "the landing", new Callable<Boolean>() {
            public Boolean call() { return !GameCanvas.airborne && GameCanvas.posY == groundY; }
        } );
        assertEquals( lane, GameCanvas.currentLane );
    }
}
