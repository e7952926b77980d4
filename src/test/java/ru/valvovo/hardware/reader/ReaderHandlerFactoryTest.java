/*
 * Checks ReaderHandlerFactory's stored reader type and the handler class it picks. The type is
 * kept as a string in the app's shared preferences, and iMagPay_SWIPE comes back when nothing is
 * stored. The handler class follows the stored type, except that the two-argument getHandler
 * builds EMVSwipeHandler even for the WisePad type. The WisePad handler is built once, and the
 * same object comes back on later calls.
 */
package ru.valvovo.hardware.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.valvovo.hardware.reader.ReaderHandlerFactory.ReaderType;
import ru.valvovo.hardware.reader.bbpos.EMVSwipeHandler;
import ru.valvovo.hardware.reader.bbpos.cswiper.CSwiperReaderHandler;
import ru.valvovo.hardware.reader.wisepad.WisePadReaderHandler;

@RunWith(RobolectricTestRunner.class)
public class ReaderHandlerFactoryTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A listener built with a reflection proxy whose every method returns null; the factory needs
	 * only an instance.
	 */
	private static ReaderListener listener() {
		return (ReaderListener) Proxy.newProxyInstance(ReaderListener.class.getClassLoader(),
				new Class<?>[] { ReaderListener.class }, (proxy, method, args) -> null);
	}

	@Test
	public void nothingStoredGivesTheSwipeOnlyReader() {
		// Relies on Robolectric giving each test a fresh application, so no type stored by another
		// test is present.
		assertEquals(ReaderType.iMagPay_SWIPE, ReaderHandlerFactory.getReaderType(context));
		assertTrue(ReaderHandlerFactory.getHandler(context, listener()) instanceof iMagPayReaderHandler);
	}

	@Test
	public void storedTypeComesBackAndPicksTheHandler() {
		ReaderHandlerFactory.setReaderType(context, ReaderType.BBPOS_CSWIPER);
		// The type is stored as the string BBPos_CSwiper in the preferences file named after the
		// package.
		assertEquals("BBPos_CSwiper", context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
				.getString(ReaderHandlerFactory.READER_TYPE_KEY, null));
		assertEquals(ReaderType.BBPOS_CSWIPER, ReaderHandlerFactory.getReaderType(context));
		assertTrue(ReaderHandlerFactory.getHandler(context, listener()) instanceof CSwiperReaderHandler);

		ReaderHandlerFactory.setReaderType(context, ReaderType.BBPOS_EMVSWIPE);
		assertTrue(ReaderHandlerFactory.getHandler(context, listener(), null) instanceof EMVSwipeHandler);
		// The two-argument form builds no WisePad handler.
		ReaderHandlerFactory.setReaderType(context, ReaderType.WisePad_BT_EMVSWIPE);
		assertTrue(ReaderHandlerFactory.getHandler(context, listener()) instanceof EMVSwipeHandler);
	}

	@Test
	public void wisePadHandlerIsCreatedOnce() {
		ReaderHandlerFactory.setReaderType(context, ReaderType.WisePad_BT_EMVSWIPE);
		IReaderHandler first = ReaderHandlerFactory.getHandler(context, listener(), "00:11:22:33:44:55");
		// A second call with another address returns the very same object.
		IReaderHandler second = ReaderHandlerFactory.getHandler(context, listener(), "66:77:88:99:AA:BB");
		assertTrue(first instanceof WisePadReaderHandler);
		assertSame(first, second);
	}
}
