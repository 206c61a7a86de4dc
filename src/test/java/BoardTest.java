/*
 * Works the program through Rig against BootloaderStandIn threads on a socat pty or on the Wifi
 * port, then checks the log, progress bar and packet list. Every serial board comes from board(),
 * so only one cable using Rig.LINK is alive at a time, and stop() closes the program and any cable
 * after each test. The expected texts follow from the BootloaderStandIn answers: its checksum is
 * the plain sum of the bytes programmed since the last erase, and unwritten flash reads as 0xFF.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that talk to a board stand-in: Read Info, Open File's query, Reflash and Wifi. */
class BoardTest
{
	@TempDir
	Path dir;
	Rig rig;
	Process cable;

	@AfterEach
	void stop() throws Exception
	{
		rig.close();
		if(cable != null)
		{
			Rig.stop(cable);
		}
	}

	/**
	 * Rig.cable waits for LINK to exist, so the old socat must first be stopped and its LINK gone,
	 * or that wait would see the old link. The hardware ID is always 10, that is 0x0A.
	 */
	private void board(int part, boolean oneWire) throws Exception
	{
		if(cable != null)
		{
			Rig.stop(cable);
		}
		cable = Rig.serialBoard(dir.resolve("board"), part, 10, oneWire);
	}

	/** A file for part 10: 64 bytes at 0, User Code ID 0x0A and SW Version 2.1.5, then SC and SI. */
	private Path firmware(String checksum, String hwId) throws Exception
	{
		return Rig.file(dir, "app.s", Rig.s3(0, Rig.bytes(0, 16)), Rig.s3(0x10, Rig.bytes(0x10, 16)),
			Rig.s3(0x20, Rig.bytes(0x20, 16)), Rig.s3(0x30, Rig.bytes(0x30, 16)),
			Rig.s3(0xFFFF0, 0, 0, 0, 0x0A, 0, 0, 2, 0x15), "SC" + checksum, "SI" + hwId, "S70500000000FA");
	}

	/**
	 * The checksum of firmware(): bytes 0 to 63 sum to 2016 (0x7E0), and 0x0A + 2 + 0x15 adds 33,
	 * giving 2049 = 0x801.
	 */
	private static final String SUM = "00000801";

	@Test
	void readInfoAutoConnectFindsOneWireAndTwoWireBoards() throws Exception
	{
		rig = new Rig(dir);
		for(boolean oneWire : new boolean[] {true, false})
		{
			board(10, oneWire);
			rig.click("readInfoButton");
			String log = rig.log();
			assertTrue(log.contains(oneWire ? "Found one-wire device at normal speed"
				: "Found two-wire device at normal speed"), log);
			// Nothing is programmed yet, so flash reads back as 0xFFFFFFFF and the sum is 0.
			assertTrue(log.contains("Read Info successful.\r\nBootloader ID: 0x0A\r\nHardware ID: 0x0A (StackShot 3X)\r\n"
				+ "User Code ID: 0xFFFFFFFF (unknown)\r\nSW Version: <not reported>\r\nChecksum: 0x00000000"), log);
		}
	}

	@Test
	void readInfoWithoutAutoConnectUsesTheChosenPort() throws Exception
	{
		board(10, true);
		rig = new Rig(dir);
		// autoConnect starts checked, so this click clears it and enables the port list.
		rig.click("autoConnect");
		JComboBox<?> ports = rig.get("serialPorts");
		Rig.onEdt(() -> {
			ports.setSelectedItem(Rig.LINK);
			return null;
		});
		rig.click("readInfoButton");
		String log = rig.log();
		assertTrue(log.contains("Opened port " + Rig.LINK + "\r\nRead Info successful."), log);
		assertFalse(log.contains("Trying to open port"), log);
	}

	@Test
	void openFileTakesPacketCommandAndSizeFromThePartNumber() throws Exception
	{
		// Part 18 gives command 0x66 and 60-byte packets: the five 20-byte records run on from
		// 0x100 without a gap, so their 100 bytes split as 60 then 40.
		board(18, true);
		rig = new Rig(dir);
		String[] lines = new String[6];
		for(int i = 0; i < 5; i++)
		{
			lines[i] = Rig.s3(0x100 + 20 * i, Rig.bytes(20 * i, 20));
		}
		lines[5] = "S70500000000FA";
		rig.openFile(Rig.file(dir, "scout.s", lines));
		assertEquals(18, rig.comm().blPartNumber);
		RfList list = rig.packets();
		assertEquals(2, list.elements);
		ReflashTest.assertPacket(list, 0, 0x66, 0x100, Rig.bytes(0, 60));
		ReflashTest.assertPacket(list, 1, 0x66, 0x100 + 60, Rig.bytes(60, 40));
	}

	@Test
	void reflashErasesWritesAndVerifiesTheChecksum() throws Exception
	{
		board(10, true);
		rig = new Rig(dir);
		rig.openFile(firmware(SUM, "0A"));
		rig.click("reflashButton");
		assertTrue(rig.logShows("Erasing flash"));
		JButton button = rig.get("reflashButton");
		assertFalse(Rig.onEdt(button::isEnabled), "the file's reload enabled Reflash during the run");
		rig.<Thread>get("rfThread").join(60000);
		String log = rig.log();
		// The 64 bytes at 0 and the 8 at 0xFFFF0 are two runs, hence two blocks and a bar ending
		// at 2 of 2.
		assertTrue(log.matches("(?s)Erasing flash\\s*\\.+\\s*Erase complete\\.\\s*"
			+ "Programming 2 blocks\\..*Checksum: 0x" + SUM + "\\s*Checksum verified\\..*"), log);
		JProgressBar bar = rig.get("progressBar");
		assertEquals(2, (int) Rig.onEdt(bar::getMaximum));
		assertEquals(2, (int) Rig.onEdt(bar::getValue));

		rig.click("readInfoButton");
		log = rig.log();
		// The 8 bytes at 0xFFFF0 now read back as 0x0000000A and 0x00000215.
		assertTrue(log.contains("User Code ID: 0x0A (StackShot 3X)\r\nSW Version: 2.1.5\r\nChecksum: 0x" + SUM), log);

		// The board still sums to 0x801, so a file claiming 0x800 must fail.
		rig.openFile(firmware("00000800", "0A"));
		rig.reflash();
		assertTrue(rig.log().contains("***ERROR: Checksum reported does not match the files checksum.***"));
	}

	@Test
	void reflashFailsWhenTheCableIsPulled() throws Exception
	{
		// Part 10 polls the erase, and the poll after the pull fails it. Part 9 does not poll, so
		// the first block's write fails.
		Path file = Rig.file(dir, "app.s", Rig.s3(0, Rig.bytes(0, 16)), "S70500000000FA");
		rig = new Rig(dir);
		for(int part : new int[] {10, 9})
		{
			board(part, true);
			rig.openFile(file);
			rig.click("reflashButton");
			// For part 10 the wait includes the first poll dot, so the pull lands during the erase
			// poll.
			assertTrue(rig.logShows(part == 10 ? "Erasing flash\r\n." : "Erasing flash"));
			Rig.stop(cable);
			rig.<Thread>get("rfThread").join(10000);
			String log = rig.log();
			assertTrue(log.contains(part == 10 ? "Erase failed." : "Reflash failed at block 1."), log);
		}
	}

	@Test
	void reflashRefusesAFileForAnotherPart() throws Exception
	{
		board(10, false);
		rig = new Rig(dir);
		// SI12 names hardware 0x12 but the board answers 0x0A.
		rig.openFile(firmware(SUM, "12"));
		rig.reflash();
		String log = rig.log();
		assertTrue(log.contains("This file does not match the device connected.  Aborting reflash!"), log);
		assertFalse(log.contains("Erasing flash"), log);
	}

	@Test
	void noBoardIsReported() throws Exception
	{
		rig = new Rig(dir);
		rig.click("readInfoButton");
		assertTrue(rig.log().contains("Could not open a comm port or target not bootstrapped"));
		rig.openFile(firmware(SUM, "0A"));
		assertTrue(rig.log().contains("A device does not seem to be detected...\r\nFile loaded."));
	}

	@Test
	void wifiBoardIsDetectedAndReflashed() throws Exception
	{
		rig = new Rig(dir);
		String[] lines = new String[14];
		int sum = 0;
		for(int i = 0; i < 12; i++)
		{
			lines[i] = Rig.s3(16 * i, Rig.bytes(16 * i, 16));
			// Record i holds bytes 16i to 16i+15, summing to 16i*16 + 120; the twelve records
			// total 0x47A0.
			sum += 16 * i * 16 + 120;
		}
		lines[12] = String.format("SC%08X", sum);
		lines[13] = "S70500000000FA";
		rig.openFile(Rig.file(dir, "wifi.s", lines));
		// Without a board the 192 contiguous bytes are one packet; after detection they split as
		// 128 and 64.
		assertEquals(1, rig.packets().elements);
		try(Socket board = Rig.wifiBoard(10, 10))
		{
			assertTrue(rig.logShows("Wifi device connected."));
			for(int i = 0; i < 100 && rig.packets().elements != 2; i++)
			{
				Thread.sleep(50);	//the file is read again after the log line
			}
			RfList list = rig.packets();
			assertEquals(2, list.elements);
			ReflashTest.assertPacket(list, 0, 0x55, 0, Rig.bytes(0, 128));
			ReflashTest.assertPacket(list, 1, 0x55, 128, Rig.bytes(128, 64));

			rig.click("readInfoButton");
			assertTrue(rig.log().contains("Opened port Wifi\r\nRead Info successful.\r\nBootloader ID: 0x0A"));
			rig.reflash();
			String log = rig.log();
			assertTrue(log.contains("Programming 2 blocks.") && log.contains("Checksum verified."), log);
		}

		// Once the Wifi board has gone, a serial board is used again.
		board(10, false);
		// The first Read Info can meet the closed Wifi socket, which network.read drops on end of
		// stream.
		rig.click("readInfoButton");
		rig.click("readInfoButton");
		String log = rig.log();
		assertTrue(log.contains("Found two-wire device at normal speed\r\nOpened port " + Rig.LINK
			+ "\r\nRead Info successful."), log);
	}
}
