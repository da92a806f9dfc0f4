/*
 * Formats values as text for the wrapped stream and catches each IOException into an error flag,
 * which checkError reports in place of throwing. Most print and println calls turn their value
 * into a String and send it through the private write(String), which copies it in chunks of at
 * most 256 bytes through a shared buffer. println appends CR LF. With auto-flush on, println,
 * print(String), the byte-array write and a written '\n' flush the wrapped stream, while the other
 * print calls do not.
 */
package java.io;

public class PrintStream extends FilterOutputStream
{
	private boolean flush;
	private boolean error;
	/**
	 * Written as they are for a null String or Object, so no conversion is needed.
	 */
	private static final byte[] nullBytes={'n','u','l','l'};
	private static final byte[] newLine={'\r','\n'};
	private static final int BUFFERSIZE=256;
	private byte[] buffer=new byte[BUFFERSIZE];

	public PrintStream(OutputStream outStr)
	{
		this(outStr,false);
	}

	public PrintStream(OutputStream outStr,boolean autoFlush)
	{
		super(outStr);

		flush=autoFlush;		
	}

	public boolean checkError()
	{
		// Flushes first so that a failure in the wrapped stream is recorded before the flag is
		// read; once set, the flag stays true.
		try
		{
			out.flush();
		}
		catch (IOException ioe)
		{
			error=true;
		}

		return(error);
	}

	public void close()
	{
		// A failed flush sets the error flag, and the stream is closed all the same.
		flush();
		try
		{
			out.close();
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void flush()
	{
		try
		{
			out.flush();
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void print(char c)
	{
		try
		{
			// Each value is written while holding this object's lock, so concurrent print calls do
			// not interleave within one value.
			synchronized (this)
			{
				write(String.valueOf(c));
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void print(double d)
	{
		try
		{
			synchronized (this)
			{
				write(Double.toString(d));
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void print(float f)
	{
		try
		{
			synchronized (this)
			{
				write(Float.toString(f));
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void print(int i)
	{
		try
		{
			synchronized (this)
			{
				write(Integer.toString(i));
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void print(long l)
	{
		try
		{
			synchronized (this)
			{
				write(Long.toString(l));
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void print(Object obj)
	{
		try
		{
			synchronized (this)
			{
				if (obj==null)
					out.write(nullBytes,0,4); // 'null'
				else
					write(obj.toString());
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void print(String str)
	{
		try
		{
			synchronized (this)
			{
				if (str==null)
					out.write(nullBytes,0,4); // 'null'
				else
					write(str);

				// Only this print overload flushes under auto-flush; the other print methods leave
				// output in place until a println or flush.
				if (flush)
					out.flush();
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void print(boolean b)
	{
		try
		{
			synchronized (this)
			{
				write(String.valueOf(b));
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void print(char c[])
	{
		try
		{
			synchronized (this)
			{
				write(String.valueOf(c));
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void println()
	{
		try
		{
			synchronized (this)
			{
				// Line ends are always CR LF, whatever the platform.
				out.write(newLine,0,2); // CR LF

				if (flush)
					out.flush();
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void println(char c)
	{
		try
		{
			synchronized (this)
			{
				write(String.valueOf(c));
				out.write(newLine,0,2); // CR LF

				if (flush)
					out.flush();
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void println(double d)
	{
		try
		{
			synchronized (this)
			{
				write(Double.toString(d));
				out.write(newLine,0,2); // CR LF

				if (flush)
					out.flush();
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void println(float f)
	{
		try
		{
			synchronized (this)
			{
				write(Float.toString(f));
				out.write(newLine,0,2); // CR LF

				if (flush)
					out.flush();
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void println(int i)
	{
		try
		{
			synchronized (this)
			{
				write(Integer.toString(i));
				out.write(newLine,0,2); // CR LF

				if (flush)
					out.flush();
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void println(long l)
	{
		try
		{
			synchronized (this)
			{
				write(Long.toString(l));
				out.write(newLine,0,2); // CR LF

				if (flush)
					out.flush();
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void println(Object obj)
	{
		try
		{
			synchronized (this)
			{
				if (obj==null)
					out.write(nullBytes,0,4); // 'null'
				else
					write(obj.toString());

				out.write(newLine,0,2); // CR LF

				if (flush)
					out.flush();
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void println(String str)
	{
		try
		{
			synchronized (this)
			{
				if (str==null)
					out.write(nullBytes,0,4); // 'null'
				else
					write(str);

				out.write(newLine,0,2); // CR LF

				if (flush)
					out.flush();
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void println(boolean b)
	{
		try
		{
			synchronized (this)
			{
				write(String.valueOf(b));
				out.write(newLine,0,2); // CR LF

				if (flush)
					out.flush();
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	public void println(char c[])
	{
		try
		{
			synchronized (this)
			{
				write(String.valueOf(c));
				out.write(newLine,0,2); // CR LF

				if (flush)
					out.flush();
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	protected void setError()
	{
		error=true;
	}

	public void write(int i)
	{
		try
		{
			synchronized (this)
			{
				out.write(i);

				// Auto-flush here fires only on a newline byte, unlike the array write, which
				// flushes after every call.
				if (i=='\n' && flush)
					out.flush();
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}

	private void write(String str) throws IOException
	{

		// Locking buffer stops two writers from filling it at once. String.getBytes with indices
		// keeps only the low eight bits of each char, so characters above 255 lose their high
		// byte.
		synchronized(buffer)
		{
			// we can't assume the buffer will hold the entire string.
			// we are going to copy chunks of the string to the buffer
			// and write them to the output buffers.

			int strLength=str.length();
			int bufferLength=buffer.length;
			int nextString=0;

			// A 600-char string goes out as 256, 256 and 88 bytes, and an empty string writes
			// nothing.
			while(strLength>0)
			{
				// how much of the string are we going to copy?
				int lengthString=(strLength>bufferLength?bufferLength:strLength);

				// copy the string chunk into the byte buffer.
				str.getBytes(nextString,nextString+lengthString,buffer,0);

				// write the bytes to the output stream.
				out.write(buffer,0,lengthString);

				strLength-=lengthString;

				nextString+=lengthString;
			}
		}

	}

    /**
     * Takes bytes as given, with no character conversion, and flushes after every call when
     * auto-flush is on.
     */
    public void write(byte outBuffer[],int iOff,int iLen)
 	{
		try
		{
			synchronized (this)
			{
				out.write(outBuffer,iOff,iLen);

				if (flush)
					out.flush();
			}
		}
		catch (IOException ioe)
		{
			error=true;
		}
	}
}
