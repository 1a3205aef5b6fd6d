/*
 * Plain JUnit checks of controlCommand, which writes a frame into the caller's buffer, returns its
 * length and uses and advances the static sequence.
 */
package cn.com.valrera.wifimusic.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DLNAValreraProtocolTest {

	/** The frame every speaker command goes out in: header, data, then the XOR of the data bytes. */
	@Test
	public void controlCommandBuildsHeaderDataAndChecksum() {
		// The static sequence is fixed so the expected bytes are known; it keeps its value after
		// this test.
		DLNAValreraProtocol.sequence = 5;
		byte[] buf = new byte[DLNAValreraProtocol.MAX_BUFFER];
		byte[] data = {DLNAValreraProtocol.CommandType.SET_CMD, 0, 1, 30, 0};
		int len = DLNAValreraProtocol.controlCommand(buf, DLNAValreraProtocol.ControlCommand.TIMING_SETTINGS, DLNAValreraProtocol.CommandType.SET_CMD,
				(byte) 2, data, (byte) data.length);

		// 15 is the 10 bytes of a frame with no data, as the other test shows, plus the 5 data
		// bytes.
		assertEquals(15, len);
		// The last byte is 8 ^ 1 ^ 30 = 23; the zero data bytes leave an XOR unchanged.
		assertArrayEquals(new byte[] {0, 23, 5, 0, 0x28, 0, 0, 0, 5, 8, 0, 1, 30, 0, (byte) (8 ^ 1 ^ 30)},
				Arrays.copyOf(buf, len));
		// Building a frame advances the sequence by one.
		assertEquals(6, DLNAValreraProtocol.sequence);
	}

	/** A command with no data (the version query) carries the speaker's mode and identifier and a zero checksum. */
	@Test
	public void commandWithoutDataHasZeroChecksum() {
		byte[] buf = new byte[DLNAValreraProtocol.MAX_BUFFER];
		int len = DLNAValreraProtocol.controlCommand(buf, DLNAValreraProtocol.ControlCommand.SOFTWARE_VERSION, 0x12, (byte) 3, null, (byte) 0);
		// Without data the frame is only the 10-byte header, and an XOR over no bytes is 0.
		assertEquals(10, len);
		assertArrayEquals(new byte[] {1, 0x32, 0, 0, 0, 0, 0}, Arrays.copyOfRange(buf, 3, 10));
	}
}
