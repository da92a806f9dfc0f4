import com.dallelor.comm.AUXSerialPort;
import com.dallelor.system.JANOS;

import java.io.InputStream;
import java.io.OutputStreamWriter;

/**
 * A small controller program: it counts its runs in the registry, switches relay 0 and reads the
 * input it drives, and sends a line out of the AUX port and reads it back.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		int runs = JANOS.getRegistryInt("example/runs", 0);
		// The count is stored as its decimal text; on the first run 0, the default passed to
		// getRegistryInt, is reported.
		JANOS.setRegistryString("example/runs", Integer.toString(runs + 1));
		System.out.println("registry example/runs was " + runs + ", stored " + (runs + 1));

		JANOS.setOutputRelay(0, true);
		System.out.println("relay 0 on: input 0 " + (JANOS.isInputSet(0) ? "on" : "off")
			+ ", counter " + JANOS.getInputCounter(0));
		JANOS.setOutputRelay(0, false);

		AUXSerialPort aux = new AUXSerialPort();
		aux.open();
		String line = "tank 21.5\u00b0C\n";
		// Encoded as UTF8, the 12 chars of the line become 13 bytes, since the degree sign takes
		// two.
		OutputStreamWriter out = new OutputStreamWriter(aux.getOutputStream(), "UTF8");
		out.write(line);
		out.flush();
		aux.enableReceiveTimeout(1000);
		InputStream in = aux.getInputStream();
		byte[] got = new byte[64];
		int n = 0;
		// Stops at end of stream, after 64 bytes or after the newline; the newline is kept so that
		// back can equal line.
		for (int c = in.read(); c != -1 && n < got.length; c = in.read())
		{
			got[n++] = (byte) c;
			if (c == '\n')
				break;
		}
		aux.close();
		// Decodes only the n bytes that arrived.
		String back = new String(got, 0, n, "UTF8");
		System.out.println("AUX: sent " + line.length() + " chars as " + n + " UTF8 bytes, read back "
			+ (back.equals(line) ? "the same line" : "something else"));
	}
}
