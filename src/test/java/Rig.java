import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Starts the program with user.home in a temporary folder and works it as a user would, with a
 * board stand-in on a socat pty or on the Wifi link.
 */
class Rig implements AutoCloseable
{
	static final String LINK = "/dev/ttyserial7";

	final Reflash app;

	Rig(Path home) throws Exception
	{
		System.setProperty("user.home", home.toString());
		app = onEdt(Reflash::new);
	}

	static <T> T onEdt(Callable<T> task) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				result.set(task.call());
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	<T> T get(String name) throws Exception
	{
		return get(app, name);
	}

	ReflashComm comm() throws Exception
	{
		return get("comm");
	}

	String log() throws Exception
	{
		return onEdt(() -> this.<JTextArea>get("textWindow").getText());
	}

	void click(String button) throws Exception
	{
		AbstractButton b = get(button);
		onEdt(() -> {
			b.doClick();
			return null;
		});
	}

	/** Open File, choosing file in the dialog. */
	void openFile(Path file) throws Exception
	{
		JFileChooser chooser = get("fileOpenChooser");
		AbstractButton open = get("openFileButton");
		SwingUtilities.invokeLater(open::doClick);
		long end = System.currentTimeMillis() + 10000;
		while(!chooser.isShowing() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		onEdt(() -> {
			chooser.setSelectedFile(file.toFile());
			chooser.approveSelection();
			return null;
		});
		onEdt(() -> null);
	}

	/** Parses file as Open File does, without asking a board first. */
	boolean read(Path file) throws Exception
	{
		Method m = Reflash.class.getDeclaredMethod("reflashRead", String.class, boolean.class);
		m.setAccessible(true);
		return onEdt(() -> (Boolean) m.invoke(app, file.toString(), false));
	}

	void reflash() throws Exception
	{
		click("reflashButton");
		this.<Thread>get("rfThread").join(60000);
	}

	RfList packets() throws Exception
	{
		return get("PacketList");
	}

	/** Waits up to 10 s for text in the log. */
	boolean logShows(String text) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while(!log().contains(text) && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		return log().contains(text);
	}

	public void close() throws Exception
	{
		comm().close();
		comm().end();
		onEdt(() -> {
			app.dispose();
			return null;
		});
	}

	/** A socat pty pair: the program's end at LINK, the far end returned with the process. */
	static Process cable(Path far) throws Exception
	{
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + LINK,
			"pty,raw,echo=0,link=" + far).inheritIO().start();
		long end = System.currentTimeMillis() + 5000;
		while(!(Files.exists(Path.of(LINK)) && Files.exists(far)) && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		return socat;
	}

	/** A board stand-in on the far end of a new cable; closing the cable ends the board. */
	static Process serialBoard(Path far, int part, int hw, boolean oneWire) throws Exception
	{
		Process socat = cable(far);
		start(new BootloaderStandIn(new FileInputStream(far.toFile()), new FileOutputStream(far.toFile()),
			part, hw, oneWire));
		return socat;
	}

	static void stop(Process socat) throws Exception
	{
		socat.destroy();
		socat.waitFor();
		while(Files.exists(Path.of(LINK)))
		{
			Thread.sleep(20);
		}
	}

	/** A two-wire board stand-in that connects to the program's Wifi link. */
	static Socket wifiBoard(int part, int hw) throws Exception
	{
		Socket s = new Socket("localhost", network.WIFI_PORT);
		start(new BootloaderStandIn(s.getInputStream(), s.getOutputStream(), part, hw, false));
		return s;
	}

	private static void start(BootloaderStandIn board)
	{
		Thread t = new Thread(board, "board");
		t.setDaemon(true);
		t.start();
	}

	/** An S3 record line, with its checksum. */
	static String s3(int address, int... data)
	{
		StringBuilder line = new StringBuilder(String.format("S3%02X%08X", data.length + 5, address));
		int sum = data.length + 5 + (address & 0xFF) + ((address >> 8) & 0xFF) + ((address >> 16) & 0xFF)
			+ ((address >>> 24) & 0xFF);
		for(int b : data)
		{
			line.append(String.format("%02X", b));
			sum += b;
		}
		return line.append(String.format("%02X", ~sum & 0xFF)).toString();
	}

	/** Writes the lines with CRLF endings. */
	static Path file(Path dir, String name, String... lines) throws Exception
	{
		return Files.write(dir.resolve(name), (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.US_ASCII));
	}

	/** count bytes from first upward. */
	static int[] bytes(int first, int count)
	{
		int[] data = new int[count];
		for(int i = 0; i < count; i++)
		{
			data[i] = (first + i) & 0xFF;
		}
		return data;
	}
}
