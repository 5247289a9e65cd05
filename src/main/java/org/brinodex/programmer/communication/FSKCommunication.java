/*
 * Runs a state machine over protocolState that sends packets as FSK audio and then listens for the
 * reply. In the waiting state it asks the protocol object for the next packet. FSKGenerator plays
 * that packet, and audioRecordingRun then records the microphone, waits for a loud sample and
 * streams the audio to an FSKDecoder thread. The generator's playback callback and the decoder
 * report progress by changing protocolState, and run reacts to each state. A good reply goes to
 * processMessage, while a bad or missing one makes finishFrameReception resend the same message.
 * In ackless mode the generator streams packets and pulls each one through prepareAcklessPacket.
 */
package org.brinodex.programmer.communication;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

public class FSKCommunication extends DataCommunication {

	public FSKGenerator generator;
	private FSKDecoder decoder;
	private static final String	TAG					= "FSK Comm";
	private static final int	AUDIO_BUFFER_SIZE	= 128;						// length
																					// of
																					// audio
																					// recording
																					// buffer
	private static final int	AUDIO_BUFFER_LARGE	= AUDIO_BUFFER_SIZE * 128;						// length
																																	// of
																																	// audio
																																	// recording
																																	// buffer
	private static final int	AUDIO_SAMPLE_FREQ	= 44100;

	public enum FSK_STATE {
		FSK_WAITING, FSK_REQUEST_TRANSMIT, FSK_TRANSMITING_START, FSK_TRANSMITING_PLAY, FSK_TRANSMITING_END_OF_BUFFER, FSK_TRANSMITING_STOP, FSK_RECORDING_START, FSK_RECORDING_STOP, FSK_RECEIVED_BYTE, FSK_RECEIVED_FRAME_OK, FSK_RECEIVED_FRAME_BAD, FSK_TIMEOUT_ERROR,

		// ack less protocol states
		FSK_ACKLESS_REQUEST, FSK_ACKLESS_START, FSK_ACKLESS_PLAY, FSK_ACKLESS_STOP, FSK_ACKLESS_TRANSMITING_STOP
	}

	/**
	 * Absolute sample level that signalDetector treats as the start of a reply; quieter samples
	 * only update maxSample.
	 */
	private static double	PEAK_INITIAL_AMPLITUDE_TRESHOLD	= 14000;

	/**
	 * Selects the branch taken in run; besides this loop, the generator's playback marker callback
	 * and the decoder thread also write it through changeFSKState.
	 */
	public FSK_STATE		protocolState;
	public AudioRecord		aR;

	public boolean			acklessMode;

	private int				maxSample	= 0;
	long					timeDelta;

	public FSKCommunication(SpektrumFSKProtocol spektrumFSKProtocol) {
		this.fskProtocol = spektrumFSKProtocol;
	}

	private void initCommunication() {
		this.running = true;
		this.acklessMode = false;
		this.protocolState = FSK_STATE.FSK_WAITING;
	
		// 128 * 128 * 10 = 163840, passed to AudioRecord as its buffer size and raised to the
		// reported minimum when that is larger.
		int audioBufferSize = AUDIO_BUFFER_LARGE * 10;
		// minimum buffer size. need to be careful. might cause problems if
		// too
		// small
		int minSize = AudioTrack
				.getMinBufferSize(AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
		if (audioBufferSize < minSize)
			audioBufferSize = minSize;

		// get the mic. need to check default is mic not headphones.
		aR = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, AUDIO_SAMPLE_FREQ,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				audioBufferSize);
		generator = new FSKGenerator(this);
	}

	private void fskSleep(int sleepTime) {
		try {
			Thread.sleep(sleepTime);
		} catch (java.lang.InterruptedException e) {
		}
	}

	public void run() {

		initCommunication();

		while (this.running) {

			if (fskProtocol.isPaused()) {
				fskSleep(100);
				continue;
			}

			switch (protocolState) {
			case FSK_WAITING:
				timeDelta = System.currentTimeMillis();
				// A false result means there is no packet this pass: the receiver is updated, and
				// the loop sleeps only when no packets remain, so pending work is retried at once.
				if (!fskProtocol.prepareNextPacket()) {
					fskProtocol.updateReceiver();
					if (fskProtocol.packetsRemaining() == 0) {
						fskSleep(10); // nothing left to send, wait a little
					}
					continue;
				}
				changeFSKState(FSK_STATE.FSK_REQUEST_TRANSMIT);
				continue;

			case FSK_TRANSMITING_STOP:
				synchronized (generator) {
					finishFrameReception(false);
				}
				continue;

			case FSK_ACKLESS_STOP:
				finishFrameReception(true);
				continue;

			case FSK_ACKLESS_START:
				// in ackless mode, protocol continues to send data until stop
				// is flagged at protocolState=ACKLESS_STOP
				// request for new package is made by the generator through
				// prepareAcklessPacket()
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				generator.sendMessages(true);
				continue;

			case FSK_REQUEST_TRANSMIT:
				// tight loop here
				timeDelta = System.currentTimeMillis();
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				// Blocks until the frame has played out; audioRecordingRun then listens for the
				// reply, and the decoder or finishFrameReception sets the next state.
				generator.sendMessages();
				timeDelta = System.currentTimeMillis();
				audioRecordingRun();
				continue;

			case FSK_RECEIVED_FRAME_OK:
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

				// The result of processMessage decides between going back to waiting and resending
				// the same message.
				if (decoder.messagesReceived.size() > 0) {
					STR_FSK_MESSAGE message = decoder.messagesReceived.remove(0);
					// delegate processing data to protocol
					boolean frameReceivedOK = fskProtocol.processMessage(message);

					// ack received
					generator.ackReceived = true;
					
					finishFrameReception(frameReceivedOK);

					timeDelta = System.currentTimeMillis();
				}

				continue;

			case FSK_RECEIVED_FRAME_BAD:
				finishFrameReception(false);
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				continue;

			// Covers states that another thread is expected to leave, such as
			// FSK_TRANSMITING_START or FSK_ACKLESS_PLAY, by polling every 10 ms.
			default:
				fskSleep(10);
			}
		}

		// Because running is already false here, this stops playback and decoding and takes the
		// waiting branch instead of resending; the recorder is released afterwards.
		finishFrameReception(false);

		aR.release();
		aR = null;
	}

	public void setMessageToSend(STR_FSK_MESSAGE messageToSend) {
		generator.setMessageToSend(messageToSend);
	}

	/**
	 * True makes run call sendMessages(true), which keeps streaming while acklessMode stays true;
	 * false ends that stream, and FSK_ACKLESS_STOP then closes it as a success.
	 */
	public void setAcklessMode(boolean value) {
		if (value) {
			acklessMode = true;
			changeFSKState(FSK_STATE.FSK_ACKLESS_START);
		} else {
			acklessMode = false;
			changeFSKState(FSK_STATE.FSK_ACKLESS_STOP);
		}
	}

	public void stop() {
		this.running = false;
	}

	public void audioRecordingRun() {

		// A new decoder for each frame, so its counters and message list start empty.
		decoder = new FSKDecoder(this);

		short audioBuffer[] = new short[AUDIO_BUFFER_LARGE]; // Intermediate buffer

		// init peak detection variables

		int total_read = 0;
		int read;
		int timeout = 0;
		boolean foundPeak = false;

		maxSample = 0;

		if (aR.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
			aR.startRecording();
		}

		// Waits for the playback marker callback to move the state past FSK_TRANSMITING_START, so
		// detection starts only after the frame has been played.
		while (protocolState == FSK_STATE.FSK_TRANSMITING_START) {
			fskSleep(10);
			if (protocolState == FSK_STATE.FSK_RECORDING_START) {
				break;
			}
		}

		timeDelta = System.currentTimeMillis();

		// The timeout check follows each read, so the search gives up once 201 reads of 128
		// samples have been checked without a peak, about 0.58 s at 44100 Hz (201 * 128 / 44100).
		while (foundPeak == false) {
			// aR reads directly into the audioBuffer array
			read = aR.read(audioBuffer, total_read, AUDIO_BUFFER_SIZE);
			
			if (read < 0) { // check for error
				Log.e(TAG, "AudioRecord Error: " + read);
				break;
			}
			if (timeout > 200) {
				Log.e(TAG, "No peak found. Max sample: " + maxSample);
				break;
			}

			if (!running)
				break;

			timeout++;

			if (signalDetector(audioBuffer, read) != -1) {
				foundPeak = true;
			}
		}

		timeDelta = System.currentTimeMillis();

		if (timeout > 200) {
			Log.w(TAG, "Frame timeout");
			finishFrameReception(false);
		} else if (foundPeak) {			

			// signalDetector has already queued the samples from the peak onward. The wait below
			// lasts until the decoder's initReception sets running, so the feed loop cannot see
			// the initial false and skip the reply.
			new Thread(decoder).start();

			while (decoder.running == false) {
				fskSleep(10);
			}

			// Feeds 4096-sample reads until the decoder stops itself on a complete frame, silence,
			// a timeout or an unrecognised start byte.
			while (decoder.running) {
				read = aR.read(audioBuffer, 0, 4096);
				// feed sound data as it is being read to decoder
				if (decoder == null)
					break;
				if (read >= 0)
					decoder.addSound(audioBuffer, read, 0);
			}

			timeDelta = System.currentTimeMillis();

			aR.stop();

		}

	}

	/***********************************************************
	 * signalDetector: find the first sample above the threshold, hand the
	 * samples from that position on to the decoder's buffer and return the
	 * position, or -1 if none was found
	 **/
	private int signalDetector(short[] audioBuffer, int size) {

		int position = -1;
		if (audioBuffer != null) {
			for (int i = 0; i < size; i++) {

				if (Math.abs(audioBuffer[i]) > PEAK_INITIAL_AMPLITUDE_TRESHOLD) {
					decoder.addSound(audioBuffer, size, i);
					position = i;
					break;
				} else if (Math.abs(audioBuffer[i]) > maxSample) {
					maxSample = Math.abs(audioBuffer[i]);
				}
			}
		}

		return position;
	}

	public void changeFSKState(FSK_STATE fskState) {
		protocolState = fskState;
	}

	private void finishFrameReception(boolean updateSuccess) {

		if (generator != null && generator.playing) {
			generator.stop();
		}

		if (decoder != null && decoder.running) {
			decoder.stop();
		}

		// On failure while still running, a fresh generator resends the same message, because the
		// old generator's queue, bit counters and ackReceived flag describe the frame already
		// sent. On success or shutdown, the state returns to waiting with a new generator.
		if (updateSuccess == false && running) {
			Log.e(TAG, "Error in packet");
			STR_FSK_MESSAGE currentMessage = generator.getMessageToSend();
			generator = new FSKGenerator(this);
			generator.setMessageToSend(currentMessage);
			changeFSKState(FSK_STATE.FSK_REQUEST_TRANSMIT);
		} else {
			changeFSKState(FSK_STATE.FSK_WAITING);
			generator = new FSKGenerator(this);
		}

	}

	/**
	 * Called from FSKGenerator.getNextByte while streaming in ackless mode. It returns true only
	 * when the protocol has prepared a packet, and otherwise sleeps briefly.
	 */
	public boolean prepareAcklessPacket() {
		boolean result = false;

		if (fskProtocol.isPaused()) {
			fskSleep(100);
		} else {
			if (fskProtocol.prepareNextPacket()) {
				result = true;
			} else {
				fskProtocol.updateReceiver();
				if (fskProtocol.packetsRemaining() == 0) {
					fskSleep(10); // stick around for a while if there is no
										// more nothing to do
				}
			}
		}
		return (result);
	}
}
