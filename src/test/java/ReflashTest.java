/*
 * Exercises start, the Open File parser, the Options controls and Exit with no board attached,
 * reading private fields and calling reflashRead through Rig. start() gives each test a new
 * program in its own temporary home and stop() closes it. assertPacket rebuilds each packet byte
 * for byte, so one check pins its command, address, length and data.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that need no board: start, Open File's parse, Options and Exit. */
class ReflashTest
{
	@TempDir
	Path dir;
	Rig rig;

	@BeforeEach
	void start() throws Exception
	{
		rig = new Rig(dir);
	}

	@AfterEach
	void stop() throws Exception
	{
		rig.close();
	}

	@Test
	void startShowsTabsPortsAndListensForWifi() throws Exception
	{
		// The rig is rebuilt once the pty exists, since the port list is already filled when the
		// constructor returns.
		rig.close();
		Process socat = Rig.cable(dir.resolve("far"));
		try
		{
			rig = new Rig(dir);
			JTabbedPane tabs = rig.get("jTabbedPane1");
			assertEquals("Reflash", tabs.getTitleAt(0));
			assertEquals("Options", tabs.getTitleAt(1));
			JComboBox<?> ports = rig.get("serialPorts");
			List<Object> listed = new ArrayList<>();
			for(int i = 0; i < ports.getItemCount(); i++)
			{
				listed.add(ports.getItemAt(i));
			}
			assertTrue(listed.contains(Rig.LINK), listed.toString());
			// A bare TCP connect to the Wifi port is enough to be reported.
			try(Socket board = new Socket("localhost", network.WIFI_PORT))
			{
				assertTrue(rig.logShows("Wifi device connected."));
			}
		}
		finally
		{
			Rig.stop(socat);
		}
	}

	@Test
	void autoConnectTogglesThePortList() throws Exception
	{
		JComboBox<?> ports = rig.get("serialPorts");
		JCheckBox auto = rig.get("autoConnect");
		assertTrue(auto.isSelected());
		assertFalse(ports.isEnabled());
		rig.click("autoConnect");
		assertTrue(ports.isEnabled());
		rig.click("autoConnect");
		assertFalse(ports.isEnabled());
	}

	/** Packet i: its command byte, address, data length and data. */
	static void assertPacket(RfList list, int i, int command, int address, int... data)
	{
		ReflashBuffer p = list.Index(i);
		assertEquals(10 + data.length, p.len);
		// Byte 1 stays 0; address 0x1000 gives 00 00 10 00 in bytes 2 to 5.
		byte[] expected = new byte[p.len];
		expected[0] = (byte) command;
		for(int k = 0; k < 4; k++)
		{
			expected[2 + k] = (byte) (address >> (24 - 8 * k));
			expected[6 + k] = (byte) (data.length >> (24 - 8 * k));
		}
		for(int k = 0; k < data.length; k++)
		{
			expected[10 + k] = (byte) data[k];
		}
		assertArrayEquals(expected, p.data);
	}

	@Test
	void sRecordsJoinUntilTheSizeLimitAndSplitAtGaps() throws Exception
	{
		List<String> lines = new ArrayList<>();
		for(int a = 0; a < 4800; a += 16)
		{
			// 300 records make 4800 contiguous bytes from 0x1000: the first packet stops at 4096,
			// the second takes the other 704 from 0x2000, and 0x9000 starts a third after the gap.
			lines.add(Rig.s3(0x1000 + a, Rig.bytes(a, 16)));
		}
		lines.add(Rig.s3(0x9000, 1, 2, 3));
		lines.add("S70500000000FA");
		assertTrue(rig.read(Rig.file(dir, "big.s", lines.toArray(new String[0]))));
		RfList list = rig.packets();
		assertEquals(3, list.elements);
		assertPacket(list, 0, 0x55, 0x1000, Rig.bytes(0, 4096));
		assertPacket(list, 1, 0x55, 0x2000, Rig.bytes(4096, 704));
		assertPacket(list, 2, 0x55, 0x9000, 1, 2, 3);
		assertTrue(rig.log().contains("File loaded."));
		assertTrue(rig.<javax.swing.JButton>get("reflashButton").isEnabled());
	}

	@Test
	void s0RecordMakesAddressesCountWords() throws Exception
	{
		// Addresses here count 16-bit words: 16 bytes at 0x100 end at 0x108, so the next record
		// joins for 32 bytes, while 0x120 lies past 0x110 and starts a new packet.
		rig.read(Rig.file(dir, "words.s", "S00600004844521B", Rig.s3(0x100, Rig.bytes(0, 16)),
			Rig.s3(0x108, Rig.bytes(16, 16)), Rig.s3(0x120, 7), "S70500000000FA"));
		RfList list = rig.packets();
		assertEquals(2, list.elements);
		assertPacket(list, 0, 0x55, 0x100, Rig.bytes(0, 32));
		assertPacket(list, 1, 0x55, 0x120, 7);
	}

	@Test
	void cogFileGivesThePacketsOfItsPlainTwin() throws Exception
	{
		Path plain = Rig.file(dir, "app.s", Rig.s3(0x400, Rig.bytes(0x80, 300 / 3)), Rig.s3(0x800, 9, 8),
			"S70500000000FA");
		byte[] text = Files.readAllBytes(plain);
		for(int i = 0; i < text.length; i++)
		{
			// Each byte becomes (byte + its index) XOR 0xFF; reading the .cog file must undo this
			// exactly.
			text[i] = (byte) ((text[i] + i) ^ 0xFF);
		}
		rig.read(plain);
		RfList expected = rig.packets();
		rig.read(Files.write(dir.resolve("app.cog"), text));
		RfList decoded = rig.packets();
		assertEquals(2, decoded.elements);
		for(int i = 0; i < 2; i++)
		{
			assertArrayEquals(expected.Index(i).data, decoded.Index(i).data);
		}
	}

	@Test
	void intelHexRecordsEachMakeAPacketAtTheirWordAddress() throws Exception
	{
		// Contiguous records still make one packet each, and byte addresses 0x00, 0x10 and 0x20
		// become 0, 8 and 0x10.
		rig.read(Rig.file(dir, "app.hex", ":100000000102030405060708090A0B0C0D0E0F1068",
			":10001000112233445566778899AABBCCDDEEFF0068", ":0400200001020304EE", ":00000001FF"));
		RfList list = rig.packets();
		assertEquals(3, list.elements);
		assertPacket(list, 0, 0x55, 0, Rig.bytes(1, 16));
		assertPacket(list, 1, 0x55, 8, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x88, 0x99, 0xAA, 0xBB, 0xCC,
			0xDD, 0xEE, 0xFF, 0x00);
		assertPacket(list, 2, 0x55, 0x10, 1, 2, 3, 4);
	}

	@Test
	void checksumAndHardwareIdLinesAreReadAndForgottenWithTheFile() throws Exception
	{
		rig.read(Rig.file(dir, "ids.s", Rig.s3(0, 1), "SCF00000A5", "SI12", "S70500000000FA"));
		assertEquals((long) 0xF00000A5, (long) rig.<Long>get("srecChecksum"));
		assertTrue(rig.<Boolean>get("srecChecksumValid"));
		assertEquals(0x12, (int) rig.<Integer>get("SrecHwID"));
		assertTrue(rig.<Boolean>get("SrecHwIDSet"));
		// A file without SC or SI lines must clear both flags.
		rig.read(Rig.file(dir, "plain.s", Rig.s3(0, 1), "S70500000000FA"));
		assertFalse(rig.<Boolean>get("srecChecksumValid"));
		assertFalse(rig.<Boolean>get("SrecHwIDSet"));
	}

	@Test
	void fileWithoutRecordsIsNotValid() throws Exception
	{
		rig.read(Rig.file(dir, "notes.s", "hello", "world"));
		assertTrue(rig.log().contains("This file does not appear to be valid."));
		assertFalse(rig.<javax.swing.JButton>get("reflashButton").isEnabled());
	}

	/** Exit ends the JVM, so it runs in a child JVM: see main. */
	@Test
	void exitStoresTheLastFolderForTheNextStart() throws Exception
	{
		rig.close();
		Path files = Files.createDirectories(dir.resolve("firmware"));
		Rig.file(files, "app.s", Rig.s3(0, 1), "S70500000000FA");
		String cp = String.join(File.pathSeparator, "target/classes", "target/test-classes",
			com.fazecast.jSerialComm.SerialPort.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + dir,
			"-cp", cp, "ReflashTest", files.resolve("app.s").toString()).redirectErrorStream(true).start();
		// Reading the output to its end before waitFor keeps a full pipe from stalling the child.
		String out = new String(child.getInputStream().readAllBytes());
		// Status 0 can only come from Exit, since main ends with status 1.
		assertEquals(0, child.waitFor(), out);
		assertTrue(out.contains("Closing comm ports") && out.contains("Closing network"), out);
		Properties config = new Properties();
		config.load(Files.newInputStream(dir.resolve(".Cognisys/Reflash/ReflashApp.txt")));
		assertEquals(files.toString(), config.getProperty("lastDir"));
		rig = new Rig(dir);
		assertEquals(files.toFile(), rig.get("lastDir"));
	}

	/** The child of exitStoresTheLastFolderForTheNextStart: opens args[0], then Exit. */
	public static void main(String[] args) throws Exception
	{
		Rig rig = new Rig(Path.of(System.getProperty("user.home")));
		rig.openFile(Path.of(args[0]));
		rig.click("exitButton");
		// Reached only if Exit did not end the JVM, which makes the parent fail.
		System.exit(1);
	}
}
