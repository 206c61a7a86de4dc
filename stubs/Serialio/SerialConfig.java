// Stand-in for the commercial Serialio serial-port library, which no registry serves.
// Holds the settings that SerialPortLocal hands on to jSerialComm.
package Serialio;

public class SerialConfig
{
	/** Bit rates by code: code 9 is 38400, code 14 is 921600. */
	static final int[] BIT_RATES = {110, 150, 300, 600, 1200, 2400, 4800, 9600, 19200, 38400,
		57600, 115200, 230400, 460800, 921600};

	int bitRate;
	int dataBits;
	boolean hardFlow;
	int parity;
	int handshake;
	int txLen;
	String portName;

	public void setBitRate(int code)
	{
		bitRate = code;
	}

	/** Codes 0 to 3 are 5 to 8 data bits. */
	public void setDataBits(int code)
	{
		dataBits = code;
	}

	public void setHardFlow(boolean on)
	{
		hardFlow = on;
	}

	/** 0 none, 1 odd, 2 even, 3 mark, 4 space. */
	public void setParity(int code)
	{
		parity = code;
	}

	/** 0 none, otherwise XON/XOFF. */
	public void setHandshake(int code)
	{
		handshake = code;
	}

	public void setTxLen(int len)
	{
		txLen = len;
	}

	public int getTxLen()
	{
		return txLen;
	}

	public void setPortName(String name)
	{
		portName = name;
	}
}
