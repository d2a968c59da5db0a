/*
 * Runs a Ca on a low-priority daemon thread that starts as soon as it is built. On each pass it
 * holds the Ca's lock while it checks for a restart, or advances and redraws once the rate limit's
 * due time comes. It then sleeps or yields outside the lock until quit sets the stop flag.
 */
package dranerex;

class Runner extends Thread {

    private Ca             ca;
    private volatile boolean stopRequested = false;

    Runner( final Ca ca ) {
	this.ca = ca;
	setDaemon( true );
	setPriority( Thread.MIN_PRIORITY );
	start();
    }

    void quit() {
	stopRequested = true;
    }

    public void run() {
	int sleepTime = 0;
	long dueTime = 0;
	boolean limit = false;
	boolean pause = false;

	// The limit and pause flags are read only once, so later changes to maximumRate or
	// maximumRateInstance do not reach a thread that is already running. A paused thread still
	// performs restarts.
	synchronized ( ca ) {
	    limit = ca.maximumRate != null;
	    pause = limit && ca.maximumRateInstance == 0;
	    if ( limit && ! pause ) {
		dueTime = System.currentTimeMillis()
		    + ca.maximumRateInterval / 1000;
	    }
	}
	while ( ! stopRequested ) {
	    sleepTime = 0;
	    synchronized ( ca ) {
		long t = System.currentTimeMillis();
		if ( ca.needsRestart() ) {
		    ca.resetAllCas();
		    ca.displayAllCas();
		    if ( limit && ! pause ) {
			dueTime = System.currentTimeMillis()
			    + ca.maximumRateInterval / 1000;
		    }
		} else if ( !pause && ( !limit ||  t >= dueTime ) ) {
		    ca.advanceAllCas();
		    ca.displayAllCas();
		    if ( limit && ! pause ) {
			dueTime = t
			    + ca.maximumRateInterval / 1000;
		    }
		}
		// The sleep is clamped to 0..100 ms, so with a long interval the loop still comes back
		// about every tenth of a second to check needsRestart and the stop flag.
		if ( limit ) {
		    sleepTime = (int) ( dueTime - System.currentTimeMillis() );
		    if ( sleepTime < 0 ) {
			sleepTime = 0;
		    } else if ( sleepTime > 100 ) {
			sleepTime = 100;
		    }
		}
	    }
	    // Sleeping outside the synchronized block lets other threads take the Ca lock in the
	    // meantime.
	    if ( sleepTime > 0 ) {
		try {
		    sleep( sleepTime );
		} catch (Exception ex) {}
	    } else {
		yield();
	    }
	}
    }
}
