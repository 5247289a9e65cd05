package org.brinodex.programmer.communication;

import android.util.Log;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Consumes queued audio blocks on its own thread. It turns runs between sign changes into bits,
 * and bits into one STR_FSK_MESSAGE. The outcome is reported through the state of
 * fskCommunication.
 */
public class FSKDecoder implements Runnable {

	private static String			TAG						= "FSK Decoder";

	private static int				UNDEFINED_VALUE			= 255;
	private static int				MAXIMUM_BUFFER			= 100;

	private static double			PEAK_AMPLITUDE_TRESHOLD	= 150;

	private STR_FSK_MESSAGE	receivedMessage;

	// package processing variables
	private int						checkSumPosition		= UNDEFINED_VALUE;

	private boolean					carrierDetected			= false;
	private int						bitPosition				= 0;
	private char					bits					= 0;
	private int						preAmbleCounter			= 0;
	private int						previousSign			= 0;
	private int						peakDuration			= 0;
	private int						receivedByteIndex		= 0;
	private boolean					packetInProgress		= false;

	// Control variables
	public volatile boolean				recording				= false;
	public boolean					badFrame				= false;
	private int						timeout					= 0;
	private int						silenceCount			= 0;
	private Vector<short[]>			sounds					= new Vector<short[]>();

	public volatile boolean			running					= false;
	public ArrayList<STR_FSK_MESSAGE>	messagesReceived;

	private FSKCommunication		fskCommunication;

	public FSKDecoder(FSKCommunication fskCommunication) {
		this.fskCommunication = fskCommunication;
		messagesReceived = new ArrayList<STR_FSK_MESSAGE>();
	}

	public void run() {

		decodeFSK();

	}

	/**
	 * Stop decoding.
	 */
	synchronized public void stop() {
		running = false;
	}

	/**
	 * Copies samples pos..readSize-1, so pos 0 copies the whole block. If more than 100 blocks are
	 * queued, all of them are dropped.
	 */
	synchronized public void addSound(short[] s, int readSize, int pos) {
		short copy[] = new short[readSize - pos];
		// HACK: copy sound into new sound object. This is a hack. To start detection
		// and recording immediately, the current sound should not be thrown away
		System.arraycopy(s, pos, copy, 0, readSize - pos);
		sounds.add(copy);
		// check if full, free older packets. Should never fill up
		if (sounds.size() > MAXIMUM_BUFFER) {
			Log.e(TAG, "ERROR addSound() buffer overflow size=" + sounds.size());
			sounds.clear();
		}
	}

	synchronized private short[] getSound() {
		short sound[];

		if (sounds.size() > 0) {
			sound = sounds.remove(0);
		} else {
			sound = null;
		}
		return sound;
	}

	/**
	 * Decode the buffered sound until a frame is complete or silence or a
	 * timeout is detected, then report a bad frame if no frame was received.
	 **/
	public void decodeFSK() {

		short sound[];
		initReception();

		while (running) {


			// timeout is reset only when a run is decoded while recording. Twelve empty 20 ms
			// waits since then, about 240 ms, end decoding.
			if (sounds.size() == 0) {

				try {
					Thread.sleep(20);
					if (timeout > 10) {
						Log.d(TAG, "Time out.");
						this.running = false;
						this.badFrame = true;
					}
					timeout++;
				} catch (InterruptedException e) {
					return;
				}
			} else {

				sound = getSound();

				if (sound != null) {
					countPeaks(sound, 0, sound.length);
				}
			}
		}

		// clear spent buffers
		sounds.clear();

		// badFrame starts true and is cleared by any decoded byte. With at least one byte, a bad
		// frame is reported only if no result was set yet.
		if (badFrame) {
			fskCommunication.changeFSKState(FSKCommunication.FSK_STATE.FSK_RECEIVED_FRAME_BAD);
			Log.d(TAG, "Bad frame.");
		} else {
			if (fskCommunication.protocolState == FSKCommunication.FSK_STATE.FSK_RECORDING_START) {
				fskCommunication.changeFSKState(FSKCommunication.FSK_STATE.FSK_RECEIVED_FRAME_BAD);
			}
		}
		Log.d(TAG, "Shutting down.");
	}

	/**
	 * Samples within ±150 count as silence. peakDuration is the number of samples since the last
	 * sign change. Eleven runs in a row of 5 or 6 samples start recording.
	 */
	private int countPeaks(short[] v, int offset, int lengthBuffer) {
		// Analyze Buffer
		int signObs = 0;
		for (int i = offset; i < lengthBuffer && running; i++) {

			if (v[i] > PEAK_AMPLITUDE_TRESHOLD) {
				signObs = 1;
			} else if (v[i] < -PEAK_AMPLITUDE_TRESHOLD) {
				signObs = -1;
			} else {
				signObs = 0;
				// silenceCount is reset only by a decoded run. More than 3000 silent samples,
				// about 68 ms at 44100 Hz, end decoding.
				silenceCount++;
			}

			if (signObs != previousSign && previousSign != 0) {
				// Sign changed. Analyze last count
				if ((peakDuration == 6 || peakDuration == 5) && !recording) { // preamble found
					preAmbleCounter++;
				} else if (peakDuration > 9 && recording) {
					// preamble end or delayed. Packet is full, so stop recording.
					recording = false;
					running = false;
					break;
				} else if (recording) {
					analyzeCounts(peakDuration);
					timeout = 0;
					silenceCount = 0;
					preAmbleCounter = 0;
				} else {
					preAmbleCounter = 0;
				}

				if (preAmbleCounter > 10 && !recording) {
					// start packet
					recording = true;
				}
				peakDuration = 0;
			}

			peakDuration++;
			previousSign = signObs;

			if (silenceCount > 3000) {
				running = false;
				Log.d(TAG, "Silence Detected. Exiting.");
				break;
			}

		}

		return peakDuration;
	}

	/**
	 * A run of 4 arms carrierDetected. The next run of 6 writes a 1 and a run of 2 writes a 0.
	 * Other lengths are ignored and keep the arming.
	 */
	private void analyzeCounts(int N) {

		if (N <= 6) {
			if (N == 6 && carrierDetected) {
				writeBit(true);
				carrierDetected = false;
			} else if (N == 2 && carrierDetected) {
				writeBit(false);
				carrierDetected = false;
			} else if (N == 4 && carrierDetected == false) {
				carrierDetected = true;
			}
		}

	}

	/**
	 * Least significant bit first. For example, 1,0,0,0,0,0,0,0 assembles 0x01, which is then
	 * processed.
	 */
	private void writeBit(boolean bit) {
		if (bitPosition <= 7) {
			if (bit) {
				bits = (char) (bits | (0x01 << bitPosition));
			}
			bitPosition++;
		}
		if (bitPosition == 8) {
			processByte(bits);
			bits = 0x00;
			bitPosition = 0;
		}
	}

	private void initReception() {
		receivedMessage = new STR_FSK_MESSAGE();
		// init process packet variables
		packetInProgress = false;

		recording = false;
		badFrame = true;
		running = true;

		// detection variables reset
		this.recording = false;
		this.timeout = 0;
		this.silenceCount = 0;
		this.preAmbleCounter = 0;
		this.previousSign = 0;
		this.peakDuration = 0;
		this.receivedByteIndex = 0;

	}

	/*****************************************************************************************
	 * called for every byte decoded after a peak signal has been detected and
	 * the preamble has been received
	 * **********************************************************************/
	private void processByte(char data) {
		// Byte layout: index 0 is the start byte, 1 the size, 2..size+1 the data, then the
		// checksum low and high bytes. For size 3, the data sits at 2..4 and the checksum at 5 and
		// 6. The checksum is stored here, not compared.
		badFrame = false;

		if (packetInProgress != true) {

			if (data == STR_FSK_MESSAGE.START_BYTE_ID_REQ || STR_FSK_MESSAGE.ACK_START_BYTES.contains((int) data)) {
				packetInProgress = true;
				receivedMessage.startByte = data;
				receivedByteIndex++;
			} else {
				Log.d(TAG, "Unrecognized start byte");
				fskCommunication.changeFSKState(FSKCommunication.FSK_STATE.FSK_RECEIVED_FRAME_BAD);
				running = false;
			}

		} else {
			// start byte already received, processing packet
			if (receivedByteIndex == 1) {
				// processing the number of bytes
				receivedMessage.packetSize = data;
				checkSumPosition = data + 2;

				// check if data size is consistent
				if (receivedMessage.packetSize > STR_FSK_MESSAGE.MAX_FSK_DATA_LENGTH) {
					badFrame = true;
					packetInProgress = false;
					receivedByteIndex = 0;
					return;
				}

			} else if (receivedByteIndex == checkSumPosition) {
				// checksum low byte
				receivedMessage.checksum = (char) (data & 0x00ff);
			} else if (receivedByteIndex == checkSumPosition + 1) {
				// checksum high byte
				receivedMessage.checksum = (char) (receivedMessage.checksum | ((data & 0x00ff) << 8));
				this.messagesReceived.add(receivedMessage);

				fskCommunication.changeFSKState(FSKCommunication.FSK_STATE.FSK_RECEIVED_FRAME_OK);

				running = false;

			} else {
				receivedMessage.data[(receivedByteIndex - 2)] = (byte) (data);
			}

			receivedByteIndex++;

		}

	}

}
