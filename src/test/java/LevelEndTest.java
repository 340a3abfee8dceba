/*
 * Drives the emulated game through the whole first story level and checks how it ends. Key 6
 * starts the ride, then the test polls GameCanvas's static fields while the canvas thread runs,
 * until the end dialog shows. It then checks the rider's stop, the pass dialog and the cleared
 * bit. Finally it presses 5 on every dialog page until the next level's loading screen appears.
 * The setup must leave the main menu on item 0, where Phone.startStoryLevel expects it.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The first story level ends at its finish: the rider stops, the pass text and the results show,
 * the level is marked cleared and saved, and the story goes on with the level its row links to.
 */
public class LevelEndTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.toMainMenuSkippingLogo();
    }

    /** Rides to the finish and waits for the pass or fail text (screen 4). */
    static void rideToTheEndDialog() throws Exception
    {
        Phone.key( '6' );
        Phone.waitFor( "the end dialog", new Callable<Boolean>() {
            // Screen 4 also shows dialogs during play (Phone.waitForPlay closes them), so
            // finishStage 4 is what ties this match to the finish. The frame count above zero is
            // the same readiness check the helpers make before sending a key.
            public Boolean call() { return GameCanvas.screenId == 4 && GameCanvas.finishStage == 4 && GameCanvas.screenFrames > 0L; }
        } );
    }

    @Test
    public void theFinishPassesTheLevelShowsResultsAndLoadsTheLinkedLevel() throws Exception
    {
        Phone.startStoryLevel();
        assertEquals( 1, GameCanvas.currentLevel );
        rideToTheEndDialog();
        int finishX = GameCanvas.levelWidth - 51200;
        // The rider only has to be at finishX or no more than 2560 units before it, so a small
        // difference in where it stops still passes.
        assertEquals( true, GameCanvas.posX >= finishX - 2560 );
        assertEquals( 65536, GameCanvas.moveState );
        assertEquals( 0, GameCanvas.horizontalMotion.speed );
        // Passed: the pass text (the header's levelTextIds[1]) and the cleared mark of level 1.
        assertEquals( GameCanvas.levelTextIds[ 1 ], GameCanvas.dialogId );
        assertEquals( 1, GameCanvas.levelPassed );
        assertEquals( 1, GameCanvas.levelProgress[ GameCanvas.findIndexByCode( 1 ) ] & 1 );
        // 5: the results page, 5 again: the level the row links to (2) loads.
        Phone.key( '5' );
        Phone.waitFor( "the results", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.finishStage == 5 && GameCanvas.dialogId == -2; }
        } );
        // Each 5 turns a results page until the next level loads.
        Phone.waitFor( "the next level", new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                // A key goes only to a results page that has run a frame. Once screen 9 is reached
                // the loop returns without pressing, so the loading screen's own 5, which starts
                // play, is never sent here.
                if( GameCanvas.screenId == 4 && GameCanvas.screenFrames > 0L )
                {
                    Phone.key( '5' );
                }
                return GameCanvas.screenId == 9;
            }
        } );
        assertEquals( 2, GameCanvas.currentLevel );
    }
}
