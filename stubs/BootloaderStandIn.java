// Stand-in for a board's bootloader. A board is a device and is not rebuilt: this small program
// plays the board's side of the protocol that ReflashComm speaks, over a serial line (the far end
// of a socat pty pair) or over the Wifi link (it connects to network.WIFI_PORT on localhost).
//
//   java -cp target/classes BootloaderStandIn (--link PATH | --wifi) [--part N] [--hw N] [--one-wire]
//
// --part is its bootloader part number (default 10), --hw its hardware ID (default 10), and
// --one-wire makes it echo every byte it receives before its answer, as a shared wire does.

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class BootloaderStandIn implements Runnable
{
	private static final int CMD_PROGRAM = 0;
	private static final int CMD_RESET = 1;
	private static final int CMD_CHECKSUM = 2;
	private static final int CMD_ERASE = 3;
	private static final int CMD_HW_COMPAT = 4;
	private static final int CMD_READ_FLASH = 7;
	private static final int CMD_BL_PART_NUMBER = 8;
	private static final int CMD_STATUS = 9;
	private static final int ERASE_MS = 2000;

	private final InputStream in;
	private final OutputStream out;
	private final int part;
	private final int hw;
	private final boolean oneWire;
	private final Map<Integer, Byte> flash = new HashMap<Integer, Byte>();
	private final ByteArrayOutputStream request = new ByteArrayOutputStream();
	private int sum;
	private long eraseEnd;

	public BootloaderStandIn(InputStream in, OutputStream out, int part, int hw, boolean oneWire)
	{
		this.in = in;
		this.out = out;
		this.part = part;
		this.hw = hw;
		this.oneWire = oneWire;
	}

	public static void main(String[] args) throws IOException
	{
		String link = null;
		boolean wifi = false;
		boolean oneWire = false;
		int part = 10;
		int hw = 10;
		for(int i = 0; i < args.length; i++)
		{
			switch(args[i])
			{
				case "--link": link = args[++i]; break;
				case "--wifi": wifi = true; break;
				case "--part": part = Integer.decode(args[++i]); break;
				case "--hw": hw = Integer.decode(args[++i]); break;
				case "--one-wire": oneWire = true; break;
				default: throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		if(wifi)
		{
			Socket s = new Socket("localhost", network.WIFI_PORT);
			s.setTcpNoDelay(true);
			new BootloaderStandIn(s.getInputStream(), s.getOutputStream(), part, hw, oneWire).run();
		}
		else if(link != null)
		{
			new BootloaderStandIn(new FileInputStream(link), new FileOutputStream(link), part, hw, oneWire).run();
		}
		else
		{
			throw new IllegalArgumentException("Give --link PATH or --wifi");
		}
	}

	/** Answers requests until the line closes. */
	public void run()
	{
		try
		{
			while(true)
			{
				serve();
			}
		}
		catch (IOException ex)
		{
			// the line closed
		}
	}

	private void serve() throws IOException
	{
		request.reset();
		int lead = next();
		if(lead != 0x55 && lead != 0x66)
		{
			echo();
			return;
		}
		int cmd = next();
		int status = 1;
		int value = 0;
		switch(cmd)
		{
			case CMD_PROGRAM:
				int address = take(4);
				int len = take(4);
				for(int i = 0; i < len; i++)
				{
					int b = next();
					flash.put(address + i, (byte) b);
					sum += b;
				}
				status = 'E';
				break;
			case CMD_RESET:
				echo();
				return;
			case CMD_CHECKSUM:
				value = sum;
				break;
			case CMD_ERASE:
				flash.clear();
				sum = 0;
				eraseEnd = System.currentTimeMillis() + ERASE_MS;
				break;
			case CMD_HW_COMPAT:
				value = hw;
				break;
			case CMD_READ_FLASH:
				int from = take(part < 10 ? 3 : 4);
				for(int i = 0; i < 4; i++)
				{
					value = (value << 8) | (flash.getOrDefault(from + i, (byte) 0xFF) & 0xFF);
				}
				break;
			case CMD_BL_PART_NUMBER:
				value = part;
				break;
			case CMD_STATUS:
				value = System.currentTimeMillis() < eraseEnd ? 2 : 1;
				break;
			default:
				status = 0;
				break;
		}
		echo();
		byte[] reply = {(byte) lead, (byte) cmd, (byte) status, (byte) (value >> 24), (byte) (value >> 16),
			(byte) (value >> 8), (byte) value, 0, 0};
		int check = 0;
		for(int i = 0; i < 7; i++)
		{
			check += reply[i] & 0xFF;
		}
		reply[7] = (byte) (check >> 8);
		reply[8] = (byte) check;
		out.write(reply);
		out.flush();
	}

	private int next() throws IOException
	{
		int b = in.read();
		if(b < 0)
		{
			throw new EOFException();
		}
		request.write(b);
		return b;
	}

	/** Reads a big-endian number of count bytes. */
	private int take(int count) throws IOException
	{
		int value = 0;
		for(int i = 0; i < count; i++)
		{
			value = (value << 8) | next();
		}
		return value;
	}

	private void echo() throws IOException
	{
		if(oneWire)
		{
			request.writeTo(out);
			out.flush();
		}
	}
}
