/*
 * Exercises the AUX and COM serial ports through open, parameter settings, loopback reads and line
 * controls, and checks what a refused call leaves behind. Each test opens the ports it needs, and
 * teardown closes both, including a port the test never opened. Ownership is shared by the two
 * ports, so opening and closing COM changes how AUX reports its owner.
 */
package hosted;

import static org.junit.Assert.*;

import com.dallelor.comm.AUXSerialPort;
import com.dallelor.comm.COMSerialPort;
import com.dallelor.comm.PortInUseException;
import com.dallelor.comm.SerialPort;
import com.dallelor.comm.UnsupportedCommOperationException;
import com.dallelor.system.JANOS;
import java.io.InputStream;
import org.junit.After;
import org.junit.Test;

public class SerialPortTest {

    AUXSerialPort aux = new AUXSerialPort();
    COMSerialPort com = new COMSerialPort();

    @After
    public void closeBoth() {
        aux.close();
        com.close();
    }

    @Test
    public void aSecondOpenNamesTheOwner() throws Exception {
        aux.open();
        try {
            // A second port object for the same line fails while the first is open, and the
            // exception names the thread that opened it.
            new AUXSerialPort().open();
            fail();
        } catch (PortInUseException e) {
            assertEquals(Thread.currentThread().getName(), e.currentOwner);
        }
        // closing COM clears the owner that both ports share, so AUX's owner is asked of the system
        com.open();
        com.close();
        try {
            new AUXSerialPort().open();
            fail();
        } catch (PortInUseException e) {
            // The owner is now the process name looked up by its ID.
            assertEquals(JANOS.getProcessName(JANOS.getProcessID()), e.currentOwner);
        }
    }

    @Test
    public void parametersAreReadBack() throws Exception {
        com.open();
        com.setSerialPortParams(9600, SerialPort.DATABITS_7, SerialPort.STOPBITS_2, SerialPort.PARITY_EVEN);
        // The setter takes SerialPort constants but the getters return plain numbers: 9600, 7 and
        // 2.
        assertEquals(9600, com.getBaudRate());
        assertEquals(7, com.getDataBits());
        assertEquals(2, com.getStopBits());
        assertEquals(SerialPort.PARITY_EVEN, com.getParity());
        // Changes data bits, stop bits and parity without touching the baud rate.
        com.setBitParameters(SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_ODD);
        assertEquals(SerialPort.PARITY_ODD, com.getParity());
        com.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
        // Both RTS/CTS flags together read back as 3.
        assertEquals(3, com.getFlowControlMode());
        com.setInputBufferSize(256);
        assertEquals(256, com.getInputBufferSize());
        com.enableReceiveThreshold(4);
        assertTrue(com.isReceiveThresholdEnabled());
        assertEquals(4, com.getReceiveThreshold());
        com.disableReceiveThreshold();
        // Once disabled, the threshold reads as 1 rather than the 4 set before.
        assertEquals(1, com.getReceiveThreshold());
        // No receive timeout was set in this test, so it reads as off.
        assertFalse(com.isReceiveTimeoutEnabled());
    }

    @Test
    public void invalidBitsAreRefusedAndChangeNothing() throws Exception {
        com.open();
        com.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        // Each row is data bits, stop bits, parity, and holds one value the port refuses: 6 data
        // bits, 3 stop bits, parity 5.
        int[][] bad = {{6, 1, 0}, {8, 3, 0}, {8, 1, 5}};
        for (int[] b : bad) {
            try {
                com.setSerialPortParams(4800, b[0], b[1], b[2]);
                fail();
            } catch (UnsupportedCommOperationException expected) {
            }
        }
        // The refused calls also asked for 4800 baud, so 9600 remaining shows a refused call
        // applies none of its values.
        assertEquals(9600, com.getBaudRate());
        assertEquals(8, com.getDataBits());
        assertEquals(SerialPort.PARITY_NONE, com.getParity());
        try {
            // Receive framing is refused even for 0.
            com.enableReceiveFraming(0);
            fail();
        } catch (UnsupportedCommOperationException expected) {
        }
    }

    @Test
    public void bytesWrittenToAuxComeBackAndAReadTimesOut() throws Exception {
        aux.open();
        // AUX returns what is written as input, so all five bytes are available at once.
        aux.getOutputStream().write("relay".getBytes());
        InputStream in = aux.getInputStream();
        assertEquals(5, in.available());
        byte[] got = new byte[5];
        assertEquals(5, in.read(got));
        assertEquals("relay", new String(got));
        aux.enableReceiveTimeout(50);
        assertTrue(aux.isReceiveTimeoutEnabled());
        assertEquals(50, aux.getReceiveTimeout());
        // With nothing left and a 50 ms timeout, read gives -1 instead of blocking.
        assertEquals(-1, in.read());
    }

    @Test
    public void auxLineControls() throws Exception {
        aux.open();
        aux.setRTS(true);
        // Raising RTS makes CTS read true.
        assertTrue(aux.getCTS());
        assertTrue(aux.getFastSlew());
        aux.setFastSlew(false);
        // With fast slew off, RTS reads false even though it was raised above.
        assertFalse(aux.getRTS());
        aux.setRS485(true);
        assertTrue(aux.getRS485());
        aux.enableDrivers(false);
        assertFalse(aux.getDriversEnabled());
        aux.enableReceivers(false);
        assertFalse(aux.getReceiversEnabled());
        // A static call made without opening COM; nothing is asserted about it.
        COMSerialPort.setBootDialog(false);
    }

    @Test
    public void aClosedPortRefusesCalls() throws Exception {
        aux.open();
        aux.close();
        // A second close does not throw.
        aux.close();
        try {
            aux.getInputStream();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            aux.setRTS(true);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // COM was never opened in this test and refuses calls the same way.
            com.sendBreak(1);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
