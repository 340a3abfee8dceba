import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator with no window, as the README's start does with one, and
 * checks that cMIDlet.startApp joined GameCanvas to the display and started its thread.
 */
public class StartTest
{
    @Test
    public void startAppShowsGameCanvasAndStartsItsThread() throws Exception
    {
        String jad = new java.io.File( StartTest.class.getResource( "/game.jad" ).toURI() ).getPath();
        org.microemu.app.Headless.main( new String[] { "--propertiesjad", jad, "--rms", "memory",
                "--appclassloader", "system", "cMIDlet" } );
        long deadline = System.currentTimeMillis() + 20000L;
        while( ( cMIDlet.canvas == null || GameCanvas.elapsedTime == 0L )
                && System.currentTimeMillis() < deadline )
        {
            Thread.sleep( 50L );
        }
        assertNotNull( cMIDlet.instance );
        assertNotNull( cMIDlet.canvas );
        assertSame( cMIDlet.canvas, Display.getDisplay( cMIDlet.instance ).getCurrent() );
        // run() stamps elapsedTime first thing on the canvas thread.
        assertTrue( GameCanvas.elapsedTime != 0L );
        assertTrue( "1.0.0".equals( cMIDlet.instance.getAppProperty( "MIDlet-Version" ) ) );
    }
}
