package org.brinodex.programmer.communication;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.brinodex.programmer.TestApp;
import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmertk.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.brinodex.programmer.TestApp.app;
import static org.brinodex.programmer.TestApp.idle;
import static org.brinodex.programmer.communication.UsbTransmitter.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The FTDI USB cable and the FSK protocol, from the app's start, with a DXe played on the far end
 * of the cable.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {
	private UsbTransmitter tx;

	@After
	public void unplug() throws Exception {
		app().stopFSKprotocol();
		if (tx != null)
			tx.stop();
		D2xxManager.detach();
	}

	private static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		idle();
	}

	@Test
	public void mainActivityOpensTheCableAndItsDetachStopsTheLink() throws Exception {
		FT_Device device = D2xxManager.attach();
		ActivityController<MainActivity> main = TestApp.start();

		assertTrue(device.isOpen());
		assertEquals(115200, device.getBaudRate());
		assertEquals(D2xxManager.FT_DATA_BITS_8, device.getDataBits());
		assertEquals(D2xxManager.FT_STOP_BITS_1, device.getStopBits());
		assertEquals(D2xxManager.FT_PARITY_NONE, device.getParity());
		assertEquals(D2xxManager.FT_FLOW_NONE, device.getFlowControl());
		assertEquals("USB Device Opened. Latency: 16 ms.", ShadowToast.getTextOfLatestToast());

		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		assertEquals(main.get().getString(R.string.usb_detected_no_audio), ShadowToast.getTextOfLatestToast());

		// USBCommunication still runs on the cable: the discovery frame gets its acknowledgement
		tx = new UsbTransmitter(device, TestApp.regs()).start();
		await("discovery ack", () -> tx.indexOf(STR_FSK_MESSAGE.START_BYTE_CABLE_ACK, 0) >= 0, 10000);

		broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		assertEquals("USB Device Closed.", ShadowToast.getTextOfLatestToast());
		assertFalse(app().spmFSKprotocol.isRunning());
		assertFalse(device.isOpen());

		// leaving the app after a USB session
		main.pause().stop().destroy();
	}
}
