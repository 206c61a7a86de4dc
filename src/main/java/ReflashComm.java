/*
 * Identifies a bootloader on a target board and drives it, over either a serial port or a WiFi
 * link, to read its info and checksum, erase, reset and stream flash packets. openAuto picks the
 * link: a connected WiFi link wins; otherwise each port whose name contains "serial" or "com" is
 * opened and pinged in one-wire and two-wire modes, first at normal and then at high speed, until
 * one answers. Every exchange goes through RfWriteRead or RfWritePacket, which share the read
 * buffer, the useWifi and twoWireComm flags, and the result field. flush runs before each exchange
 * to discard stale input. ReadInfo fetches the part number first because blPartNumber picks the
 * leading sync byte and the flash addresses that later commands send.
 */
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReflashComm
{
	/**
	 * hwID, userHwID, swVersion and blPartNumber are filled by ReadInfo; checksum is also filled
	 * by getChecksum, which sets it to 0 when the target does not answer.
	 */
	public int hwID;
	public int checksum;
	public int userHwID;
	public int swVersion;
	public int blPartNumber;
	/**
	 * Copied from the serial config in openAuto only when a serial port answers; the WiFi path
	 * leaves it unchanged.
	 */
	public int txBufferLen;

	/**
	 * Set by open and by the WiFi branch of openAuto, and cleared by close, which clears it even
	 * when closing throws.
	 */
	boolean opened;
	/**
	 * Routes every transfer, timeout and flush to the wifi object instead of the serial port; open
	 * clears it.
	 */
	boolean useWifi;
	public final boolean DEBUG = true;

	/**
	 * getStatus returns STATUS_FAILED (0) when the target is silent, otherwise the raw 32-bit data
	 * word to compare against these.
	 */
	public final int STATUS_FAILED = 0;
	public final int STATUS_SUCCESS = 1;
	public final int STATUS_BUSY = 2;

	/**
	 * Logs under the Reflash class name, while the catch blocks below log through a ReflashComm
	 * logger.
	 */
	private static final Logger logger = Logger.getLogger(Reflash.class.getName());

	/**
	 * Largest chunk flush discards in one read; it fits in the 8K readBuffer.
	 */
	private final int COMM_BUFFER_SIZE = 4096;

	/**
	 * Part numbers from BL_PART_KINETIS (10) up that are not matched by the remote, Sabre or
	 * scout-flash checks take the Kinetis flash address; lower values take the 3-byte address
	 * path.
	 */
	public final int BL_PART_KINETIS = 10;
	public final int BL_PART_REMOTE = 16;
	public final int BL_PART_SABRE = 17;
	public final int BL_PART_SCOUT_FLASH = 18;
	public final int BL_PART_SCOUT_RX = 19;
	public final int BL_PART_SCOUT_TX = 20;
	public final int BL_PART_SCOUT_CAMERA = 21;
	public final int BL_PART_SCOUT_PIR = 22;

	//RF Message formatting and flashing
	//Message: BL_PROTOCOL HEADER, COMMAND, DATA0, .., DATAN, CHECKSUM

	//Constants
	private final int ADDR_LEN = 4;
	private final int CKSUM_LEN = 1;

	//Flash
	private final int PACKET_SIZE_MAX = 4096;

	//RF
	private final int RF_BAUD_RATE = 38400;
	private final int RF_BAUD_RATE_HS = 921600;
	private final int RF_SAFETY_TIME = 100;//ms

	/**
	 * Reply layout after any echoed bytes: byte 1 is the echoed command, byte 2 is the status, and
	 * bytes 3 to 6 are a big-endian data word.
	 */
	private final int RF_RX_PACKET_SIZE = 9; //pack, Rand(1B), Stat(1B), Data(4B), CRC(L)

	/**
	 * Only the low byte of each code is sent, as frame byte 1.
	 */
	private final int RF_COMMAND_PROGRAM = 0;
	private final int RF_COMMAND_RESET = 1;
	private final int RF_COMMAND_CHECKSUM = 2;
	private final int RF_COMMAND_ERASE = 3;
	private final int RF_COMMAND_HW_COMPAT = 4; //hardware compatability
	private final int RF_COMMAND_PCB_SERIAL = 5; //read PCB serial number and compatible boards
	private final int RF_COMMAND_READ_RAM = 6;
	private final int RF_COMMAND_READ_FLASH = 7;
	private final int RF_COMMAND_BL_PART_NUMBER = 8;
	private final int RF_COMMAND_STATUS = 9;

	//User Commands
	private final int RF_COMMAND_USER_HW_ID = 100;
	private final int RF_COMMAND_USER_SW_VERSION = 101;

	/**
	 * Pinging uses the status command, whose failures RfWriteRead does not log, so probing ports
	 * stays quiet.
	 */
	private final int RF_PING = RF_COMMAND_STATUS;

	/**
	 * Writes and reads are split into chunks of at most this many bytes.
	 */
	private final int COMM_RW_MAX = 1000;

	public int stopStatus;

	//Communication
	protected String devName = "";
	protected SerialPortLocal port = null;
	protected OutputStream spOut = null;
	protected SerialConfig scfg = null;
	/**
	 * Both buffers hold 8K; a one-wire packet reply needs buffer.len + 9 bytes of readBuffer.
	 */
	private byte[] writeBuffer;
	private byte[] readBuffer;
	/**
	 * Data word decoded from the last successful RfWriteRead; callers read it right after the
	 * call.
	 */
	int result; //Results of a write/read
	/**
	 * When false, the line echoes every sent byte before the reply, so each read first consumes
	 * that many bytes.
	 */
	boolean twoWireComm;


	protected network wifi;

	/**
	 * Prepares the serial config and buffers and creates the WiFi helper; no port is opened until
	 * open or openAuto runs.
	 */
	public ReflashComm(GuiEvent handler)
	{
		port = new SerialPortLocal();

		scfg = new SerialConfig();		// configuration object
		scfg.setBitRate(9);				// self-generated baud rate
		scfg.setDataBits(3);			// 8 data bits
		scfg.setHardFlow(false);
		scfg.setParity(0);
		scfg.setHandshake(0);
		scfg.setTxLen(0x002000);		// 8K transmit buffer

		//Allocate buffers
		writeBuffer = new byte[0x002000];
		readBuffer = new byte[0x002000];


		//Setup WiFi
		wifi = new network(handler);
		useWifi = false;
		opened = false;

	}

	public boolean getWifiConnected()
	{
		return wifi.isConnected();
	}

	/**
	 * Returns true once a link answers; on WiFi no ping is sent, and the link is assumed to be
	 * two-wire.
	 */
	public boolean openAuto()
	{
		// The port list is fetched even when WiFi is chosen; a null list from GetPorts skips the
		// probe loop.
		String[] ports = GetPorts();
		if(wifi.isConnected())
		{
			opened = true;
			useWifi = true;
			twoWireComm = true;
			devName = "Wifi";
		}
		else
		{

			// Any earlier serial session is closed so that each probe starts from a fresh open.
			if (opened)
			{
				close();
			}
			//Open the desired device and check for ping response
			if (ports != null)
			{
				String osName = System.getProperty("os.name").toLowerCase();
				for (int i = 0; i < ports.length; i++)
				{
					if (ports[i].toLowerCase().contains("serial") || ports[i].toLowerCase().contains("com"))
					{
						logger.log(Level.INFO, "Trying to open port " + ports[i] + "\r\n");
						// The normal-speed config is restored for each port because a previous
						// iteration may have left the high-speed rate set.
						twoWireComm = false;
						scfg.setBitRate(9);
						scfg.setTxLen(0x002000);
						port.setConfig(scfg);
						if (open(ports[i]))
						{
							//Send break to wake up target on Mac
							if(osName.contains("mac"))
							{
								try
								{
									// A 150 ms break followed by a 50 ms pause comes before the
									// first ping on macOS.
									port.sendBreak(150);
								}
								catch (IOException ex)
								{
									logger.log(Level.INFO, "Unable to send break signal\r\n");
								}
								try
								{
									Thread.sleep(50);
								}
								catch (InterruptedException ex)
								{
									Logger.getLogger(ReflashComm.class.getName()).log(Level.SEVERE, null, ex);
									return false;
								}
							}

							//Check if one wire is alive
							boolean talking = ping();
							if(talking)
							{
								opened = true;
								logger.log(Level.INFO, "Found one-wire device at normal speed\r\n");
								break;
							}
							try
							{
								Thread.sleep(20);
							}
							catch (InterruptedException ex)
							{
								Logger.getLogger(ReflashComm.class.getName()).log(Level.SEVERE, null, ex);
								return false;
							}

							//Check two wire
							twoWireComm = true;
							talking = ping();
							if(talking)
							{
								opened = true;
								logger.log(Level.INFO, "Found two-wire device at normal speed\r\n");
								break;
							}
							//Close since wrong baud rate
							twoWireComm = false;
							close();

							//Open high speed port
							if(osName.contains("mac"))
							{
								// The high-speed bit-rate code differs between macOS and other
								// systems.
								scfg.setBitRate(12);
							}
							else
							{
								scfg.setBitRate(14);
							}
							port.setConfig(scfg);

							if(!open(ports[i]))
							{
								continue;	//nothing to ping on a port that did not reopen
							}

							try
							{
								Thread.sleep(20);
							}
							catch (InterruptedException ex)
							{
								Logger.getLogger(ReflashComm.class.getName()).log(Level.SEVERE, null, ex);
								return false;
							}

							//Ping one wire at high speed
							talking = ping();
							if(talking)
							{
								opened = true;
								logger.log(Level.INFO, "Found one-wire device at high speed\r\n");
								break;
							}

							//Ping two wire at high speed
							twoWireComm = true;
							try
							{
								Thread.sleep(20);
							}
							catch (InterruptedException ex)
							{
								Logger.getLogger(ReflashComm.class.getName()).log(Level.SEVERE, null, ex);
								return false;
							}
							talking = ping();
							if(talking)
							{
								opened = true;
								logger.log(Level.INFO, "Found two-wire device at high speed\r\n");
								break;
							}
							//Close the port since not talking at all
							close();
						}

						// A 100 ms pause follows each candidate port that did not answer.
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException ex)
						{
							Logger.getLogger(ReflashComm.class.getName()).log(Level.SEVERE, null, ex);
							return false;
						}
					}
				}

			}
			if(opened)
			{
				txBufferLen = scfg.getTxLen();
			}
		}
		return opened;
	}

	/**
	 * Applies the current config, raises DTR and sets a 100 ms receive timeout; an IOException
	 * returns false, and useWifi is cleared either way.
	 */
	public boolean open(String devname)
	{
		opened = false;
		useWifi = false;

		scfg.setPortName(devname);
		try
		{
			port.setConfig(scfg);	// send config to port
			port.open();				// open the port
			port.setDTR(true);		// set DTR from here
			port.configure(scfg);	// apply config
			port.setTimeoutRx(100);	// receive timeout
			devName = devname;
			opened = true;
		}
		catch (IOException ioe)
		{
			logger.log(Level.INFO, "Error opening device: " + devname + "\n");
			opened = false;
		} // catch

		return opened;
	}

	public void close()
	{
		if (port != null)
		{
			try
			{
				port.close();
				opened = false;
			}
			catch (IOException ioe)
			{
				logger.log(Level.INFO, "Error closing device " + devName);

			} // catch
		}
		opened = false;
	} // close

	/**
	 * Closes only the WiFi link; the serial port is closed by close.
	 */
	public void end()
	{
		wifi.close();
	}


	/**
	 * Serial only, whatever useWifi says; the string is encoded with the platform default charset.
	 */
	public boolean write(String data)
	{
	   boolean success = false;

		// Send data
		try
		{
			byte[] bytes = data.getBytes();
			port.putData(bytes, 0, bytes.length);
			success = true;
		}
		catch (IOException ioe)
		{
			logger.log(Level.INFO, "Error writing string to device");
		}

		return success;
	}

	/**
	 * Returns null when the library cannot list ports.
	 */
	public String[] GetPorts()
	{
		String portList[] = null;

		 // get full list of available serial ports
		try
		{
			portList = SerialPortLocal.getPortList();
		}
		catch (IOException ioe)
		{}

		return portList;
	}

	public boolean ping()
	{
		return RfWriteRead(RF_PING);
	}

	public boolean erase()
	{
		return RfWriteRead(RF_COMMAND_ERASE);
	}

	public boolean reset()
	{
		return RfWriteRead(RF_COMMAND_RESET);
	}

	/**
	 * Returns STATUS_FAILED when the target does not answer.
	 */
	public int getStatus()
	{
		int rsp = STATUS_FAILED;
		if(RfWriteRead(RF_COMMAND_STATUS))
		{
			rsp = result;
		}
		return rsp;
	}

	/**
	 * A 0 returned here cannot be told apart from a real zero checksum; the exchange waits up to
	 * 5000 ms.
	 */
	public int getChecksum()
	{
		if(RfWriteRead(RF_COMMAND_CHECKSUM))
		{
			checksum = result;
		}
		else
		{
			checksum = 0;
		}
		return checksum;

	}

	/**
	 * Sends one command frame, reads the 9-byte reply after any echo, checks the echoed command
	 * and stores the data word in result. Synchronized so that two calls cannot interleave their
	 * frames on this instance.
	 */
	private synchronized boolean RfWriteRead(int cmd)
	{
		// Keeps the caller's code, because cmd is rewritten for the user reads and the reply is
		// then checked against the rewritten code.
		int cmdSend = cmd;
		int bytesToRead;
		int bytesReadThisRound;
		int bytesWritten = 0;
		int bytesToWrite;
		int bytesRead = 0;
		int readRemaining;
		int toRead = 0;
		int timeout;
		int bw; //bytes written

		try
		{
			if(useWifi)
			{
				// The current timeout is saved so that it can be restored after the read, since
				// the checksum case raises it.
				timeout = wifi.getTimeout();
			}
			else
			{
				timeout = port.getTimeoutRx();
			}

			flush(); //clear read buffer

			//If switching to flash bus must send unique byte 0x66
			if(blPartNumber == BL_PART_SCOUT_FLASH)
			{
				writeBuffer[0] = (byte) 0x66;
			}
			else //All other processors must recieve 0x55
			{
				writeBuffer[0] = (byte) 0x55;
			}

			writeBuffer[1] = (byte) (cmd & 0xFF);
			bytesToWrite = 2;
			switch(cmd)
			{
				case RF_COMMAND_USER_HW_ID:
				case RF_COMMAND_USER_SW_VERSION:
					// For example, a remote part asking for the SW version sends 0x55 0x07 0x00
					// 0x01 0x3F 0xF4, which is 6 bytes.
					cmd = RF_COMMAND_READ_FLASH;
					writeBuffer[1] = (byte) (cmd & 0xFF);
					if(blPartNumber == BL_PART_REMOTE) //Set for remote
					{
						writeBuffer[2] = (byte) 0x00; //Address
						writeBuffer[3] = (byte) 0x01;
						writeBuffer[4] = (byte) 0x3F;
						writeBuffer[5] = (byte) 0xF0;

						if(cmdSend == RF_COMMAND_USER_SW_VERSION)
						{
							writeBuffer[5] = (byte) 0xF4;
						}
						bytesToWrite = 6;
					}
					else if((blPartNumber == BL_PART_SABRE) ||
						(blPartNumber == BL_PART_SCOUT_FLASH)) //Set for Sabre
					{
						writeBuffer[2] = (byte) 0x00; //Address
						writeBuffer[3] = (byte) 0x01;
						writeBuffer[4] = (byte) 0xFF;
						writeBuffer[5] = (byte) 0xF0;

						if(cmdSend == RF_COMMAND_USER_SW_VERSION)
						{
							writeBuffer[5] = (byte) 0xF4;
						}
						bytesToWrite = 6;
					}
					else if(blPartNumber >= BL_PART_KINETIS)
					{
						//Kinetis
						writeBuffer[2] = (byte) 0x00; //Address
						writeBuffer[3] = (byte) 0x0F;
						writeBuffer[4] = (byte) 0xFF;
						writeBuffer[5] = (byte) 0xF0;

						if (cmdSend == RF_COMMAND_USER_SW_VERSION)
						{
							writeBuffer[5] = (byte) 0xF4;
						}
						bytesToWrite = 6;
					}
					else //all other processors
					{
						writeBuffer[2] = (byte) 0x00; //Address
						writeBuffer[3] = (byte) 0x7F;
						writeBuffer[4] = (byte) 0xF4;
						bytesToWrite = 5;

						if (cmdSend == RF_COMMAND_USER_SW_VERSION)
						{
							writeBuffer[4] = (byte) 0xF1;
						}
					}
					break;
				case RF_COMMAND_CHECKSUM:
					if(useWifi)
					{
						// The checksum reply can take longer, so the wait is raised to 5000 ms and
						// restored after the read.
						wifi.setTimeout(5000);
					}
					else
					{
						port.setTimeoutRx(5000);
					}
					break;
				default:
					break;
			}

			// Send data--
			bytesWritten = 0;
			while(bytesWritten < bytesToWrite)
			{
				if ((bytesToWrite - bytesWritten) <= COMM_RW_MAX)
				{
					bw = bytesToWrite - bytesWritten;
				}
				else
				{
					bw = COMM_RW_MAX;
				}
				if(useWifi)
				{
					wifi.putData(writeBuffer, bytesWritten, bw);
				}
				else
				{
					port.putData(writeBuffer, bytesWritten, bw);
				}
				bytesWritten = bytesWritten + bw;
			}

			// Reset expects no reply and returns true once the frame is written.
			if((cmd != RF_COMMAND_RESET))
			{
				// Read Response--
				if(twoWireComm)
				{ //Two Wire
					bytesToRead = 0;
				}
				else
				{   //One Wire: sent bytes are echoed back
					// For example, a 6-byte one-wire frame means reading 15 bytes, with the reply
					// starting at index 6.
					bytesToRead = bytesToWrite;
				}

				//Receive the response header
				readRemaining = RF_RX_PACKET_SIZE + bytesToRead;
				toRead = 0;
				bytesRead = 0;
				while(bytesRead < (RF_RX_PACKET_SIZE + bytesToRead))
				{
					bytesReadThisRound = 0;
					if(readRemaining >= COMM_RW_MAX)
					{
						toRead = COMM_RW_MAX;
					}
					else
					{
						toRead = readRemaining;
					}
					readRemaining = readRemaining - toRead;

					try
					{
						if(useWifi)
						{
							bytesReadThisRound = wifi.read(readBuffer, bytesRead, toRead);
						}
						else
						{
							bytesReadThisRound = port.getData(readBuffer, bytesRead, toRead);
						}
					}
					catch (IOException ex)
					{
						Logger.getLogger(ReflashComm.class.getName()).log(Level.SEVERE, null, ex);
					}

					// A short read is treated as a timeout and ends the loop; an IOException above
					// leaves the count at 0 and ends it too.
					if(bytesReadThisRound != toRead)
					{
						//Time out
						break;
					}
					bytesRead = bytesRead + bytesReadThisRound;
				}

				if(useWifi)
				{
					wifi.setTimeout(timeout);
				}
				else
				{
					port.setTimeoutRx(timeout);
				}
				//Check that packet we got back matches the original command
				if(bytesRead != RF_RX_PACKET_SIZE + bytesToRead)
				{
					//Comm Failure
					if(cmd != RF_COMMAND_STATUS)
					{
						logger.log(Level.INFO, "Target did not respond to cmd:" + Integer.toString(cmd, 16) + ": " + Integer.toString(bytesRead) + " bytes received.\r\n");
					}
					return false;
				}
				else if((readBuffer[1 + bytesToRead] & 0xFF) != cmd)
				{
					logger.log(Level.INFO, "Command did not echo properly:" + Integer.toString(readBuffer[1 + bytesToRead] & 0xFF, 16) + "/" + Integer.toString(cmd & 0xFF, 16) + "\r\n");
					return false;
				}
				else
				{
					// For example, data bytes 00 00 01 2C give result 300.
					result = ((readBuffer[3 + bytesToRead] & 0xFF) << 24) |
						((readBuffer[4 + bytesToRead] & 0xFF) << 16) |
						((readBuffer[5 + bytesToRead] & 0xFF) << 8) |
						(readBuffer[6 + bytesToRead] & 0xFF);
				}

				//TODO: Verify checksum on received packet
				return true;
			}
			else
			{
				//Reset Command, return good
				return true;
			}
		}
		catch (IOException ioe)
		{
			// Reached when writing, flushing or setting a timeout throws; the saved timeout is not
			// restored on this path.
			if(cmd != RF_COMMAND_STATUS)
			{
				logger.log(Level.INFO, "IO Exception for command:" + Integer.toString(cmd, 16) + ".\r\n");
			}
		}
		return false;
	}

	/**
	 * Sends buffer.data[0..len) unchanged, so the caller supplies the whole frame; the reply must
	 * echo RF_COMMAND_PROGRAM. Returns false for a short reply, a wrong echo, or status C, D or an
	 * unknown code.
	 */
	public boolean RfWritePacket(ReflashBuffer buffer)
	{
		int bytesToWrite;
		int bytesToRead;
		int bytesReadThisRound;
		boolean rsp;
		int timeout;
		int bytesWritten;
		int bytesRead = 0;
		int readRemaining = 0;
		int toRead = 0;
		int bw = 0; //bytes written

		rsp = true;

		try
		{
			flush(); //clear read buffer
			//Set port speed for this packet

			//Need approximately 0.2604 ms per byte + RF_SAFETY_TIME
			timeout = (int)((1.0 / (RF_BAUD_RATE / 10.0 / 1000.0)) * buffer.len) + RF_SAFETY_TIME;
			// WiFi and the scout flash bus use a fixed 2000 ms instead.
			if(useWifi || (blPartNumber == BL_PART_SCOUT_FLASH))
			{
				timeout = 2000;
			}

			// These timeouts stay in force after the call until SetTimeout or ReadInfo changes
			// them.
			if(useWifi)
			{
				wifi.setTimeout(timeout);
			}
			else
			{
				port.setTimeoutRx(timeout);
				port.setTimeoutTx(timeout);
			}

			bytesToWrite = buffer.len;
			// Send data--
			bytesWritten = 0;
			while(bytesWritten < bytesToWrite)
			{
				if ((bytesToWrite - bytesWritten) <= COMM_RW_MAX)
				{
					bw = bytesToWrite - bytesWritten;
				}
				else
				{
					bw = COMM_RW_MAX;
				}

				if(useWifi)
				{
					wifi.putData(buffer.data, bytesWritten, bw);
				}
				else
				{
					port.putData(buffer.data, bytesWritten, bw);
				}
				bytesWritten = bytesWritten + bw;
			}

			//Drain buffer to ensure all bytes transmitted
			if(!useWifi)
			{
				port.txDrain();
			}

			// Read Response--
			if(twoWireComm)
			{ //Two Wire
				bytesToRead = 0;
			}
			else
			{   //One Wire
				// For example, a 4096-byte one-wire packet reads 4105 bytes, in chunks of 1000,
				// 1000, 1000, 1000 and 105.
				bytesToRead = buffer.len;
			}

			//Check if a response from the unit was interpretted
			readRemaining = RF_RX_PACKET_SIZE + bytesToRead;
			toRead = 0;
			bytesRead = 0;
			//Receive the response header
			while(bytesRead < (RF_RX_PACKET_SIZE + bytesToRead))
			{
				bytesReadThisRound = 0;
				if(readRemaining >= COMM_RW_MAX)
				{
					toRead = COMM_RW_MAX;
				}
				else
				{
					toRead = readRemaining;
				}
				readRemaining = readRemaining - toRead;
				try
				{
					if(useWifi)
					{
						bytesReadThisRound = wifi.read(readBuffer, bytesRead, toRead);
					}
					else
					{
						bytesReadThisRound = port.getData(readBuffer, bytesRead, toRead);
					}
				}
				catch (IOException ex)
				{
					Logger.getLogger(ReflashComm.class.getName()).log(Level.SEVERE, null, ex);
				}
				if(bytesReadThisRound != toRead)
				{
					//Time out
					break;
				}
				bytesRead = bytesRead + bytesReadThisRound;
			}

			//Check that packet we got back matches the original command
			if(bytesRead != RF_RX_PACKET_SIZE + bytesToRead)
			{
				//Did not receive response to command
				logger.log(Level.INFO, "Did not read all data: " + Integer.toString(bytesRead) + "/" + Integer.toString(RF_RX_PACKET_SIZE + bytesToRead) + ".\r\n");
				return false;
			}
			else if((readBuffer[1 + bytesToRead] & 0xFF) != RF_COMMAND_PROGRAM)
			{
				//didn't respond to packet command
				logger.log(Level.INFO, "Packet command did not echo properly:" + Integer.toString(readBuffer[1 + bytesToRead] & 0xFF, 16) + ".\r\n");
				return false;
			}
			else
			{
				//Get response status
				switch(readBuffer[2 + bytesToRead])
				{
					case 'A': //Initialized
						logger.log(Level.INFO, "Waiting to start.\r\n");
						break;
					case 'B': //Begin programming
						break;
					case 'C': //Error
						logger.log(Level.INFO, "Flash write error\r\n");
						rsp = false;
						break;
					case 'D': //Return data missing
						logger.log(Level.INFO, "Data missing in transmission.\r\n");
						rsp = false;
						break;
					case 'E': //Write Successful
						break;
					case 'F': //Wrong size
						break;
					case 'G': //Flash error
						break;
					default:
						logger.log(Level.INFO, "Unit reported unknown:" + Integer.toString(readBuffer[2 + bytesToRead] & 0xFF, 16) + ".\r\n");
						rsp = false;
						break;
				}
			}
		}
		catch (IOException ioe)
		{
			logger.log(Level.INFO, "IO Exception for writing packet\r\n");
			rsp = false;
		}
		return rsp;
	}

	/**
	 * Returns false only when nothing is open; an IOException is logged and true is still
	 * returned.
	 */
	public boolean SetTimeout(int timeout)
	{
		if(opened)
		{
			try
			{
				if(useWifi)
				{
					wifi.setTimeout(timeout);
				}
				else
				{
					port.setTimeoutRx(timeout);
					port.setTimeoutTx(timeout);
				}
			}
			catch (IOException ioe)
			{
				logger.log(Level.INFO, "IO Exception for setting timeouts\r\n");
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Each read runs only if the previous one succeeded, so a failure leaves the fields read so
	 * far updated and the later ones unchanged. The 1000 ms WiFi or 300 ms serial timeouts stay
	 * set afterwards.
	 */
	public boolean ReadInfo(boolean readChecksum)
	{
		boolean rsp = false;
		flush(); //clear read buffer
		try
		{
			if(useWifi)
			{
				wifi.setTimeout(1000);
			}
			else
			{
				port.setTimeoutRx(300);
				port.setTimeoutTx(300);
			}

			// Part number comes first because it selects the sync byte and the addresses used by
			// the user reads.
			rsp = RfWriteRead(RF_COMMAND_BL_PART_NUMBER);
			if(rsp)
			{
				blPartNumber = result;
				rsp = RfWriteRead(RF_COMMAND_HW_COMPAT);

				if(rsp)
				{
					hwID = result;
					rsp = RfWriteRead(RF_COMMAND_USER_HW_ID);
					if(rsp)
					{
						userHwID = result;
						rsp = RfWriteRead(RF_COMMAND_USER_SW_VERSION);
						if(rsp)
						{
							swVersion = result;
							if(readChecksum)
							{
								rsp = RfWriteRead(RF_COMMAND_CHECKSUM);
								if(rsp)
								{
									checksum = result;
								}
							}
						}
					}
				}
			}
		}
		catch (IOException ioe)
		{
			logger.log(Level.INFO, "IO Exception for writing packet\r\n");
		}

		return rsp;
	}

	/**
	 * Discards only the bytes counted at the start, in chunks of up to 4096; for example, 5000
	 * pending bytes are read as 4096 and then 904. Bytes that arrive afterwards remain queued.
	 */
	private void flush()
	{
		int bytesAvailable;
		int bytesToRead;
		try
		{
			//Clear receive buffer
			if(useWifi)
			{
				bytesAvailable = wifi.rxReadyCount();
			}
			else
			{
				bytesAvailable = port.rxReadyCount();
			}

			if(bytesAvailable > 0)
			{
				do
				{
					bytesToRead = bytesAvailable;
					if(bytesAvailable > COMM_BUFFER_SIZE)
					{
						bytesToRead = COMM_BUFFER_SIZE;
					}
					if(useWifi)
					{
						wifi.read(readBuffer, 0, bytesToRead);
					}
					else
					{
						port.getData(readBuffer, 0, bytesToRead);
					}
					bytesAvailable = bytesAvailable - bytesToRead;
				}
				while(bytesAvailable > 0);
			}
		}
		catch (IOException ioe)
		{
			logger.log(Level.INFO, "Failed to flush comm buffer.\r\n");
		}
	}
}
