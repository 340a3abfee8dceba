/*
 * Runs three story checks in name order on one emulated MIDlet, each step starting from the main
 * menu the last one left. clearLevelsBefore writes progress straight into GameCanvas.levelProgress
 * so the story starts at a chosen level. The test rides that level with LevelEndTest's helper, and
 * finishTo answers dialogs until a target screen. backToMainMenu leaves a level through the
 * in-game menu so the next step starts on screen 8 again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The transition screens: the story's start shows screen 16 before level 1; the end of level 102,
 * linked to 255, shows the ending (17), whose 5 raises the difficulty and runs the credits; the
 * end of level 15, whose row links to code 100, goes straight to the loading screen of level 100
 * with the second character (the code's own case for 100: no screen 16).
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StoryEndTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.toMainMenu( false );
    }

    /**
     * Marks the story's levels before the given code cleared at the difficulty in play, as the
     * progress record keeps them (18 entries per difficulty).
     */
    static void clearLevelsBefore( int code )
    {
        // The code must appear in storyLevels, since the loop has no other bound. At difficulty 1,
        // a level at table index 4 is marked in entry 4 + 18 = 22.
        for( int i = 0; GameCanvas.storyLevels[ i ] != code; i++ )
        {
            GameCanvas.levelProgress[ GameCanvas.findIndexByCode( GameCanvas.storyLevels[ i ] ) + GameCanvas.optionValues[ 2 ] * 18 ] = 1;
        }
    }

    /** Closes the end dialog and results with 5 until the given screen, noting if 16 showed. */
    static boolean[] finishTo( final int screen ) throws Exception
    {
        // A one-element array lets the anonymous Callable set the flag, because it may only
        // capture final locals.
        final boolean[] saw16 = new boolean[ 1 ];
        Phone.waitFor( "screen " + screen, new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                // Screen 16 is noted on any poll, so a brief transition is caught only if a poll
                // falls on it.
                saw16[ 0 ] |= GameCanvas.screenId == 16;
                if( GameCanvas.screenId == 4 && GameCanvas.screenFrames > 0L )
                {
                    Phone.key( '5' );
                }
                return GameCanvas.screenId == screen;
            }
        } );
        return saw16;
    }

    static void backToMainMenu() throws Exception
    {
        Phone.passLevelLoading();
        Phone.key( Phone.SOFT_RIGHT );
        Phone.waitForScreen( 5 );
        // Two 8s and two 5s are the key path from the in-game menu (5) back to the main menu,
        // confirmed by waiting for screen 8.
        Phone.key( '8' );
        Phone.key( '8' );
        Phone.key( '5' );
        Phone.key( '5' );
        Phone.waitForScreen( 8 );
    }

    @Test
    public void step1TheStoryStartsWithScreen16() throws Exception
    {
        Phone.waitForScreen( 8 );
        Phone.key( '5' );
        Phone.waitForScreen( 16 );
        Phone.waitForScreen( 9 );
        assertEquals( 1, GameCanvas.currentLevel );
        assertEquals( -1, GameCanvas.worldIndex );
        backToMainMenu();
    }

    @Test
    public void step2TheLastLevelEndsTheStoryAndRunsTheCredits() throws Exception
    {
        clearLevelsBefore( 102 );
        Phone.key( '5' );
        Phone.waitForScreen( 9 );
        assertEquals( 102, GameCanvas.currentLevel );
        assertEquals( 1, GameCanvas.worldIndex );
        Phone.passLevelLoading();
        LevelEndTest.rideToTheEndDialog();
        // Level 102's row links to 255, and finishTo then waits for the ending screen 17.
        assertEquals( 255, GameCanvas.nextLevel );
        finishTo( 17 );
        assertEquals( 102, GameCanvas.currentLevel );
        assertEquals( 1, GameCanvas.levelProgress[ GameCanvas.findIndexByCode( 102 ) + GameCanvas.optionValues[ 2 ] * 18 ] );
        // The difficulty is kept before 5 so the raise by one can be checked on the credits (15).
        byte difficulty = GameCanvas.optionValues[ 2 ];
        Phone.key( '5' );
        Phone.waitForScreen( 15 );
        assertEquals( difficulty + 1, GameCanvas.optionValues[ 2 ] );
        // 4 leaves the credits for the main menu.
        Phone.key( '4' );
        Phone.waitForScreen( 8 );
    }

    @Test
    public void step3CrossingToCode100LoadsItWithTheSecondCharacter() throws Exception
    {
        clearLevelsBefore( 15 );
        Phone.key( '5' );
        Phone.waitForScreen( 9 );
        assertEquals( 15, GameCanvas.currentLevel );
        Phone.passLevelLoading();
        LevelEndTest.rideToTheEndDialog();
        assertEquals( 100, GameCanvas.nextLevel );
        // finishTo(9) returns whether 16 was seen on the way to loading, and it must not have
        // been.
        assertFalse( finishTo( 9 )[ 0 ] );
        assertEquals( 100, GameCanvas.currentLevel );
        assertEquals( 1, GameCanvas.worldIndex );
    }
}
