package java.io;

public abstract class OutputStream
{
	// set to true when the stream is closed.
	private boolean closed;

	public void close()
		throws IOException
	{
		// Only this method sets the flag, and only write(byte[],int,int) checks it; write(int)
		// does not.
		closed=true;
	}

	public void flush()
		throws IOException
	{}

	// SocketOutputStream's finalize calls this through FileOutputStream: JDK 17's FileOutputStream,
	// which the build compiles against, declares no finalize (on the controller its own does).
	protected void finalize()
		throws IOException
	{}

	public abstract void write(int val) throws IOException;

	public void write(byte b[]) throws IOException
	{
		write(b,0,b.length);
	}

	public void write(byte b[],int iOff,int iLen)
		throws IOException
	{
		// check for NullPointerException and IndexOutOfBoundsException.
		if (b==null)
			throw new NullPointerException();
		if (iOff<0 ||
			iLen<0 ||
			iOff+iLen>b.length)
			throw new ArrayIndexOutOfBoundsException();

		// The argument checks come first, so a zero-length write on a closed stream returns
		// without error.
		if(iLen==0)
			return;

		if(closed)
			throw new IOException("Stream Closed");

		for (int x=0;x<iLen;x++)
		{
			write(b[x+iOff]);
		}
	}
}
