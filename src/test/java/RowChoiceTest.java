/*
 * Drives one story run of level 3 through the emulator and checks the state the game keeps in
 * GameCanvas statics: photoCount, checkpointPhotos, selectedPhoto and currentLevel. startMidlet
 * reaches the main menu with sound off. The test then sets progress, starts the story and reuses
 * LevelEndTest's ride to the end dialog. It answers result dialogs until the row choice appears
 * and steps through it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Story level 3 has two checkpoint pickups (options bit 0) before its first ramp: each one rolled
 * over saves a photo of the rider, and after the results the row choice (screen 6) shows them;
 * 6 and 4 step through the photos within their count, 5 goes on to the level the row links to.
 */
public class RowChoiceTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.toMainMenu( false );
    }

    @Test
    public void checkpointsLeadToTheRowChoiceWhichStepsThroughThemAndGoesOn() throws Exception
    {
        // Levels 1 and 2 marked cleared in the progress record: the story starts at level 3.
        GameCanvas.levelProgress[ GameCanvas.findIndexByCode( 1 ) ] = 1;
        GameCanvas.levelProgress[ GameCanvas.findIndexByCode( 2 ) ] = 1;
        // Key 5 on the main menu starts the story at the first uncleared level, checked as 3 once
        // loading (9) shows.
        Phone.key( '5' );
        Phone.waitForScreen( 9 );
        assertEquals( 3, GameCanvas.currentLevel );
        Phone.passLevelLoading();
        LevelEndTest.rideToTheEndDialog();
        assertEquals( 2, GameCanvas.photoCount );
        // Each photo holds the rider's x where it was taken: at the pickups at x 80 and 100.
        assertTrue( GameCanvas.checkpointPhotos[ 2 ] > 60 && GameCanvas.checkpointPhotos[ 2 ] < 100 );
        assertTrue( GameCanvas.checkpointPhotos[ 7 ] > 80 && GameCanvas.checkpointPhotos[ 7 ] < 120 );
        assertTrue( GameCanvas.checkpointPhotos[ 2 ] < GameCanvas.checkpointPhotos[ 7 ] );
        Phone.waitFor( "the row choice", new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                // A result dialog (screen 4) gets 5 only after screenFrames has passed 0. Polling
                // repeats until screen 6 shows.
                if( GameCanvas.screenId == 4 && GameCanvas.screenFrames > 0L )
                {
                    Phone.key( '5' );
                }
                return GameCanvas.screenId == 6;
            }
        } );
        assertEquals( 0, GameCanvas.selectedPhoto );
        // 6 moves to photo 1, and a second 6 stays at 1 because photoCount is 2. 4 then returns to
        // 0.
        Phone.key( '6' );
        assertEquals( 1, GameCanvas.selectedPhoto );
        Phone.key( '6' );
        assertEquals( 1, GameCanvas.selectedPhoto );
        Phone.key( '4' );
        assertEquals( 0, GameCanvas.selectedPhoto );
        // 5 goes on to level 4, and photoCount is cleared to 0 for it.
        Phone.key( '5' );
        Phone.waitForScreen( 9 );
        assertEquals( 4, GameCanvas.currentLevel );
        assertEquals( 0, GameCanvas.photoCount );
    }
}
