import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;

/**
 * Test helper: starts the MIDlet in MicroEmulator with no window (memory record store, the
 * descriptor from the build output) and presses keys through the emulator's display, the way the
 * phone's keypad reaches the canvas.
 */
final class Phone
{
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static void start() throws Exception
    {
        String jad = new java.io.File( Phone.class.getResource( "/game.jad" ).toURI() ).getPath();
        org.microemu.app.Headless.main( new String[] { "--propertiesjad", jad, "--rms", "memory",
                "--appclassloader", "system", "cMIDlet" } );
        waitFor( "the canvas thread", new Callable<Boolean>() {
            public Boolean call() { return cMIDlet.canvas != null && GameCanvas.elapsedTime != 0L; }
        } );
    }

    /** Presses and releases a key, holding it for a few frames so the game's poll sees it. */
    static void key( int keyCode ) throws Exception
    {
        MIDletBridge.getMIDletAccess( cMIDlet.instance ).getDisplayAccess().keyPressed( keyCode );
        Thread.sleep( 250L );
        MIDletBridge.getMIDletAccess( cMIDlet.instance ).getDisplayAccess().keyReleased( keyCode );
        Thread.sleep( 250L );
    }

    /** Holds a key down until release; for moves that must see the key over a known span of frames. */
    static void press( int keyCode )
    {
        MIDletBridge.getMIDletAccess( cMIDlet.instance ).getDisplayAccess().keyPressed( keyCode );
    }

    static void release( int keyCode )
    {
        MIDletBridge.getMIDletAccess( cMIDlet.instance ).getDisplayAccess().keyReleased( keyCode );
    }

    static void waitFor( String what, Callable<Boolean> condition ) throws Exception
    {
        long deadline = System.currentTimeMillis() + 30000L;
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
