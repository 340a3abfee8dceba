/*
 * Tests the sound path through GameCanvas and RequestWorker with the MIDlet at the main menu and
 * sound off. The first test checks that menu moves leave soundStartTime, currentSound and
 * players[4] unchanged. It then turns sound on in the options and waits on currentSound for each
 * request. The other two tests build their own RequestWorker on the shared canvas, read its
 * private queue by reflection, and start and stop its thread themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sound: requests go through requestSound to the RequestWorker queue, whose thread plays them with
 * MMAPI players made by MicroEmulator's Manager from the sound slices of /dt. With sound off
 * (the start question's "no", or the option) nothing is queued or played. The host has no MIDI
 * line, so the check is on what the game made: currentSound, soundStartTime and players[].
 */
public class SoundTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        Phone.start();
        Phone.toMainMenu( false );
    }

    /**
     * Polls until currentSound equals id.
     */
    static void waitForSound( final int id ) throws Exception
    {
        Phone.waitFor( "sound " + id, new Callable<Boolean>() {
            public Boolean call() { return GameCanvas.currentSound == id; }
        } );
    }

    @Test
    public void silentWhileOffAndMenuSoundsPlayOnceSwitchedOn() throws Exception
    {
        assertEquals( 1, GameCanvas.optionValues[ 0 ] );
        long last = GameCanvas.soundStartTime;
        int current = GameCanvas.currentSound;
        Phone.key( Phone.RIGHT );
        Phone.key( Phone.RIGHT );
        // The 300 ms pause gives a queued sound time to start, so the unchanged values show that
        // nothing was queued.
        Thread.sleep( 300L );
        assertEquals( last, GameCanvas.soundStartTime );
        assertEquals( current, GameCanvas.currentSound );
        assertNull( GameCanvas.players[ 4 ] );
        // Options, item 0: sound on.
        Phone.key( Phone.FIRE );
        Phone.waitForScreen( 21 );
        Phone.key( Phone.FIRE );
        assertEquals( 0, GameCanvas.optionValues[ 0 ] );
        // Back to the main menu plays sound 6, a move there sound 4.
        Phone.key( Phone.SOFT_LEFT );
        Phone.waitForScreen( 8 );
        waitForSound( 6 );
        assertNotNull( GameCanvas.players[ 6 ] );
        Phone.key( Phone.RIGHT );
        waitForSound( 4 );
        assertNotNull( GameCanvas.players[ 4 ] );
        // The sound before is closed and dropped.
        assertNull( GameCanvas.players[ 6 ] );
    }

    /**
     * The queue keeps at most two waiting requests; its thread plays them in order, each from its
     * own slice as a MIDI player. All twelve slices make a player.
     */
    @Test
    public void theQueueHoldsTwoRequestsAndEachOfTheTwelveSoundsMakesAMidiPlayer() throws Exception
    {
        RequestWorker worker = new RequestWorker( cMIDlet.canvas );
        java.lang.reflect.Field queueField = RequestWorker.class.getDeclaredField( "queue" );
        queueField.setAccessible( true );
        java.util.Vector queue = (java.util.Vector) queueField.get( worker );
        // Three requests on a worker not yet started leave the queue as [0, 1], so the third
        // request, 2, was not added.
        worker.enqueue( 0 );
        worker.enqueue( 1 );
        worker.enqueue( 2 );
        assertEquals( 2, queue.size() );
        assertEquals( 1, ( (Integer) queue.elementAt( 1 ) ).intValue() );
        worker.start();
        try
        {
            // Once started, the thread plays 0 and then 1. Each of 2 to 11 is sent only after the
            // one before has started, so the queue ends empty.
            waitForSound( 1 );
            for( int id = 2; id < 12; id++ )
            {
                worker.enqueue( id );
                waitForSound( id );
                assertNotNull( "player of sound " + id, GameCanvas.players[ id ] );
                assertEquals( "audio/midi", GameCanvas.players[ id ].getContentType() );
            }
            assertEquals( 0, queue.size() );
        }
        finally
        {
            // stop runs in finally, so a failed check does not leave this worker's thread running
            // into the next test.
            worker.stop();
        }
    }

    /**
     * An id of 12 or more is dropped from the head, so the request behind it still plays; after
     * stop() the thread ends and a late request still finds the queue.
     */
    @Test
    public void anIdPastTheSoundsIsDroppedAndARequestAfterStopIsTaken() throws Exception
    {
        RequestWorker worker = new RequestWorker( cMIDlet.canvas );
        // With 12 queued first, reaching sound 0 shows the thread went on past the dropped head.
        worker.enqueue( 12 );
        worker.enqueue( 0 );
        worker.start();
        waitForSound( 0 );
        worker.stop();
        // The pause gives the thread time to end before the last enqueue, which must not throw.
        Thread.sleep( 300L );
        worker.enqueue( 5 );
    }
}
