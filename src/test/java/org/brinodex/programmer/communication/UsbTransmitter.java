package org.brinodex.programmer.communication;

import com.ftdi.j2xx.FT_Device;

import org.brinodex.programmer.extraclass.LZF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays a DXe transmitter on the far end of the FTDI stand-in. It waits for the app's first
 * (empty) write, sends the cable discovery frame, then answers each frame the app writes: the
 * half-duplex cable echoes the 64 bytes sent, and the transmitter's reply follows. Frames are
 * built and checked with the project's STR_FSK_MESSAGE and CheckSum.
 */
public class UsbTransmitter implements Runnable {
	public final FT_Device device;
	/** The transmitter's register block, its identity, serial and system block. */
	public final byte[] regs;
	public final byte[] ident = new byte[64];
	public final byte[] serial = new byte[32];
	public final byte[] system = new byte[32];
	/** What the 0x89 identification reply reports. */
	public volatile byte productId = (byte) 0xEF;
	public volatile byte parameterVersion = 1;
	public volatile byte protocolVersion = 2;
	/** Request start bytes the transmitter leaves unanswered. */
	public final Set<Integer> silent = new HashSet<>();

	private final List<STR_FSK_MESSAGE> frames = new ArrayList<>();
	private volatile boolean running;
	private Thread thread;

	public UsbTransmitter(FT_Device device, byte[] regs) {
		this.device = device;
		this.regs = regs.clone();
		ident[0] = (byte) 0xEF;
		ident[3] = 1;
		ident[4] = 4;
		ident[5] = 1;
		byte[] text = "DXE0123456789".getBytes();
		System.arraycopy(text, 0, serial, 0, text.length);
	}

	public UsbTransmitter start() {
		running = true;
		thread = new Thread(this, "UsbTransmitter");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void stop() throws InterruptedException {
		running = false;
		if (thread != null)
			thread.join(2000);
	}

	/** The valid frames the app has written so far, in order (resends included). */
	public synchronized List<STR_FSK_MESSAGE> frames() {
		return new ArrayList<>(frames);
	}

	/** The valid frames with the given start byte. */
	public List<STR_FSK_MESSAGE> frames(int startByte) {
		List<STR_FSK_MESSAGE> found = new ArrayList<>();
		for (STR_FSK_MESSAGE frame : frames())
			if (frame.startByte == startByte)
				found.add(frame);
		return found;
	}

	/** The index of the first valid frame at or after {@code from} with the given start byte, or -1. */
	public int indexOf(int startByte, int from) {
		List<STR_FSK_MESSAGE> all = frames();
		for (int i = Math.max(0, from); i < all.size(); i++)
			if (all.get(i).startByte == startByte)
				return i;
		return -1;
	}

	/** The (little-endian) addresses in the first two payload bytes of the frames with the given start byte. */
	public List<Integer> addresses(int startByte) {
		List<Integer> found = new ArrayList<>();
		for (STR_FSK_MESSAGE frame : frames(startByte))
			found.add((frame.data[0] & 0xff) | (frame.data[1] & 0xff) << 8);
		return found;
	}

	public synchronized byte[] regs() {
		return regs.clone();
	}

	public synchronized byte[] system() {
		return system.clone();
	}

	public long crc(int start, int size) {
		return new CheckSum().CRC_CalcBlockCRC(Arrays.copyOfRange(regs(), start, start + size), size / 4);
	}

	@Override
	public void run() {
		byte[] frame = new byte[64];
		boolean opened = false;
		boolean acknowledged = false;
		long discoverySent = 0;
		while (running) {
			if (opened && !acknowledged && System.currentTimeMillis() - discoverySent > 1500) {
				device.farEndWrite(AudioJack.frame(STR_FSK_MESSAGE.START_BYTE_CABLE_DISCOVERY, new byte[6]).getAsBytes());
				discoverySent = System.currentTimeMillis();
			}
			if (device.farEndRead(frame, 64, 50) < 64)
				continue;
			STR_FSK_MESSAGE msg = new STR_FSK_MESSAGE(frame);
			if (msg.startByte == 0 && msg.packetSize == 0) {
				// The empty frame the app writes when the link starts
				opened = true;
				continue;
			}
			if (!msg.verifyCRC())
				continue;
			synchronized (this) {
				frames.add(msg);
			}
			if (msg.startByte == STR_FSK_MESSAGE.START_BYTE_CABLE_ACK) {
				acknowledged = true;
				continue;
			}
			if (silent.contains((int) msg.startByte))
				continue;
			STR_FSK_MESSAGE reply = answer(msg);
			if (reply != null) {
				byte[] wire = Arrays.copyOf(frame, 128);
				System.arraycopy(reply.getAsBytes(), 0, wire, 64, 64);
				device.farEndWrite(wire);
			}
		}
	}

	private synchronized STR_FSK_MESSAGE answer(STR_FSK_MESSAGE msg) {
		byte[] d = msg.data;
		int size = msg.packetSize;
		int address = (d[0] & 0xff) | (d[1] & 0xff) << 8;
		switch (msg.startByte) {
			case STR_FSK_MESSAGE.START_BYTE_ID_REQ: {
				long crc = new CheckSum().CRC_CalcBlockCRC(regs, regs.length / 4);
				byte[] p = new byte[10];
				for (int k = 0; k < 4; k++)
					p[k] = (byte) (crc >> (8 * k));
				p[4] = productId;
				p[7] = parameterVersion;
				p[8] = protocolVersion;
				return AudioJack.frame(STR_FSK_MESSAGE.START_BYTE_ID_REQ_ACK, p);
			}
			case STR_FSK_MESSAGE.START_BYTE_READ_IDENT_SEQ:
				return AudioJack.read(STR_FSK_MESSAGE.START_BYTE_READ_IDENT_SEQ_ACK, ident, address, size - 2);
			case STR_FSK_MESSAGE.START_BYTE_SERIAL_REQ:
				return AudioJack.read(STR_FSK_MESSAGE.START_BYTE_SERIAL_ACK, serial, address, size - 2);
			case STR_FSK_MESSAGE.START_BYTE_READ_SEQ:
				return AudioJack.read(STR_FSK_MESSAGE.START_BYTE_READ_SEQ_ACK, regs, address, size - 2);
			case STR_FSK_MESSAGE.START_BYTE_CRC_REQ: {
				byte[] p = new byte[size];
				for (int j = 0; j + 4 <= size; j += 4) {
					int start = (d[j] & 0xff) | (d[j + 1] & 0xff) << 8;
					int length = (d[j + 2] & 0xff) | (d[j + 3] & 0xff) << 8;
					long crc = new CheckSum().CRC_CalcBlockCRC(Arrays.copyOfRange(regs, start, start + length), length / 4);
					for (int k = 0; k < 4; k++)
						p[j + k] = (byte) (crc >> (8 * k));
				}
				return AudioJack.frame(STR_FSK_MESSAGE.START_BYTE_CRC_REQ_ACK, p);
			}
			case STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_RAM:
				for (int j = 0; j + 3 <= size; j += 3)
					regs[(d[j] & 0xff) | (d[j + 1] & 0xff) << 8] = d[j + 2];
				return AudioJack.frame(STR_FSK_MESSAGE.START_BYTE_WRITE_RAM_ACK);
			case STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_SEQ:
				System.arraycopy(d, 2, regs, address, Math.min(size - 2, regs.length - address));
				return AudioJack.frame(STR_FSK_MESSAGE.START_BYTE_WRITE_SEQ_ACK);
			case STR_FSK_MESSAGE.START_BYTE_FLASH_SAVE:
				return AudioJack.frame(STR_FSK_MESSAGE.START_BYTE_FLASH_SAVE_ACK);
			case STR_FSK_MESSAGE.START_BYTE_KEEP_ALIVE:
				return AudioJack.frame(STR_FSK_MESSAGE.START_BYTE_KEEP_ALIVE_ACK);
			case STR_FSK_MESSAGE.START_BYTE_COMP_READ_SEQ: {
				// options, target, address, length; only the system block (target 4) is served
				int start = (d[2] & 0xff) | (d[3] & 0xff) << 8;
				int length = (d[4] & 0xff) | (d[5] & 0xff) << 8;
				return AudioJack.read(STR_FSK_MESSAGE.START_BYTE_COMP_READ_SEQ_ACK, d[1] == 4 ? system : regs, start, length);
			}
			case STR_FSK_MESSAGE.START_BYTE_COMP_WRITE_SEQ: {
				int start = (d[2] & 0xff) | (d[3] & 0xff) << 8;
				byte[] target = d[1] == 4 ? system : regs;
				byte[] written = Arrays.copyOfRange(d, 4, size);
				if ((d[0] & SpektrumFSKProtocol.ADV_WRITE_COMPRESSION) != 0) {
					byte[] packed = written;
					written = new byte[LZF.getsize(packed, packed.length)];
					LZF.decode(packed, 0, written, 0, written.length);
				}
				System.arraycopy(written, 0, target, start, Math.min(written.length, target.length - start));
				return AudioJack.frame(STR_FSK_MESSAGE.START_BYTE_COMP_WRITE_SEQ_ACK);
			}
			default:
				return null;
		}
	}
}
