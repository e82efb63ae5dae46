package com.quatanex.btsdk;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 *  Data buffer data works on the concept of Producer-Consumer .
 *  At any given point of time , there will be one and only consumer .
 *  Buffers data is been added to the buffer by SPP Read thread(producer),
 *  and being used by any of the current running interface methods
 *
*/
class DataBuffer {
	
    /**
     * Valid bytes always sit at dBuffer[0, position). Reads move whatever remains back to index 0,
     * so the oldest byte is always at index 0.
     */
    private byte[] dBuffer = null;
    private int position;
    private final ReentrantLock lock;
    
    /**
	 * 
	 * Constructor to set initial Buffer size
	 */
    protected DataBuffer(int s) {
    	
    	dBuffer = new byte[s];
    	lock = new ReentrantLock();
    	reset();
    	
    }
    
    /**
	 * 
	 * Gets requested number of bytes from Buffer and Returns Bytearray
	 */
    protected byte[] get(int count) {
    	
    	// A count of zero or less returns null, not an empty array. A count larger than position
    	// is cut down to position.
    	if (count <= 0)
    		return null;
    	
    	count = Math.min(count, position);
    	byte[] rBuffer = new byte[count];
    	
    	lock.lock();
    	
    	try {
    		
    		System.arraycopy(dBuffer, 0, rBuffer, 0, count);
			// Moves the unread tail to the front so the next get or peek starts at index 0.
			if(count < position) System.arraycopy(dBuffer, count, dBuffer, 0, position - count);
			
	    	position -= count;
	    	
		} finally {
			lock.unlock();
		}
    	
    	return rBuffer;
    	
    }
    
    /**
	 * 
	 * Gets current buffer position which equals to number of bytes in buffer
	 */
    protected int getPosition() {
    	
    	return position;
    	
    }
    
    /**
	 * 
	 * return True if buffer has any data
	 */
    protected boolean hasData() {
    	
    	return (position > 0);
    	
    }
    
    /**
	 * 
	 * Function return bytes from buffer with out removing them from it
	 */
    protected byte[] peek(int count) {

    	// Like get, but leaves position unchanged. A negative count throws
    	// NegativeArraySizeException when the array is created.
    	count = Math.min(count, position);
    	byte[] rBuffer = new byte[count];
    	
		lock.lock();
		try {
	  		System.arraycopy(dBuffer, 0, rBuffer, 0, count);
		} finally {
			lock.unlock();
		}
    	
    	return rBuffer;
    	
	}
    
    /**
	 * 
	 * Function to push the bytes from SPP into the buffer
	 */
    protected void put(byte[] buffer, int length) {
    	
		lock.lock();
    	
    	try {
    		
    		// The buffer never grows. length must fit in dBuffer.length - position, or arraycopy
    		// throws and position is left unchanged.
    		System.arraycopy(buffer, 0, dBuffer, position, length);
    		position += length;
    	
    	} finally {
    		
    		lock.unlock();
    		
    	}
    	
    }

    /**
	 * 
	 * Function to remove requested number of bytes from the buffer
	 */
    protected void removeBytes(int count) {
    	
		lock.lock();
		try {
	    	if (count <= 0) return;

			// Removing position bytes or more empties the buffer.
			if (count >= position) {
				position = 0;
			} else {
				byte[] temp = Arrays.copyOfRange(dBuffer, count, position);
				System.arraycopy(temp, 0, dBuffer, 0, temp.length);
				position = temp.length;
			}
		} finally {
			lock.unlock();
		}
	}

    /**
	 * 
	 * Function to reset buffer position
	 */
    protected void reset() {
    	
    	// Only the count is cleared. Old bytes stay in the array until the next put overwrites
    	// them.
    	position = 0;
    	
    }
	
}
