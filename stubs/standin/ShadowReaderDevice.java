/*
 * The Bluetooth hook of the simulated reader: a shadow of BluetoothDevice that hands every RFCOMM
 * socket the SDK creates to the SimulatedReader registered for the device's address; where none
 * is, the socket fails to connect, as it does for a device out of reach. Tests run
 * with @Config(shadows = ShadowReaderDevice.class).
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {

	/** Sockets already handed to a reader: the default shadow gives the same socket every time. */
	private static final Set<BluetoothSocket> HANDED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	@RealObject
	private BluetoothDevice device;

	@Override
	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
		if (!HANDED.add(socket)) {
			socket = Shadow.newInstanceOf(BluetoothSocket.class);
			HANDED.add(socket);
		}
		if (!SimulatedReader.plugIn(device.getAddress(), socket)) {
			ShadowBluetoothSocket shadow = Shadow.extract(socket);
			shadow.setConnectException(new IOException("no reader at " + device.getAddress()));
		}
		return socket;
	}
}
