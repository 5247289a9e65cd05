/*
 * Turns an STR_FSK_MESSAGE into 16-bit PCM samples and plays them through an AudioTrack.
 * fillBuffer asks getNextByte for each group of bits: a carrier preamble, then the start byte, the
 * size, the data bytes and a 16-bit checksum. fillBuffer then steps a phase index through a
 * one-cycle sine table at the carrier, high or low rate. sendMessages writes these samples to the
 * track and tells the owning FSKCommunication how far playback has got by changing its state.
 * Generator state covers a single frame, and FSKCommunication replaces the generator after each
 * frame.
 */
package org.brinodex.programmer.communication;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

public class FSKGenerator {

	public static final int			BAUD							= 2500;
	public static final int			FREQ_LOW						= 7500;
	public static final int			FREQ_HIGH						= 17500;
	public static final int			FREQ_CARRIER					= 12500;
	public static final int			BIT_PERIOD						= 400000;
	public static final int			SINE_TABLE_LENGTH				= 441;
	public static final int			SAMPLE_RATE						= 44100;
	/**
	 * The phase advances through the one-cycle sine table: 7500 * 441 / 44100 = 75 entries per
	 * sample, so one cycle takes 441 / 75 ≈ 5.9 samples, which is 7500 Hz; the high and carrier
	 * steps come to 175 and 125.
	 */
	public static final int			TABLE_JUMP_LOW					= FREQ_LOW * SINE_TABLE_LENGTH / SAMPLE_RATE;
	static final int				TABLE_JUMP_HIGH					= FREQ_HIGH * SINE_TABLE_LENGTH / SAMPLE_RATE;
	public static final int			TABLE_JUMP_CARRIER				= FREQ_CARRIER * SINE_TABLE_LENGTH / SAMPLE_RATE;
	/**
	 * 1000000000 / 44100 truncates to 22675 ns; one bit lasts 2 * BIT_PERIOD = 800000 ns, about 35
	 * samples.
	 */
	public static final int			SAMPLE_DURATION					= 1000000000 / SAMPLE_RATE;					// sample duration in nanoseconds

	private static final int		AUDIO_SAMPLE_FREQ				= 44100;

	public static final int			SAMPLE_MAX						= 32767;									// 0x7FFF;

	/**
	 * Static, so all generators share one table; each constructor refills it with the same values.
	 */
	public static final short[]		sineTable						= new short[SINE_TABLE_LENGTH];

	private int						bitPeriod;

	// message to send
	private STR_FSK_MESSAGE	messageToSend;
	/**
	 * Built from messageToSend when a packet is queued; only its checksum is read, after the data
	 * bytes.
	 */
	public STR_FSK_MESSAGE	currentMessageToSend;
	/**
	 * Starts true so that the first non-ackless getNextByte may begin a packet; it is cleared when
	 * a packet is queued and set by FSKCommunication when a reply frame arrives.
	 */
	public boolean					ackReceived						= false;

	int								preFrameCounter					= 0;
	/**
	 * Number of bits still to send from bits; zero makes fillBuffer call getNextByte.
	 */
	short							bitCount						= 0;
	char							bits							= 0;
	int								packetLength					= 0;
	boolean							readyForNextPacket				= true;
	boolean							preambleInProgress				= false;

	int								preambleCount					= 0;

	private float					totalBitDuration				= 0;
	private float					halfBitDuration					= 0;
	public int 						sineTableIndex;

	ArrayList<Integer>				byteQueue						= new ArrayList<Integer>(
																			64);
	private boolean					sendCarrier;


	private AudioTrack				audioTrack;
	boolean							playing;

	private boolean					highSpeedFSK;

	private FSKCommunication		fskHandler;

	public FSKGenerator(FSKCommunication fskHandler) {
		packetLength = 0;
		readyForNextPacket = true;
		preambleCount = 0xFF;
		sendCarrier = false;
		this.preFrameCounter = 0;
		this.ackReceived = true;
		this.fskHandler = fskHandler;
		int i;

		for (i = 0; i < SINE_TABLE_LENGTH; i++) {
			sineTable[i] = (short) (Math.sin(i * 2 * 3.14159 / SINE_TABLE_LENGTH) * SAMPLE_MAX);
		}

	}

	public void setMessageToSend(STR_FSK_MESSAGE messageToSend) {
		this.messageToSend = messageToSend;
	}

	public STR_FSK_MESSAGE getMessageToSend() {
		return messageToSend;
	}

	/**
	 * Chooses the next bits and returns false only when idle with no packet to start. In ack mode
	 * a new packet needs ackReceived and a non-zero start byte. A packet opens with one carrier
	 * bit here, then eight more preamble bits while preambleCount runs 0 to 7, then each queued
	 * byte and the checksum. For example, packetSize 3 gives 9 + 5 * 8 + 16 = 65 bits, about 52
	 * ms.
	 */
	private synchronized boolean getNextByte() {
		boolean result = false;

		if (readyForNextPacket) {
			if (fskHandler.acklessMode) {
				if (fskHandler.prepareAcklessPacket()) {
					currentMessageToSend = new STR_FSK_MESSAGE(messageToSend);

					byteQueue.add((int) messageToSend.startByte);
					byteQueue.add((int) messageToSend.packetSize);
					for (int i = 0; i < messageToSend.packetSize; i++) {
						byteQueue.add((int) messageToSend.data[i]);
					}

					bits = 0x01;
					bitCount = 1;
					preambleInProgress = true;

					readyForNextPacket = false;
					preambleCount = 0;
					// start byte detected. enqueue next bytes
					sendCarrier = true;

					this.ackReceived = false;

					result = true;
				}
			} else if (this.ackReceived && messageToSend.startByte != 0x00) {
				// start byte detected. enqueue next bytes
				currentMessageToSend = new STR_FSK_MESSAGE(messageToSend);

				byteQueue.add((int) messageToSend.startByte);
				byteQueue.add((int) messageToSend.packetSize);
				for (int i = 0; i < messageToSend.packetSize; i++) {
					byteQueue.add((int) messageToSend.data[i]);
				}

				bits = 0x01;
				bitCount = 1;
				preambleInProgress = true;

				readyForNextPacket = false;
				preambleCount = 0;

				sendCarrier = true;

				this.ackReceived = false;

				result = true;
				// send next packet
			}

			// stay at idle, sending carrier signal
			bits = 0x01;

		} else {
			if (preambleCount < 8) {

				// send 0x01 8 times to synchronize
				bitCount = 1;
				preambleCount++;
				result = true;
			} else {
				// sending data
				if (byteQueue.size() != 0) {
					// The first data byte ends the preamble, so from here on bits shifts after
					// each bit; preambleCount moves to 9, so this branch is taken again.
					if (preambleInProgress) {
						preambleCount++;
						preambleInProgress = false;
					}

					Integer i = byteQueue.remove(0);
					// byteValue keeps the low 8 bits, which go out least significant first because
					// fillBuffer tests bit 0 and shifts right.
					bits = (char) i.byteValue();

					bitCount = 8;
					result = true;
				} else {

					// send checksum
					bits = currentMessageToSend.checksum;
					// The checksum's 16 bits follow in the same order, after which the idle branch
					// is taken again.
					bitCount = 16;

					readyForNextPacket = true;
					preambleCount = 0xFF;

					result = true;
					// idle here until next packet is ready
				} // end if queue emtpy
			} // end if not writing preamble
		}// end ready for next packet

		return result;
	}// end getNextByte

	private short[] concatenateArrays(short[] first, short[] second) {
		short result[] = new short[first.length + second.length];

		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);

		return result;
	}

	/**
	 * Builds 128-sample chunks until getNextByte has nothing more to send; the last chunk is zero
	 * from that point on, so the result length is a multiple of 128.
	 */
	public short[] fillBuffer() {
		short finalBuffer[] = new short[0];
		short chunk[] = new short[128];
		boolean nextByteReady = false;
		boolean samplesReady = true;

		while (samplesReady) {

			// if bit position is at zero, move to next byte
			if (bitCount == 0) {
				nextByteReady = getNextByte();
			}

			samplesReady = true;

			// fill return buffer
			for (int i = 0; i < chunk.length; i++) {

				// Every BIT_PERIOD ns the tone switches between the carrier and the data tone,
				// giving two halves per bit; subtracting rather than zeroing keeps the remainder,
				// so the 22675 ns steps do not drift.
				if (halfBitDuration >= BIT_PERIOD) {
					halfBitDuration -= BIT_PERIOD;
					sendCarrier = !sendCarrier;
				}

				// check if bit should be changed
				if (totalBitDuration >= (BIT_PERIOD * 2)) {
					if (bitCount > 0) {
						// next bit if available
						bitCount--;

						if (!preambleInProgress) {
							bits >>= 1;
						}
					}

					totalBitDuration -= (BIT_PERIOD * 2);

					// check if new byte is needed
					if (bitCount == 0) {
						nextByteReady = getNextByte();
					}
				}// end if bit treshold

				if (nextByteReady == false) {
					chunk[i] = 0x00;
					samplesReady = false;
				} else {

					// Preamble bits are pure carrier; otherwise bit 0 of bits selects 17500 Hz for
					// a 1 and 7500 Hz for a 0.
					if (preambleInProgress) {
						sineTableIndex += TABLE_JUMP_CARRIER;
					} else if (sendCarrier) {
						sineTableIndex += TABLE_JUMP_CARRIER;
					} else if ((bits & 0x01) == 0x01) {
						sineTableIndex += TABLE_JUMP_HIGH;
					} else {
						sineTableIndex += TABLE_JUMP_LOW;
					}

					// A single subtraction is enough because each step is smaller than the
					// 441-entry table.
					if (sineTableIndex >= SINE_TABLE_LENGTH) {
						sineTableIndex -= SINE_TABLE_LENGTH;
					}

					chunk[i] = sineTable[sineTableIndex];

				}

				// increment duration only if bitCount is not finished
				if (bitCount > 0) {
					totalBitDuration += SAMPLE_DURATION;
					halfBitDuration += SAMPLE_DURATION;
				}
			}

			// use a growing array to fill the buffer. need to change this to detect
			// end of buffer
			finalBuffer = concatenateArrays(finalBuffer, chunk);

			if (samplesReady == false) {
				break;
			}
		}

		return finalBuffer;
	}

	/**
	 * Synchronized with getNextByte and with FSKCommunication's synchronized(generator) block;
	 * once the track is released and nulled, the drain loop in sendMessages exits.
	 */
	public synchronized void stop() {

		if (audioTrack != null) {
			audioTrack.pause();
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.release();

			audioTrack = null;
			this.playing = false;
		}
	}

	public void sendMessages() {
		sendMessages(false);
	}

	/**
	 * Blocks the caller until playback ends. In ack mode it sets FSK_TRANSMITING_START and places
	 * a marker at the frame's last sample, whose callback sets FSK_RECORDING_START. In ackless
	 * mode it keeps writing while fskHandler.acklessMode holds and finishes with FSK_ACKLESS_STOP.
	 */
	public void sendMessages(boolean acklessMode) {

		if (acklessMode || messageToSend != null) {
			this.playing = true;
			int samplesSent = 0;

			/************************ AUDIO PLAYER BLOCK *****************************/

			int minSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_FREQ,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

			final short[] frameSamples = fillBuffer();
			// The track buffer size is raised to the frame's sample count when that is larger than
			// the reported minimum.
			if (minSize < frameSamples.length)
				minSize = frameSamples.length;

			short[] endOfPacketMarker = { 0 };

			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_FREQ,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize,
					AudioTrack.MODE_STREAM);

			if (acklessMode) {
				fskHandler.changeFSKState(FSKCommunication.FSK_STATE.FSK_ACKLESS_PLAY);

			} else {
				fskHandler.changeFSKState(FSKCommunication.FSK_STATE.FSK_TRANSMITING_START);
				
				final int lengthPlayed = frameSamples.length;
				audioTrack.setNotificationMarkerPosition(lengthPlayed);
				
				audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

					public void onMarkerReached(AudioTrack track) {
						if (track != null) {
							fskHandler.changeFSKState(FSKCommunication.FSK_STATE.FSK_RECORDING_START);
						}
					}

					public void onPeriodicNotification(AudioTrack track) {

					}
				});

			}

			audioTrack.play();
			
			audioTrack.write(frameSamples, 0, frameSamples.length);
			int trackSize = frameSamples.length;

			if (acklessMode) {
				
				while (fskHandler.acklessMode) {
					short[] moreSamples = fillBuffer();
					audioTrack.write(moreSamples, 0, moreSamples.length);
					trackSize += moreSamples.length;
				}
			}

			// endOfPacketMarker
			int finalPosition = trackSize;

			// Writes one zero sample per pass while polling the playback head, until the head
			// reaches the count of samples written before or stop() has nulled the track.
			while (samplesSent < finalPosition) {

				if (audioTrack != null) {
					samplesSent = audioTrack.getPlaybackHeadPosition();
					audioTrack.write(endOfPacketMarker, 0, endOfPacketMarker.length);

				} else {
					break;
				}
			}

			if (acklessMode) {
				fskHandler.changeFSKState(FSKCommunication.FSK_STATE.FSK_ACKLESS_STOP);

			}

		} // end if messageToSend != null
	}

}
