package java.io;

public abstract class InputStream
{
	// set to true when the stream is closed; StringBufferInputStream reads it.
	boolean closed;

	/**
	 * No byte is reported as ready; subclasses that know their input override this.
	 */
	public int available()
		throws IOException
	{
		return 0;
	}

	public void close()
		throws IOException
	{
		closed=true;
	}

	// SocketInputStream's finalize calls this through FileInputStream: JDK 17's FileInputStream,
	// which the build compiles against, declares no finalize (on the controller its own does).
	protected void finalize()
		throws IOException
	{}

	public abstract int read() throws IOException;

	public int read(byte b[]) throws IOException
	{
		// Fills the whole array, with the same -1 rule as the method below.
		return read(b,0,b.length);
	}

	public int read(byte b[],int iOff,int iLen)
		throws IOException
	{
		// check for NullPointerException and IndexOutOfBoundsException.
		if (b==null)
			throw new NullPointerException();
		if (iOff<0 ||
			iLen<0 ||
			iOff+iLen>b.length)
			throw new ArrayIndexOutOfBoundsException();

		if(iLen==0)
			return 0;

		// Reads byte by byte until iLen bytes are in or the stream ends; -1 only when no byte came.
		int x=0;
		for (;x<iLen;x++)
		{
			int c=read();
			if (c==-1)
				return (x==0?-1:x);
			b[x+iOff]=(byte)c;
		}
		return x;
	}

	/**
	 * Skips by reading single bytes; n of zero or less skips nothing, and the result is below n
	 * only at end of stream.
	 */
	public long skip(long n)
		throws IOException
	{
		long x=0;
		while (x<n && read()!=-1)
			x++;
		return x;
	}
}
