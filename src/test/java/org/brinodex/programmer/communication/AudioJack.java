package org.brinodex.programmer.communication;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import org.brinodex.programmer.TestApp;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

/**
 * The transmitter on the audio jack, played by the test. What the app plays through AudioTrack is
 * heard through ShadowAudioTrack's data listener and demodulated the way FSKGenerator modulates
 * (9 preamble bit times of carrier, then each bit LSB first as 400 us of carrier and 400 us of 17.5
 * kHz for a 1 or 7.5 kHz for a 0). The device's reply is fed to AudioRecord through
 * ShadowAudioRecord's source, in the modulation FSKDecoder decodes (half-cycles of 5 or 6 samples
 * as preamble, then per bit a half-cycle of 4 samples followed by one of 6 for a 1 or 2 for a 0).
 */
public class AudioJack {

	/**
	 * The stock shadow hears only byte and ByteBuffer writes and has no marker: this hands the
	 * app's 16-bit writes to it as bytes (so the head position and the data listeners see them) and
	 * reports the notification marker once the head reaches it, as the native player does.
	 */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		@RealObject
		private AudioTrack track;
		private int marker;

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			byte[] bytes = new byte[size * 2];
			for (int i = 0; i < size; i++) {
				bytes[2 * i] = (byte) data[offset + i];
				bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
			}
			int written = native_write_byte(bytes, 0, bytes.length, AudioFormat.ENCODING_PCM_16BIT, blocking);
			if (marker > 0 && getPlaybackHeadPosition() >= marker) {
				marker = 0;
				ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
						ClassParameter.from(Object.class, new WeakReference<>(track)), ClassParameter.from(int.class, 3),
						ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
			}
			return written < 0 ? written : written / 2;
		}

		@Implementation
		protected int native_set_marker_pos(int position) {
			marker = position;
			return 0;
		}
	}

	static final int SAMPLE_NS = 1000000000 / 44100;
	static final int HALF_BIT_NS = 400000;
	static final int PREAMBLE_BITS = 9;

	/** Frames heard from the app, in order. */
	private final List<STR_FSK_MESSAGE> heard = new ArrayList<>();
	/** The device's register block (its writes land here), identity and serial. */
	public final byte[] regs;
	private final byte[] ident = new byte[64];
	private final byte[] serial = new byte[32];
	/** This many of the next replies go out with a wrong checksum. */
	public volatile int badChecksums;
	/** This many noise frames (the reply's start byte, then a size byte above 60) go ahead of the next reply. */
	public volatile int noise;
	/** This many reads of the microphone fail while a reply is heard. */
	public volatile int readErrors;
	/** The thread that plays the app's frames. */
	public volatile Thread link;

	private short[] pending = new short[0];
	private final ConcurrentLinkedQueue<short[]> replies = new ConcurrentLinkedQueue<>();
	private short[] reply;
	private int replyPos;

	public AudioJack(byte[] regs) {
		this.regs = regs;
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> hear(bytes));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				return record(buffer, offset, size);
			}
		});
	}

	/** Sends the headset broadcast of plugging in (state 1) or out (state 0). */
	public static void plug(int state, int microphone) {
		TestApp.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone));
		TestApp.idle();
	}

	/** Unplugs and waits for the link's thread to end. */
	public void close() {
		plug(0, 0);
		TestApp.await("the link to end", () -> link == null || !link.isAlive(), 10000);
	}

	public synchronized int heardCount() {
		return heard.size();
	}

	public synchronized STR_FSK_MESSAGE heard(int i) {
		return heard.get(i);
	}

	/** The index of the first RAM write heard that sets the address given to the value given, or -1. */
	public synchronized int findWrite(int address, byte value) {
		for (int i = 0; i < heard.size(); i++) {
			STR_FSK_MESSAGE m = heard.get(i);
			for (int j = 0; m.startByte == STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_RAM && j + 2 < m.packetSize; j += 3)
				if (((m.data[j] & 0xff) | (m.data[j + 1] & 0xff) << 8) == address && m.data[j + 2] == value)
					return i;
		}
		return -1;
	}

	/** A frame with the start byte and payload given and its checksum, as both sides build them. */
	public static STR_FSK_MESSAGE frame(int startByte, byte... data) {
		STR_FSK_MESSAGE message = new STR_FSK_MESSAGE();
		message.startByte = (char) startByte;
		message.packetSize = (char) data.length;
		System.arraycopy(data, 0, message.data, 0, data.length);
		message.updateCRC();
		return message;
	}

	/** The reply of the device to a request, or null for none. */
	protected STR_FSK_MESSAGE answer(STR_FSK_MESSAGE request) {
		int address = (request.data[0] & 0xff) | (request.data[1] & 0xff) << 8;
		switch (request.startByte) {
		case STR_FSK_MESSAGE.START_BYTE_ID_REQ:
			long crc = new CheckSum().CRC_CalcBlockCRC(regs, regs.length / 4);
			// register CRC, product ID (DXe), two spare bytes, parameter version 1, protocol version
			return frame(STR_FSK_MESSAGE.START_BYTE_ID_REQ_ACK, new byte[] { (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16),
					(byte) (crc >> 24), (byte) 0xEF, 0, 0, 1, (byte) SpektrumFSKProtocol.FSK_PROTOCOL_VERSION, 0 });
		case STR_FSK_MESSAGE.START_BYTE_CRC_REQ:
			byte[] crcs = new byte[request.packetSize];
			for (int i = 0; i + 3 < request.packetSize; i += 4) {
				int at = (request.data[i] & 0xff) | (request.data[i + 1] & 0xff) << 8;
				int size = (request.data[i + 2] & 0xff) | (request.data[i + 3] & 0xff) << 8;
				long block = new CheckSum().CRC_CalcBlockCRC(Arrays.copyOfRange(regs, at, at + size), size / 4);
				for (int k = 0; k < 4; k++)
					crcs[i + k] = (byte) (block >> (8 * k));
			}
			return frame(STR_FSK_MESSAGE.START_BYTE_CRC_REQ_ACK, crcs);
		case STR_FSK_MESSAGE.START_BYTE_READ_SEQ:
			return read(STR_FSK_MESSAGE.START_BYTE_READ_SEQ_ACK, regs, address, request.packetSize - 2);
		case STR_FSK_MESSAGE.START_BYTE_READ_IDENT_SEQ:
			return read(STR_FSK_MESSAGE.START_BYTE_READ_IDENT_SEQ_ACK, ident, address, request.packetSize - 2);
		case STR_FSK_MESSAGE.START_BYTE_SERIAL_REQ:
			return read(STR_FSK_MESSAGE.START_BYTE_SERIAL_ACK, serial, address, request.packetSize - 2);
		case STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_RAM:
			for (int i = 0; i + 2 < request.packetSize; i += 3)
				regs[(request.data[i] & 0xff) | (request.data[i + 1] & 0xff) << 8] = request.data[i + 2];
			return frame(STR_FSK_MESSAGE.START_BYTE_WRITE_RAM_ACK);
		case STR_FSK_MESSAGE.START_BYTE_WRITE_ACK_SEQ:
			System.arraycopy(request.data, 2, regs, address, request.packetSize - 2);
			return frame(STR_FSK_MESSAGE.START_BYTE_WRITE_SEQ_ACK);
		case STR_FSK_MESSAGE.START_BYTE_FLASH_SAVE:
			return frame(STR_FSK_MESSAGE.START_BYTE_FLASH_SAVE_ACK);
		case STR_FSK_MESSAGE.START_BYTE_KEEP_ALIVE:
			return frame(STR_FSK_MESSAGE.START_BYTE_KEEP_ALIVE_ACK);
		default:
			return null;
		}
	}

	/** The reply to a read: the address, then up to length bytes of from there. */
	static STR_FSK_MESSAGE read(int startByte, byte[] from, int address, int length) {
		byte[] data = new byte[2 + length];
		data[0] = (byte) address;
		data[1] = (byte) (address >> 8);
		System.arraycopy(from, address, data, 2, Math.max(0, Math.min(length, from.length - address)));
		return frame(startByte, data);
	}

	// ---- the app's side of the wire (FSKGenerator) ----

	private static int halfStart(long half) {
		return (int) ((half * HALF_BIT_NS + SAMPLE_NS - 1) / SAMPLE_NS);
	}

	/** Bit n (0 = first data bit) of the frame starting at sample from: its tone half counts sign changes. */
	private static int bit(short[] s, int from, int n) {
		long half = 2L * (PREAMBLE_BITS + n) + 1;
		int a = from + halfStart(half), b = from + halfStart(half + 1);
		int changes = 0;
		for (int k = a + 1; k < b; k++)
			if ((s[k] >= 0) != (s[k - 1] >= 0))
				changes++;
		return changes > (b - a - 1) * 0.55 ? 1 : 0;
	}

	private static int readByte(short[] s, int from, int index) {
		int value = 0;
		for (int i = 0; i < 8; i++)
			value |= bit(s, from, index * 8 + i) << i;
		return value;
	}

	private synchronized void hear(byte[] bytes) {
		link = Thread.currentThread();
		short[] more = new short[bytes.length / 2];
		for (int i = 0; i < more.length; i++)
			more[i] = (short) ((bytes[2 * i] & 0xff) | bytes[2 * i + 1] << 8);
		short[] s = Arrays.copyOf(pending, pending.length + more.length);
		System.arraycopy(more, 0, s, pending.length, more.length);
		pending = s;
		while (true) {
			int from = 0;
			while (from < pending.length && pending[from] == 0)
				from++;
			if (pending.length - from < halfStart(2L * (PREAMBLE_BITS + 16)))
				break;
			int size = readByte(pending, from, 1);
			int end = from + halfStart(2L * (PREAMBLE_BITS + 8 * (size + 4)));
			if (pending.length < end)
				break;
			byte[] frame = new byte[size + 4];
			for (int i = 0; i < frame.length; i++)
				frame[i] = (byte) readByte(pending, from, i);
			pending = Arrays.copyOfRange(pending, end, pending.length);
			STR_FSK_MESSAGE request = new STR_FSK_MESSAGE(frame);
			heard.add(request);
			STR_FSK_MESSAGE answer = request.verifyCRC() ? answer(request) : null;
			if (answer != null) {
				if (badChecksums > 0) {
					badChecksums--;
					answer.checksum++;
				}
				byte[] wire = Arrays.copyOf(answer.getAsBytes(), answer.packetSize + 4);
				for (; noise > 0; noise--) {
					byte[] noisy = new byte[wire.length + 2];
					noisy[0] = (byte) answer.startByte;
					noisy[1] = (byte) 200;
					System.arraycopy(wire, 0, noisy, 2, wire.length);
					wire = noisy;
				}
				replies.add(modulate(wire));
			}
		}
	}

	// ---- the device's side of the wire (what FSKDecoder decodes) ----

	static short[] modulate(byte[] bytes) {
		List<Integer> runs = new ArrayList<>();
		for (int i = 0; i < 16; i++)
			runs.add(5 + i % 2);
		for (byte b : bytes)
			for (int i = 0; i < 8; i++) {
				runs.add(4);
				runs.add((b >> i & 1) == 1 ? 6 : 2);
			}
		short[] samples = new short[runs.stream().mapToInt(Integer::intValue).sum()];
		int at = 0, sign = 1;
		for (int run : runs) {
			for (int i = 0; i < run; i++)
				samples[at++] = (short) (sign * 20000);
			sign = -sign;
		}
		return samples;
	}

	/** The microphone: the device's pending replies, else silence, at the pace of 44.1 kHz. */
	private int record(short[] buffer, int offset, int size) {
		if (readErrors > 0 && reply != null && replyPos > 0) {
			readErrors--;
			return AudioRecord.ERROR_INVALID_OPERATION;
		}
		for (int i = 0; i < size; i++) {
			if (reply == null || replyPos == reply.length) {
				reply = replies.poll();
				replyPos = 0;
			}
			buffer[offset + i] = reply == null ? 0 : reply[replyPos++];
		}
		LockSupport.parkNanos(size * 1000000000L / 44100);
		return size;
	}
}
