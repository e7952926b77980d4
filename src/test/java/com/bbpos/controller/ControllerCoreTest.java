/*
 * Exercises ControllerCore without a real link. open() is given a sink that queues each outgoing
 * frame, and a proxy Events records each callback's name and first argument. Replies are fed in
 * through the static onPacket as a reader would send them. Tests then check the frames sent, the
 * events raised, and the static fields firmwareVersion, amount and transactionType. nextFrame
 * takes the next frame and acknowledges its command code, which the core needs before it will send
 * another.
 */
package com.bbpos.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The engine's link rules: busy until the ACK, frames by firmware, the amount and the replies. */
public class ControllerCoreTest {

	private final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	private final ControllerCore core = new ControllerCore((ControllerCore.Events) Proxy.newProxyInstance(
			ControllerCore.Events.class.getClassLoader(), new Class<?>[] { ControllerCore.Events.class },
			(proxy, method, args) -> events.add(new Object[] { method.getName(), args == null ? null : args[0] })));

	@Before
	public void open() {
		core.open(sent::add);
	}

	@After
	public void close() {
		core.close();
		core.reset();
	}

	private byte[] nextFrame() throws InterruptedException {
		byte[] frame = sent.poll(5, TimeUnit.SECONDS);
		assertNotNull("nothing sent", frame);
		// frame[1] is the command code; an ACK with status 0 for that code frees the link.
		ControllerCore.onPacket(Protocol.ACK, frame[1], new byte[] { 0 });
		return frame;
	}

	private Object[] nextEvent() throws InterruptedException {
		Object[] event = events.poll(5, TimeUnit.SECONDS);
		assertNotNull("no event", event);
		return event;
	}

	/**
	 * Each pair is written as key length, key bytes, a zero byte, value length, then value bytes.
	 * For example ("firmwareVersion", "070B63") starts with 15 and ends with 6 followed by
	 * "070B63".
	 */
	private static byte[] keyValues(String... pairs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < pairs.length; i += 2) {
			out.write(pairs[i].length());
			out.writeBytes(pairs[i].getBytes());
			out.write(0);
			out.write(pairs[i + 1].length());
			out.writeBytes(pairs[i + 1].getBytes());
		}
		return out.toByteArray();
	}

	private static byte[] body(byte[] frame) {
		// The first four bytes are dropped (start byte, command code, two-byte length) along with
		// the last byte, so {0x43, 0x08, 0, 1, 1, 0x4B} gives {1}.
		return Arrays.copyOfRange(frame, 4, frame.length - 1);
	}

	@Test
	public void aCommandWaitsForTheReplyOfTheOneBeforeUntilItTimesOut() throws Exception {
		core.getDeviceInfo();
		assertArrayEquals(new byte[] { 0x43, 0x08, 0, 1, 1, 0x4B }, sent.poll(5, TimeUnit.SECONDS));
		core.cancelCheckCard();
		// The cancel is held back because device info has not been acknowledged yet.
		assertNull(sent.poll(200, TimeUnit.MILLISECONDS));
		ControllerCore.onPacket(Protocol.ACK, (byte) 0x08, new byte[] { 0 });
		assertArrayEquals(new Object[] { "onAcknowledged", 0x08 }, nextEvent());
		byte[] cancel = sent.poll(5, TimeUnit.SECONDS);
		assertEquals(0x26, cancel[1]);
		// The cancel goes out after the ACK, but nothing acknowledges it, so it ends in TIMEOUT;
		// after that the core sends checkCard.
		assertArrayEquals(new Object[] { "onError", "TIMEOUT" }, nextEvent());
		core.checkCard();
		assertEquals(0x7A, nextFrame()[1]);
	}

	@Test
	public void startEmvFrameFollowsTheFirmwareOfTheReaderOnTheLink() throws Exception {
		// Firmware 070962 gives a START body of {1, 0}.
		ControllerCore.firmwareVersion = HexUtil.hexToBytes("070962");
		core.startEmv(DeviceController.EmvOption.START);
		assertArrayEquals(new byte[] { 1, 0 }, body(nextFrame()));
		core.open(sent::add);
		core.startEmv(DeviceController.EmvOption.START_WITH_FORCE_ONLINE);
		// After open() again, the core first asks for device info (0x08). Once the reply reports
		// 070B63, startEmv goes as 0x86 with a four-byte body.
		assertEquals(0x08, nextFrame()[1]);
		ControllerCore.onPacket(Protocol.EVENT, (byte) Protocol.DEVICE_INFO, keyValues("firmwareVersion", "070B63"));
		byte[] frame = nextFrame();
		assertEquals((byte) 0x86, frame[1]);
		assertArrayEquals(new byte[] { 1, 1, 0, 0 }, body(frame));
		// Acknowledgements are heard in the order the frames were sent.
		for (int code : new int[] { 0x86, 0x08, 0x86 }) {
			assertArrayEquals(new Object[] { "onAcknowledged", code }, nextEvent());
		}
	}

	@Test
	public void theAmountGoesOnceAsBcdOfItsDigits() throws Exception {
		// The comma decimal is accepted: "12,50" becomes the digits 1250 in six BCD bytes, "643"
		// becomes 0643, and GOODS becomes 00, all under command 0x04.
		core.setAmount("12,50", "0,00", "643", DeviceController.TransactionType.GOODS);
		byte[] frame = nextFrame();
		assertEquals(0x04, frame[1]);
		assertArrayEquals(HexUtil.hexToBytes("000000001250" + "000000000000" + "0643" + "00"), body(frame));
		core.getDeviceInfo();
		assertEquals(0x08, nextFrame()[1]);
		// Once sent, the amount returns to "0" and the type to null, so the following device-info
		// frame carries no amount.
		assertEquals("0", ControllerCore.amount);
		assertNull(ControllerCore.transactionType);
	}

	@Test
	public void anAmountThatCannotBeSentIsReportedAndStaysPending() throws Exception {
		// A sink that throws makes every send fail.
		core.open(frame -> {
			throw new IOException("link lost");
		});
		core.setAmount("12,50", "0,00", "643", DeviceController.TransactionType.GOODS);
		// The failed send is reported as DEVICE_BUSY, but the amount is kept. When the reader
		// later asks with REQUEST_SET_AMOUNT over a working link, the same body is sent.
		assertArrayEquals(new Object[] { "onError", "DEVICE_BUSY" }, nextEvent());
		core.open(sent::add);
		ControllerCore.onPacket(Protocol.EVENT, (byte) Protocol.REQUEST_SET_AMOUNT, new byte[0]);
		assertArrayEquals(HexUtil.hexToBytes("000000001250" + "000000000000" + "0643" + "00"), body(nextFrame()));
	}

	@Test
	public void repliesAreDecodedForTheDriver() throws Exception {
		// ACK status 1 is reported as CMD_NOT_AVAILABLE.
		ControllerCore.onPacket(Protocol.ACK, (byte) 0x08, new byte[] { 1 });
		assertArrayEquals(new Object[] { "onError", "CMD_NOT_AVAILABLE" }, nextEvent());
		byte[] info = keyValues("batteryPercentage", "85", "firmwareVersion", "070B61");
		ControllerCore.onPacket(Protocol.EVENT, (byte) Protocol.DEVICE_INFO, info);
		Object[] event = nextEvent();
		assertEquals("onDeviceInfo", event[0]);
		assertEquals("85", ((Hashtable<?, ?>) event[1]).get("batteryPercentage"));
		// The firmware string "070B61" is stored as its three bytes.
		assertArrayEquals(new byte[] { 7, 0x0B, 0x61 }, ControllerCore.firmwareVersion);
		// Transaction result code 2 is reported as DECLINED.
		ControllerCore.onPacket(Protocol.EVENT, (byte) Protocol.TRANSACTION_RESULT, new byte[] { 2 });
		assertArrayEquals(new Object[] { "onTransactionResult", "DECLINED" }, nextEvent());
	}
}
