import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Wifi link. From construction it listens on WIFI_PORT; a board that connects becomes the
 * link, and the handler is told with GUI_EVENT_DETECT.
 */
public class network
{
	public static final int WIFI_PORT = 8266;

	private static final Logger logger = Logger.getLogger(network.class.getName());

	private final GuiEvent handler;
	private ServerSocket server;
	private volatile Socket link;
	private int timeout = 1000;

	public network(GuiEvent handler)
	{
		this.handler = handler;
		try
		{
			server = new ServerSocket(WIFI_PORT);
		}
		catch (IOException ex)
		{
			logger.log(Level.INFO, "Could not listen for Wifi devices on port " + WIFI_PORT + "\r\n");
			return;
		}
		Thread listener = new Thread(new Runnable()
		{
			public void run()
			{
				listen();
			}
		}, "Wifi listener");
		listener.setDaemon(true);
		listener.start();
	}

	private void listen()
	{
		while(!server.isClosed())
		{
			try
			{
				Socket s = server.accept();
				s.setTcpNoDelay(true);
				closeLink();
				link = s;
				handler.event(GuiEventType.GUI_EVENT_DETECT, s.getInetAddress().getHostAddress(), true);
			}
			catch (IOException ex)
			{
				// closed by close(), or a failed accept: the loop test decides
			}
		}
	}

	public boolean isConnected()
	{
		Socket s = link;
		return s != null && !s.isClosed();
	}

	public void putData(byte[] data, int offset, int len) throws IOException
	{
		connected().getOutputStream().write(data, offset, len);
	}

	/**
	 * Waits until len bytes or the timeout, and returns the count read. A link that the board
	 * closed is dropped.
	 */
	public int read(byte[] data, int offset, int len) throws IOException
	{
		Socket s = connected();
		InputStream in = s.getInputStream();
		long end = System.currentTimeMillis() + timeout;
		int got = 0;
		while(got < len)
		{
			long left = end - System.currentTimeMillis();
			if(left <= 0)
			{
				break;
			}
			s.setSoTimeout((int) left);
			int n;
			try
			{
				n = in.read(data, offset + got, len - got);
			}
			catch (SocketTimeoutException ex)
			{
				break;
			}
			if(n < 0)
			{
				closeLink();
				break;
			}
			got += n;
		}
		return got;
	}

	public int rxReadyCount() throws IOException
	{
		return connected().getInputStream().available();
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	/** Closes the link and stops listening. */
	public void close()
	{
		closeLink();
		if(server != null)
		{
			try
			{
				server.close();
			}
			catch (IOException ex)
			{
				logger.log(Level.INFO, "Error closing the Wifi listener\r\n");
			}
		}
	}

	private Socket connected() throws IOException
	{
		Socket s = link;
		if(s == null || s.isClosed())
		{
			throw new IOException("No Wifi device connected");
		}
		return s;
	}

	private void closeLink()
	{
		Socket s = link;
		link = null;
		if(s != null)
		{
			try
			{
				s.close();
			}
			catch (IOException ex)
			{
				logger.log(Level.INFO, "Error closing the Wifi link\r\n");
			}
		}
	}
}
