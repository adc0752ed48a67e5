package com.telmevo.pcf.core.network.socket;

/**
 ** Circular byte buffer with a head, a peek position and a mark position.
 **/
public class RingBuffer
{
    /**
     ** Index of the first stored byte.
     **/
    protected int head;
    
    /**
     * Guards write, read, skip and the word packing. freeSpace, available and the position getters
     * read without it.
     */
    protected Object lock;
    
    protected byte[] buffer;

    /**
     ** Number of stored bytes.
     **/
    protected int size;
    
    /**
     * Neither cursor is moved by read or skip; peekPos advances in readWords and markPos in
     * peekWords.
     */
    private int markPos;
    
    private int peekPos;

    public RingBuffer()
    {
        super();
        
        this.lock = new Object();
    }

    /**
     ** 
     ** @param  data    the data.
     ** 
     ** @return the number of bytes written.
     **/
    public final int write(byte[] data)
    {
        // Writes the whole array as far as free space allows.
        return this.write(data, 0, data.length);
    }

    /**
     ** Writes as many bytes from {@code off} up to {@code length} as fit.
     ** 
     ** @param  data    the data.
     ** @param  off     the start index.
     ** @param  length  the end index.
     ** 
     ** @return the number of bytes written.
     **/
    public final int write(byte[] data, int off, int length)
    {
        synchronized (this.lock)
        {
            // Here length is an end index, so bytes from off up to length-1 are written. Example:
            // off 2 and length 10 write up to 8 bytes.
            length = length - off;
            
            // At most freeSpace bytes are taken, and the return value tells the caller how many.
            int writeable = this.freeSpace();
            
            if (writeable >= length)
            {
                writeable = length;
            }
            
            // Free space starts at head+size, and this branch is for when that position has
            // already wrapped. Example of the split case below: capacity 11, head 8, size 2,
            // writing 4 bytes puts 1 byte at index 10 and 3 at 0..2.
            if (this.head + this.size >= this.buffer.length)
            {
                System.arraycopy(data, off, this.buffer, ((this.head + this.size) - this.buffer.length), writeable);
            }
            else if (((this.head + this.size) + writeable) > this.buffer.length)
            {
                int maxWriteable = this.buffer.length - this.head - this.size;
                System.arraycopy(data, off, this.buffer, (this.head + this.size), maxWriteable);
                System.arraycopy(data, off + maxWriteable, this.buffer, 0, writeable - maxWriteable);
            }
            else
            {
                System.arraycopy(data, off, this.buffer, (this.head + this.size), writeable);
            }
            
            this.size += writeable;
            return writeable;
        }
    }
    
    /**
     ** 
     ** @param  length  the maximum number of bytes to read.
     ** 
     ** @return a byte array
     **/
    public final byte[] read(int length)
    {
        synchronized (this.lock)
        {
            // Reads at most what is stored; an empty buffer yields a zero-length array.
            if (this.size < length)
            {
                length = this.size;
            }
            
            byte[] data = new byte[length];
            
            // Copies in two parts when the data wraps past the end of the array.
            if ((this.head + length) > this.buffer.length)
            {
                int maxReadable = this.buffer.length - this.head;
                System.arraycopy(this.buffer, this.head, data, 0, maxReadable);
                System.arraycopy(this.buffer, 0, data, maxReadable, length - maxReadable);
            }
            else
            {
                System.arraycopy(this.buffer, this.head, data, 0, length);
            }
            
            this.head += length;
            
            if (this.head >= this.buffer.length)
            {
                this.head -= this.buffer.length;
            }
            
            this.size -= length;
            return data;
        }
    }
    
    /**
     ** 
     ** @return an integer
     **/
    public int freeSpace()
    {
        // One slot is always kept free. allocate(20480) makes a 20481-byte array that holds at
        // most 20480 bytes.
        return (this.buffer.length - this.size) - 1;
    }

    /**
     ** 
     ** @return the size
     **/
    public int available()
    {
        return this.size;
    }

    /**
     ** Discards bytes at the head.
     **
     ** @param  amount  the number of bytes.
     **/
    public final void skip(int amount)
    {
        // Has no bounds check, so amount must not exceed available().
        synchronized (this.lock)
        {
            this.head += amount;

            if (this.head >= this.buffer.length)
            {
                this.head -= this.buffer.length;
            }
            
            this.size -= amount;
        }
    }
    
    /**
     ** Distance from the head to the peek position.
     **/
    public final int peekAvailable()
    {
        // Distance with wrap-around. Example: capacity 11, head 9, peekPos 2 gives 2 + 11 - 9 = 4.
        return this.peekPos < this.head ? this.peekPos + this.buffer.length - this.head : this.peekPos - this.head;
    }
    
    /**
     ** Distance from the mark position to the peek position.
     **/
    public final int markAvailable()
    {
        return this.peekPos < this.markPos ? this.peekPos + this.buffer.length - this.markPos : this.peekPos - this.markPos;
    }
    
    /**
     ** Packs bytes from the peek position into big-endian words stored from index 10 on.
     ** 
     ** @param  target  the word array.
     ** @param  length  the maximum number of bytes.
     **/
    public final int readWords(int[] target, int length)
    {
    	synchronized (this.lock)
        {
    		int tmp_word = 0;
    		int pos = 0;
    		int available = this.peekAvailable();
    		available = this.size - available;
    		
    		if (available <= 0)
            {
    			return 0;
    		}
            
            if (available <= length)
            {
                length = available;
            }

            // Packs four bytes per word, first byte in the high bits, and a short last group is
            // zero-padded. Example: bytes 01 02 03 give 0x01020300.
            for (int qi = 0; qi < length; qi += 4)
            {
    			for (int si = 0; si < 4; si++)
                {
    				tmp_word = tmp_word << 8;
                    
    				if (qi + si < length)
                    {
    					pos = this.peekPos + qi + si;
                        
    					if (pos >= this.buffer.length)
                        {
    						pos = pos - this.buffer.length;	
    					}
    					
                        tmp_word += (this.buffer[pos] & 0xff);
    				}
    			}
                
    			// Words are stored from index 10 on, so target needs 10 + ceil(length/4) slots.
    			target[(qi >>> 2) + 10] = tmp_word;
    		}
            
    		// Moves only the peek cursor; the bytes stay until skip drops them.
    		this.peekPos += length;
    		
            if (this.peekPos >= this.buffer.length)
            {
    			this.peekPos -= this.buffer.length;	
    		}
            
    		return length;
    	}
    }
    
    /**
     ** Packs bytes from the mark position into big-endian words stored from index 10 on.
     ** 
     ** @param  target  the word array.
     ** @param  length  the maximum number of bytes.
     **
     ** @return the number of bytes packed.
     **/
    public final int peekWords(int[] target, int length)
    {
        synchronized (this.lock)
        {
            int tmp_word = 0;
            int pos = 0;
            // Same packing as readWords, but it starts at markPos and advances only the mark.
            int available = this.markAvailable();
            
            if (available <= length)
            {
                length = available;
            }
            
            for (int qi = 0; qi < length; qi += 4)
            {
                for (int si = 0; si < 4; ++si)
                {
                    tmp_word = tmp_word << 8;
                    
                    if (qi + si < length)
                    {
                        pos = this.markPos + qi + si;
                        
                        if (pos >= this.buffer.length)
                        {
                            pos = pos - this.buffer.length;	
                        }
                        
                        tmp_word += (this.buffer[pos] & 0xff);
                    }
                }
                
                target[(qi >>> 2) + 10] = tmp_word;
            }
            this.markPos += length;
            
            if (this.markPos >= this.buffer.length)
            {
                this.markPos -= this.buffer.length;
            }
            
            return length;
        }
    }

    /**
     ** 
     ** @return a boolean
     **/
    public final boolean hasUnread()
    {
        // True while the peek cursor is ahead of the head, meaning bytes have been packed but not
        // yet dropped by skip.
        return this.head != this.peekPos;
    }

    public final void setMark()
    {
        // Rewinds the mark to the oldest stored byte, so peekWords packs again from there.
        this.markPos = this.head;
    }

    /**
     ** 
     ** @param  size  the capacity; one extra byte is allocated.
     **/
    public final void allocate(int size)
    {
        // The extra slot is the one freeSpace never hands out, so usable capacity equals size.
        this.buffer = new byte[size + 1];
    }
}
