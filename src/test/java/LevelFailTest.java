import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Story level 2 asks for all its counted coins; riding straight along lane 6 misses the one on
 * lane 10, so the level is failed: the fail text, no cleared mark, the results, then the retry
 * page (screen 23, page 6), whose first item loads the same level again and second the main menu.
 */
public class LevelFailTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.toMainMenu( false );
    }

    /** With level 1 marked cleared in the progress record, the story starts at level 2. */
    static void failLevelTwo() throws Exception
    {
        GameCanvas.settings[ GameCanvas.findIndexByCode( 1 ) ] = 1;
        Phone.key( '5' );
        Phone.waitForScreen( 9 );
        assertEquals( 2, GameCanvas.previousScreen );
        Phone.passLevelLoading();
        LevelEndTest.rideToTheEndDialog();
        assertEquals( true, GameCanvas.transition < GameCanvas.musicVolume );
        assertEquals( GameCanvas.textOffsets[ 3 ], GameCanvas.activeMenu );
        assertEquals( 0, GameCanvas.tutorialStep );
        assertEquals( 0, GameCanvas.settings[ GameCanvas.findIndexByCode( 2 ) ] );
        Phone.waitFor( "the retry page", new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                if( GameCanvas.screenId == 4 && GameCanvas.startTime > 0L )
                {
                    Phone.key( '5' );
                }
                return GameCanvas.screenId == 23;
            }
        } );
        assertEquals( 6, GameCanvas.scrollLimit );
        assertEquals( 2, GameCanvas.hintIndex );
    }

    @Test
    public void failingShowsTheRetryPageAndItsFirstItemRetriesTheLevel() throws Exception
    {
        Phone.waitForScreen( 8 );
        failLevelTwo();
        Phone.key( '5' );
        Phone.waitForScreen( 9 );
        assertEquals( 2, GameCanvas.previousScreen );
        // Back to the main menu through the in-game menu for the other test.
        Phone.passLevelLoading();
        Phone.key( Phone.SOFT_RIGHT );
        Phone.waitForScreen( 5 );
        Phone.key( '8' );
        Phone.key( '8' );
        Phone.key( '5' );
        Phone.key( '5' );
        Phone.waitForScreen( 8 );
    }

    @Test
    public void theRetryPagesSecondItemGoesToTheMainMenu() throws Exception
    {
        Phone.waitForScreen( 8 );
        failLevelTwo();
        Phone.key( '8' );
        assertEquals( 1, GameCanvas.ghostFrame );
        Phone.key( '5' );
        Phone.waitForScreen( 8 );
        assertEquals( 0, GameCanvas.settings[ GameCanvas.findIndexByCode( 2 ) ] );
    }
}
