// Stand-in for the commercial Serialio serial-port library, which no registry serves.
// A local serial port, handed on to jSerialComm.
package Serialio;

import java.io.IOException;
import java.util.Arrays;

public class SerialPortLocal
{
	private SerialConfig config;
	private com.fazecast.jSerialComm.SerialPort port;
	private int timeoutRx;
	private int timeoutTx;

	public SerialPortLocal()
	{
	}

	/** Full paths of the ports that jSerialComm finds. */
	public static String[] getPortList() throws IOException
	{
		return Arrays.stream(com.fazecast.jSerialComm.SerialPort.getCommPorts())
			.map(com.fazecast.jSerialComm.SerialPort::getSystemPortPath).toArray(String[]::new);
	}

	/** Only stores the settings; open and configure apply them. */
	public void setConfig(SerialConfig config)
	{
		this.config = config;
	}

	public void open() throws IOException
	{
		close();
		com.fazecast.jSerialComm.SerialPort p;
		try
		{
			p = com.fazecast.jSerialComm.SerialPort.getCommPort(config.portName);
		}
		catch (RuntimeException e)
		{
			throw new IOException("No such port: " + config.portName, e);
		}
		if (!p.openPort())
		{
			throw new IOException("Cannot open " + config.portName);
		}
		port = p;
	}

	public void configure(SerialConfig config) throws IOException
	{
		int flow = config.hardFlow ? com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED
			| com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED : 0;
		if (config.handshake != 0)
		{
			flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED
				| com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
		}
		if (!opened().setComPortParameters(SerialConfig.BIT_RATES[config.bitRate], config.dataBits + 5,
			com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT, config.parity) || !port.setFlowControl(flow))
		{
			throw new IOException("Cannot configure " + port.getSystemPortPath());
		}
	}

	/** A line without modem control, such as a pty, has no DTR and ignores it. */
	public void setDTR(boolean on) throws IOException
	{
		if (on)
		{
			opened().setDTR();
		}
		else
		{
			opened().clearDTR();
		}
	}

	public void setTimeoutRx(int ms) throws IOException
	{
		opened();
		timeoutRx = ms;
		applyTimeouts();
	}

	public int getTimeoutRx() throws IOException
	{
		opened();
		return timeoutRx;
	}

	public void setTimeoutTx(int ms) throws IOException
	{
		opened();
		timeoutTx = ms;
		applyTimeouts();
	}

	public void putData(byte[] data, int offset, int len) throws IOException
	{
		if (opened().writeBytes(data, len, offset) != len)
		{
			throw new IOException("Write failed on " + port.getSystemPortPath());
		}
	}

	/** Waits until len bytes or the receive timeout, and returns the count read. */
	public int getData(byte[] data, int offset, int len) throws IOException
	{
		int got = opened().readBytes(data, len, offset);
		if (got < 0)
		{
			throw new IOException("Read failed on " + port.getSystemPortPath());
		}
		return got;
	}

	public int rxReadyCount() throws IOException
	{
		int count = opened().bytesAvailable();
		if (count < 0)
		{
			throw new IOException("Cannot count bytes on " + port.getSystemPortPath());
		}
		return count;
	}

	/** Waits until every written byte has left the port. */
	public void txDrain() throws IOException
	{
		while (opened().bytesAwaitingWrite() > 0)
		{
			pause(1);
		}
	}

	public void sendBreak(int ms) throws IOException
	{
		if (!opened().setBreak())
		{
			throw new IOException("Cannot send break on " + port.getSystemPortPath());
		}
		pause(ms);
		port.clearBreak();
	}

	/** Does nothing when the port is not open. */
	public void close() throws IOException
	{
		if (port != null)
		{
			com.fazecast.jSerialComm.SerialPort p = port;
			port = null;
			if (!p.closePort())
			{
				throw new IOException("Cannot close " + p.getSystemPortPath());
			}
		}
	}

	private com.fazecast.jSerialComm.SerialPort opened() throws IOException
	{
		if (port == null)
		{
			throw new IOException("Port not open");
		}
		return port;
	}

	private void applyTimeouts()
	{
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING
			| com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, timeoutRx, timeoutTx);
	}

	private static void pause(int ms) throws IOException
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted", e);
		}
	}
}
