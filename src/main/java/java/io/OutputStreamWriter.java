package java.io;

import com.dallelor.io.CharToByteConverter;

public class OutputStreamWriter extends Writer 
{
	private OutputStream out;
	
	private final static int defaultByteBufferSize = 512;		
		
	private byte[] convbuf;
	private byte[] flushBuffer;
	private char[] charbuf=new char[1];
	private int flushIndex = 0;	
	private CharToByteConverter converter = null;
	
    public OutputStreamWriter(OutputStream out)
	{
		super(out);
		
		converter=CharToByteConverter.getDefaultConverter();

		this.out=out;
		
		flushBuffer = new byte[defaultByteBufferSize];
		// Each char may convert to up to three bytes. At most 512 chars are converted per pass, so
		// output fits in 3 * 512 bytes.
		convbuf     = new byte[defaultByteBufferSize * 3];
	}

    public OutputStreamWriter(OutputStream out, String enc) 
	throws UnsupportedEncodingException 
	{
		super(out);

		converter = CharToByteConverter.getConverter(enc);
		if (converter == null)
			throw new UnsupportedEncodingException();

		this.out=out;
		
		flushBuffer = new byte[defaultByteBufferSize];
		convbuf     = new byte[defaultByteBufferSize * 3];
    }
    
    public void close() throws IOException
	{
     	// We must lock so that the completion of the close operation is
     	// never allowed while another thread is trying to write.
		synchronized(lock)
		{
			// A second close returns here, because out is null after the first close.
			if (out == null)
				return;
		 	// Pending bytes must be written before the underlying stream closes.
		 	flush();
         	out.close();
			out = null;
			convbuf = null;
			flushBuffer = null;
        }
    }

    public void flush() throws IOException 
	{
     	// We must lock so that the completion of the flush operation is
     	// never allowed while another thread is operating on the
     	// buffers.
		synchronized(lock)
		{
         if (out == null)
            throw new IOException("Stream Closed");
         // Writes the partly filled buffer, then flushes the underlying stream.
         out.write(flushBuffer,0,flushIndex);
         flushIndex = 0;
         out.flush();
       }
	}

     //***** Extended Interface ********************************************

    public String getEncoding()
	{
       return converter.getName();
    }
    
    //********************************************************************
     
    public void write(int c) throws IOException
 	{
       	// Lock so the shared single character buffer is not overwritten
      	// by another thread.
		synchronized(lock)
		{
        	charbuf[0] = (char) c;
         	write(charbuf,0,1);
      	}
   	}
    
	public void write(String str, int off, int len) throws IOException
    {
		// The copy needs no lock; write(char[],int,int) takes it.
		char[] cbuf=new char[len];

		str.getChars(off,off+len,cbuf,0);

		write(cbuf,0,len);
	}

    public void write(char cbuf[], int off, int len) throws IOException
 	{
		int charsLeft = len;
		int charLen, bufByteLen, byteLen, byteOff;
		int bufByteLeft;

      	// We must lock so that the completion of the write operation is
      	// never allowed while another thread is operating on the
      	// buffers.
		synchronized(lock)
		{
			if (out == null)
				throw new IOException("Stream Closed");
	        while(charsLeft > 0)
			{
			    charLen = (charsLeft <= defaultByteBufferSize 
					  ? charsLeft
					  : defaultByteBufferSize);
			    
				bufByteLen = converter.convert(cbuf, 
											   off,
											   off + charLen,
											   convbuf, 
											   0, // byte offset 
											   3 * charLen); // max length
    
				byteOff = 0;
    
			    // Spreads the converted bytes across flushBuffer. For example, with flushIndex 500
			    // and 30 new bytes, 12 bytes fill the buffer, it is written, and 18 bytes start
			    // again at 0.
			    while (bufByteLen > 0)
				{
				    bufByteLeft = defaultByteBufferSize - flushIndex;
					byteLen = (bufByteLen <= bufByteLeft ? 
					              bufByteLen : bufByteLeft);

					System.arraycopy(convbuf, 
									 byteOff,
									 flushBuffer,
									 flushIndex, 
									 byteLen);

			    	flushIndex += byteLen;
					bufByteLen -= byteLen;
					byteOff += byteLen;

					// Bytes stay buffered until 512 have gathered, or until flush or close runs.
					if (flushIndex == defaultByteBufferSize) { 
					    out.write(flushBuffer,0,flushIndex);
					    flushIndex = 0;
				    }
				}
				charsLeft -= charLen;
				off += charLen;
			}            
		}
    }    
}
