/*
 * Sets up a failing run of story level 2 and checks both items of the retry page that follows.
 * failLevelTwo writes level 1's cleared mark straight into the progress array so the story skips
 * to level 2. It then rides to the end, checks the fail state and clicks through to the retry
 * page, and each test then picks one item. Both tests share one emulator started once, so each
 * must end back on the main menu (screen 8) for the other.
 */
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
        // findIndexByCode maps level code 1 to its slot in levelProgress. Writing 1 there sets the
        // same bit that LevelEndTest reads with & 1.
        GameCanvas.levelProgress[ GameCanvas.findIndexByCode( 1 ) ] = 1;
        Phone.key( '5' );
        Phone.waitForScreen( 9 );
        assertEquals( 2, GameCanvas.currentLevel );
        Phone.passLevelLoading();
        LevelEndTest.rideToTheEndDialog();
        // The fail is checked on the counts as well as on the dialog, so the test shows whether
        // the ride actually missed a counted coin.
        assertEquals( true, GameCanvas.countedCoins < GameCanvas.requiredCoins );
        assertEquals( GameCanvas.levelTextIds[ 3 ], GameCanvas.dialogId );
        assertEquals( 0, GameCanvas.levelPassed );
        assertEquals( 0, GameCanvas.levelProgress[ GameCanvas.findIndexByCode( 2 ) ] );
        // Unlike LevelEndTest, no 5 is needed first: the loop itself presses 5 through the fail
        // text and the results until the retry page (23) opens.
        Phone.waitFor( "the retry page", new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                if( GameCanvas.screenId == 4 && GameCanvas.screenFrames > 0L )
                {
                    Phone.key( '5' );
                }
                return GameCanvas.screenId == 23;
            }
        } );
        assertEquals( 6, GameCanvas.menuPage );
        assertEquals( 2, GameCanvas.menuItemCount );
    }

    @Test
    public void failingShowsTheRetryPageAndItsFirstItemRetriesTheLevel() throws Exception
    {
        // Both tests begin by waiting for the main menu, since JUnit runs them in no set order and
        // either may come first.
        Phone.waitForScreen( 8 );
        failLevelTwo();
        Phone.key( '5' );
        Phone.waitForScreen( 9 );
        assertEquals( 2, GameCanvas.currentLevel );
        // The items picked up on the failed ride belong to that ride: the retry starts with none.
        assertEquals( true, GameCanvas.collectedCount > 0 );
        Phone.passLevelLoading();
        assertEquals( 0, GameCanvas.collectedCount );
        // Back to the main menu through the in-game menu for the other test.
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
        // On the two-item retry page, 8 moves from item 0 to item 1.
        Phone.key( '8' );
        assertEquals( 1, GameCanvas.menuIndex );
        Phone.key( '5' );
        Phone.waitForScreen( 8 );
        // Leaving for the main menu after a fail still leaves level 2 without a mark.
        assertEquals( 0, GameCanvas.levelProgress[ GameCanvas.findIndexByCode( 2 ) ] );
    }
}
