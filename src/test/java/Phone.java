/*
 * Drives the MIDlet in a headless MicroEmulator from JUnit. start launches it and waits until the
 * canvas thread has begun a frame. key, press and release send codes through the emulator's
 * display access. waitFor polls a condition every 20 ms until it holds or a timeout throws
 * AssertionError. The navigation helpers chain these into the shared paths: from the sound
 * question (26) through the logo (13) to the main menu (8), and on to a level's loading screen (9)
 * and play (3). All helpers read static GameCanvas fields that the canvas thread changes, so they
 * wait rather than assume a step is done.
 */
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the MIDlet in MicroEmulator with no window (memory record store, the
 * descriptor from the build output) and presses keys through the emulator's display, the way the
 * phone's keypad reaches the canvas.
 */
final class Phone
{
    /**
     * Soft and direction keys use negative codes. Digit keys are sent as their character codes, so
     * key('5') sends 53, the same as KEY5.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static final int KEY5 = 53;

    static void start() throws Exception
    {
        start( "memory" );
    }

    /** Starts the MIDlet with the given record store ("memory", or "file" under user.home). */
    static void start( String rms ) throws Exception
    {
        // start does not treat the return of Headless.main as ready. The wait below makes it
        // return only once the canvas exists and frameStartMillis has been set.
        org.microemu.app.Headless.main( startArguments( rms ) );
        waitFor( "the canvas thread", new Callable<Boolean>() {
            public Boolean call() { return cMIDlet.canvas != null && GameCanvas.frameStartMillis != 0L; }
        } );
    }

    static String[] startArguments( String rms ) throws Exception
    {
        // game.jad is looked up at the classpath root and must be a plain file: java.io.File(URI)
        // rejects a resource URI inside a jar.
        String jad = new java.io.File( Phone.class.getResource( "/game.jad" ).toURI() ).getPath();
        // With the system class loader, cMIDlet and GameCanvas here are the classes the emulator
        // runs. That is why the tests can read its live static fields.
        return new String[] { "--propertiesjad", jad, "--rms", rms, "--appclassloader", "system", "cMIDlet" };
    }

    /** Answers the sound question (sound on or off) and waits for the main menu after the logo. */
    static void toMainMenu( boolean sound ) throws Exception
    {
        waitForScreen( 26 );
        key( sound ? SOFT_RIGHT : SOFT_LEFT );
        waitForScreen( 8 );
    }

    /**
     * From the main menu: plays the story's first level (item 0), starts it past the hint with 5
     * and closes its dialogs with fire, until the player rides with no dialog open.
     */
    static void playFirstLevel() throws Exception
    {
        waitForScreen( 8 );
        // Left with wrap-around reaches item 0 from any index.
        while( GameCanvas.mainMenuIndex != 0 )
        {
            key( LEFT );
        }
        key( FIRE );
        passLevelLoading();
    }

    /** On the level loading screen (9): waits for its hint, starts with 5 and waits for play. */
    static void passLevelLoading() throws Exception
    {
        waitFor( "the hint of the level loading screen", new Callable<Boolean>() {
            // 5 is sent only once the loading screen is at step 2, shows hint text and has run
            // more than 13 frames.
            public Boolean call() { return GameCanvas.screenId == 9 && GameCanvas.levelLoadStep == 2
                    && GameCanvas.tipText.length() > 0 && GameCanvas.screenFrames > 13L; }
        } );
        key( KEY5 );
        waitForPlay();
    }

    /** Closes dialogs with fire until play (3) runs with no dialog and the start walk is over. */
    static void waitForPlay() throws Exception
    {
        // Its own loop instead of waitFor, with a 30 s deadline. moveState 32768 is the start walk
        // named above, and play only counts once it has ended.
        long deadline = System.currentTimeMillis() + 30000L;
        while( !( GameCanvas.screenId == 3 && GameCanvas.pendingScreen == -1 && GameCanvas.dialogId == -1
                && GameCanvas.moveState != 32768 ) )
        {
            if( System.currentTimeMillis() > deadline )
            {
                throw new AssertionError( "timed out waiting for play" );
            }
            // Fire goes only to a dialog screen that has run a frame; otherwise the loop sleeps.
            // Since key itself takes 500 ms, each pass sends at most one fire and gives the dialog
            // time to close.
            if( GameCanvas.screenId == 4 && GameCanvas.screenFrames > 0L )
            {
                key( FIRE );
            }
            else
            {
                Thread.sleep( 20L );
            }
        }
    }

    /** Answers the sound question with sound on and skips the logo with 5 to the main menu. */
    static void toMainMenuSkippingLogo() throws Exception
    {
        waitForScreen( 26 );
        key( SOFT_RIGHT );
        waitForScreen( 13 );
        // 5 skips the logo. LogoTest checks that a skip leaves exitScreen at -1.
        key( '5' );
        waitForScreen( 8 );
    }

    /** From the main menu on item 0: the story's next level, its hint skipped and its dialogs closed. */
    static void startStoryLevel() throws Exception
    {
        // Expects the main menu on item 0, where 5 starts the story's next level.
        key( '5' );
        waitForScreen( 9 );
        waitFor( "the hint", new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.tipText != null && GameCanvas.tipText.length() > 0; }
        } );
        key( '5' );
        waitForScreen( 3 );
        waitFor( "the rider standing in play", new Callable<Boolean>() {
            public Boolean call() throws Exception
            {
                if( GameCanvas.screenId == 4 && GameCanvas.screenFrames > 0L )
                {
                    key( '5' );
                }
                return GameCanvas.screenId == 3 && GameCanvas.moveState == 32 && GameCanvas.dialogId == -1;
            }
        } );
    }

    /** Presses and releases a key, holding it for a few frames so the game's poll sees it. */
    static void key( int keyCode ) throws Exception
    {
        MIDletBridge.getMIDletAccess( cMIDlet.instance ).getDisplayAccess().keyPressed( keyCode );
        // 250 ms down and 250 ms up, so each call takes at least 500 ms. Tests that check a field
        // right after a key rely on that pause.
        Thread.sleep( 250L );
        MIDletBridge.getMIDletAccess( cMIDlet.instance ).getDisplayAccess().keyReleased( keyCode );
        Thread.sleep( 250L );
    }

    /** Holds a key down until release; for moves that must see the key over a known span of frames. */
    static void press( int keyCode )
    {
        // No sleep here: the caller waits on game state and must call release itself.
        MIDletBridge.getMIDletAccess( cMIDlet.instance ).getDisplayAccess().keyPressed( keyCode );
    }

    static void release( int keyCode )
    {
        MIDletBridge.getMIDletAccess( cMIDlet.instance ).getDisplayAccess().keyReleased( keyCode );
    }

    static void waitFor( String what, Callable<Boolean> condition ) throws Exception
    {
        // 60 s for each wait. The condition runs again after every 20 ms sleep, so a condition
        // that presses keys sends one per pass.
        long deadline = System.currentTimeMillis() + 60000L;
        while( !condition.call() )
        {
            if( System.currentTimeMillis() > deadline )
            {
                throw new AssertionError( "timed out waiting for " + what );
            }
            Thread.sleep( 20L );
        }
    }

    static void waitForScreen( final int screen ) throws Exception
    {
        waitFor( "screen " + screen, new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.screenId == screen; }
        } );
    }
}
