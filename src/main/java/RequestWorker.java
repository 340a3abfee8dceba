/*
 * Plays sound requests on a background thread. enqueue adds an id to a small shared Vector. run,
 * started by start, reads the head id, hands it to GameCanvas.playSound and removes it once it is
 * accepted. enqueue and the worker's check-and-remove step both lock the queue. stop clears the
 * running flag; the loop then ends, empties the queue and drops the canvas reference.
 */
import java.util.Vector;

public final class RequestWorker implements Runnable
{
    private Vector queue;
    private GameCanvas screen;
    private boolean running = false;

    public RequestWorker( GameCanvas owner )
    {
        queue = new Vector( 5 );
        screen = owner;
    }

    public final void enqueue( int soundId )
    {
        synchronized( queue )
        {
            // At most two ids wait at once and extra requests are dropped. For example, with 3 and
            // 5 pending, enqueue(7) does nothing.
            if( queue.size() < 2 )
                queue.addElement( new Integer( soundId ));
        }
    }

    public final void run()
    {   
        boolean shouldWait;
        while( running )
        {
            shouldWait = false;
            synchronized( queue )
            {
                if( queue.size() == 0 )
                {
                    Thread.yield();
                }
                else
                {
                    try
                    {
                        // firstElement reads the head without removing it, so a refused sound
                        // stays first and is retried on a later pass.
                        int soundId = ( (Integer)queue.firstElement() ).intValue();
                        // Only ids below 12 are played; any other id is dropped.
                        if( soundId >= 12 )
                        {
                            queue.removeElementAt( 0 );
                        }
                        else
                        {
                            // try and play the sound...
                            boolean success = true;
                            try
                            {
                                // playSound runs while the queue lock is held, so an enqueue from
                                // another thread waits until it returns. If it throws
                                // IllegalStateException, success keeps its true value and the id
                                // is discarded rather than retried.
                                success = screen.playSound( soundId );
                            }
                            catch( IllegalStateException se )
                            {
                            }

                            // if everything is ok, get rid of it...
                            if( success )
                            {
                                queue.removeElementAt( 0 );
                            }
                            else
                            {
                                // A false result keeps the id queued and adds a 23 ms pause on top
                                // of the regular 50 ms one before the retry.
                                shouldWait = true;
                            }
                        }
                    }
                    catch( Exception ex )
                    {
                    }
                }
            }
            // Both sleeps happen outside the lock, so enqueue can add ids in the meantime.
            if( shouldWait )
            {
                try
                {
                    Thread.sleep( 23 );
                }
                catch( Exception ex )
                {
                }
            }
            try
            {
                Thread.sleep( 50 );
            }
            catch( Exception ex )
            {
            }
            Thread.yield();
        }

        // free resources; the queue itself stays, so a late enqueue finds it
        queue.removeAllElements();
        screen = null;
    }

    public final void start()
    {
        if( !running )
        {
            // The flag is set before the thread starts so the loop condition holds on its first
            // check. A second start while running is ignored.
            running = true;
            new Thread( this ).start();

        }
    }

    public final void stop()
    {
        // The loop notices this only at its next check, so one pass already under way still
        // finishes.
        running = false;
    }
}
