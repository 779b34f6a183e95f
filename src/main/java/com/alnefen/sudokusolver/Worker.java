package com.alnefen.sudokusolver;

/**
 * Background thread that converts at most one frame at a time; the camera thread hands buffers in
 * through processFrame.
 */
class Worker implements Runnable {

	private boolean alive = true;
	private boolean busy = false;
	/**
	 * Counter rather than flag so nested pauses need a matching number of continues.
	 */
	private int waitRequest = 0; 
	DrawOnTop dot;
	private byte[] buf;
    public void end() {
        synchronized (this) {
            alive = false;
            notifyAll();
        }
    }
    
    /**
     * Blocks until the frame being processed or posted finishes, so the caller may safely replace
     * shared buffers.
     */
    public void doPause() {
        synchronized (this) {
        	this.waitRequest++;
    		notifyAll();
    		while (busy) {
                try {
                	wait();
                } catch (InterruptedException e) {
                } 
    		}
        }
    }
    
    public void doContinue() {
        synchronized (this) {
        	this.waitRequest--;
        	assert this.waitRequest >= 0;
    		notifyAll();
        }
    }
    
    /**
     * Returns the buffer that the camera may reuse: the incoming one when busy or paused, otherwise
     * the previous one (null on the first frame).
     */
    public byte[] processFrame(byte b[]) {
    	byte[] ret;
        synchronized (this) {
        	if (busy || waitRequest > 0)
        		// The worker is busy or paused; send the incoming buffer back.
        		ret = b;
        	else {
        		// Return the buffer that we leave out for the worker.
        		ret = buf;
        		// Set the buffer that the worker will read.
        		buf = b;
        		busy = true;
        		notifyAll();
        	}
        }
        return ret;
    }
    
	public void run() {
        while (alive) {
            boolean do_my_work = false;
            synchronized (this) {
                try {
                	// A frame posted while the worker was not waiting is taken without waiting.
                	if (!busy)
                		wait();
                } catch (InterruptedException e) {
                	e.printStackTrace();
                	break;
                } 
                if (!alive)
                	break;
                // A frame posted before the pause is still converted, as doPause waits for it.
                while (waitRequest > 0 && !busy) {
                    try {
                    	wait();
                    } catch (InterruptedException e) {
                    	e.printStackTrace();
                    	return;
                    } 
                }
                if (busy)
                	do_my_work = true;
            }
            if (do_my_work) {
            	// buf is read outside the lock; it stays unchanged because processFrame only
            	// replaces it while busy is false.
            	dot.processFrame(buf);
                synchronized (this) {
                	busy = false;
                	notifyAll();
                }
            }
        }
	}
}
