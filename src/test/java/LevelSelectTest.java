/*
 * Walks level select before and after the first story level is cleared. openLevelSelect moves the
 * main menu to item 1 and opens screen 22. The test first finds level 1 refused, then clears it by
 * riding through LevelEndTest's path. It leaves level 2 through the in-game menu and opens level
 * select again, where the same item now starts level 1. Everything runs on one emulator, so the
 * steps depend on each other's end screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level select (screen 22, page 3) lists the story's levels; a level not yet cleared sends the
 * player back to the main menu, and once the story's first level is finished it starts from there.
 */
public class LevelSelectTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.toMainMenuSkippingLogo();
    }

    static void openLevelSelect() throws Exception
    {
        Phone.key( '6' );
        assertEquals( 1, GameCanvas.mainMenuIndex );
        Phone.key( '5' );
        Phone.waitForScreen( 22 );
        assertEquals( 3, GameCanvas.menuPage );
    }

    @Test
    public void aLockedLevelGoesBackAndAFinishedOneStarts() throws Exception
    {
        openLevelSelect();
        Phone.waitFor( "the level list", new Callable<Boolean>() {
            // The list is filled after screen 22 opens, so the labels are only read once it holds
            // one item per story level.
            public Boolean call() { return GameCanvas.menuItemCount == GameCanvas.storyLevels.length; }
        } );
        assertEquals( GameCanvas.getText( 436 ), GameCanvas.menuItemLabels[ 0 ] );
        // With levelProgress[0] still 0, selecting the first level returns to the main menu (8)
        // instead of loading it.
        Phone.key( '5' );
        Phone.waitForScreen( 8 );
        assertEquals( 0, GameCanvas.levelProgress[ 0 ] );

        // Finish story level 1, then leave level 2 for the main menu through the in-game menu.
        Phone.key( '4' );
        assertEquals( 0, GameCanvas.mainMenuIndex );
        Phone.startStoryLevel();
        LevelEndTest.rideToTheEndDialog();
        Phone.waitFor( "the next level", new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                if( GameCanvas.screenId == 4 && GameCanvas.screenFrames > 0L )
                {
                    Phone.key( '5' );
                }
                return GameCanvas.screenId == 9;
            }
        } );
        // Slot 0 is read directly as level 1's progress. Its cleared bit is what later lets level
        // select start the level.
        assertEquals( 1, GameCanvas.levelProgress[ 0 ] & 1 );
        // Phone.startStoryLevel can't be used here because it begins with a 5 on the main menu,
        // while the game is already on level 2's loading screen. So its remaining steps are
        // repeated to reach a standing rider in play.
        Phone.waitFor( "the hint", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.tipText != null && GameCanvas.tipText.length() > 0; }
        } );
        Phone.key( '5' );
        Phone.waitForScreen( 3 );
        Phone.waitFor( "the rider standing in play", new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                if( GameCanvas.screenId == 4 && GameCanvas.screenFrames > 0L )
                {
                    Phone.key( '5' );
                }
                return GameCanvas.screenId == 3 && GameCanvas.moveState == 32 && GameCanvas.dialogId == -1;
            }
        } );
        // The in-game menu can be opened only from play, which is why the dialogs above had to be
        // closed first. Two 8s and two 5s then choose the main-menu item and answer yes.
        Phone.key( Phone.SOFT_RIGHT );
        Phone.waitForScreen( 5 );
        Phone.key( '8' );
        Phone.key( '8' );
        Phone.key( '5' );
        Phone.key( '5' );
        Phone.waitForScreen( 8 );

        openLevelSelect();
        Phone.key( '5' );
        Phone.waitForScreen( 9 );
        assertEquals( 1, GameCanvas.currentLevel );
        assertTrue( GameCanvas.flags[ 10 ] );
    }
}
