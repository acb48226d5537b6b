/*
 * Runs the host side of a reader's serial protocol. It writes commands to a KDCConnection and
 * blocks the calling thread on cmdCond until the receive path reports the reply. Incoming bytes
 * enter through handleReceivedKDCData (packet and ACK framing) or handleReceivedPOSData (CRC16
 * framing). Both paths share rxBuffer, agentState, commandResponse and resultBuffer: a completed
 * reply sets commandResponse, stores resultBuffer and calls sendSignal. Data packets that arrive
 * outside a command are parsed by identifyKDCDataType, createKDCData and makeRecord, then passed
 * to the listener. setConnection, setAgentListener and initialize must run before traffic, because
 * these paths dereference the connection, the listener reference, deviceInfo and syncOptions.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import pelvatia.kdc.sdk.KDCConstants.AppDataType;
import pelvatia.kdc.sdk.KDCConstants.DataType;
import pelvatia.kdc.sdk.KDCConstants.DebugCategory;
import pelvatia.kdc.sdk.KDCConstants.NFCTag;
import pelvatia.kdc.sdk.KDCConstants.Symbology;
import pelvatia.kdc.sdk.KDCConstants.UHFDataType;

class KDCConnectionDeviceAgent implements KDCConnectionAgent {

	private static final String TAG = "KDCConnectionAgent";
	
	/**
	 * 4097 × 1024 = 4,195,328 bytes of capacity for one packet or reply being assembled in
	 * rxBuffer.
	 */
	private static final int RECEIVING_BUFFER_SIZE = 4097 * 1024;
	
	/**
	 * Byte widths of the data packet fields: indicator byte, 3-byte length, then a 1- or 2-byte
	 * length prefix, the type byte, the payload, optional app data, a 4-byte timestamp and a
	 * trailing checksum byte.
	 */
	private static final int PACKET_HEADER_SIZE			= 1;
	private static final int PACKET_TIMESTAMP_SIZE		= 4;
	private static final int PACKET_APP_DATA_SIZE		= 2;
	private static final int PACKET_CHECKSUM_SIZE		= 1;
	private static final int PACKET_LENGTH_SIZE			= 3;
	private static final int PACKET_BARCODE_TYPE_SIZE	= 1;
	
	/**
	 * First byte of an unsolicited packet; initPacketInfo maps each of these three values to a
	 * packet kind.
	 */
	private static final byte PACKET_DATA_INDICATOR 	= 3;
	private static final byte NFC_PACKET_DATA_INDICATOR	= (byte) 0xAA;
	private static final byte UHF_PACKET_LIST_INDICATOR	= 7;
	
	/**
	 * A reply to a KDC command ends with one of these bytes; in IDLE_STATE a failed byte is
	 * reported as onNoBarcodeDataReceived.
	 */
	private static final byte ACK_SUCCESSFUL_BYTE = 64;
	private static final byte ACK_FAILED_BYTE = 33;
	
	/**
	 * Count of zero bytes written ahead of the first "W" in wakeupKDC.
	 */
	private static final int NULL_CHARACTERS_LENGTH = 5;
	/**
	 * Index of the type byte: 1 + 3 + 1 after a 1-byte length prefix, or 1 + 3 + 2 after a 2-byte
	 * prefix.
	 */
	private static final int TYPE_BYTE_INDEX_1D     = 5;
    private static final int TYPE_BYTE_INDEX_2D	    = 6;

	/**
	 * Packet parsed once rxBuffer holds length + 1 bytes; it is delivered one byte later, when the
	 * checksum byte arrives.
	 */
	private KDCData kdcData;
	private KDCConnection connection;
	private KDCDeviceInfo deviceInfo;
	private KDCSyncOptions syncOptions;

	/**
	 * Bytes of the packet, reply or POS frame currently being assembled; cleared at every frame
	 * boundary and before most commands.
	 */
	private final KDCBuffer rxBuffer = new KDCBuffer(RECEIVING_BUFFER_SIZE);

	/**
	 * Total POS frame length taken from bytes 2–3 of the frame; zero while no frame length is
	 * known.
	 */
	private int lengthOfMessage;
	private PacketInfo packetInfo;
	
	/**
	 * Reply bytes handed from the receiving thread to the thread waiting in writeCommandToDevice;
	 * reads and writes happen under resultBufferLock.
	 */
	private byte[] resultBuffer;
	private final Object resultBufferLock = new Object();
	/**
	 * Minimum rxBuffer size before an ACK byte may end a reply; it is set only by execCommand and
	 * reset to 0 when execCommand returns.
	 */
	private int responseLength;
	private States agentState = States.IDLE_STATE;
	/**
	 * Outcome written by the receive path; entering COMMAND_STATE resets it to NONE, so each
	 * command sees only its own reply.
	 */
	private CommandResponse commandResponse = CommandResponse.NONE;

	/**
	 * The command thread awaits cmdCond while holding cmdLock; sendSignal takes the same lock, so
	 * a reply cannot be signalled between the write and the await.
	 */
	private final ReentrantLock cmdLock = new ReentrantLock();
	private final Condition cmdCond = cmdLock.newCondition();
	/**
	 * Weak references, so the agent does not keep the context or listener reachable.
	 */
	private WeakReference<Context> wrContext;
	private WeakReference<KDCConnectionAgentListener> wrListener;

	KDCConnectionDeviceAgent(Context context) {
		this.packetInfo = new PacketInfo();
		this.wrContext = new WeakReference<>(context);
	}

	// Command.
	@Override
	public KDCCommandResult execCommand(KDCCommand command) {
        // Default 3 s wait, or 10 s for POS devices; any non-zero wait set on the command
        // overrides both.
        long waitTime = 3000;	// 3 sec

        if (deviceInfo != null && deviceInfo.IsPOS()) {
            waitTime = 10000;
        }

        if (command.getWaitTime() != 0) waitTime = command.getWaitTime();
        int sendDelay = command.getDelayTime();

		// Holds true when the command needs no wakeup or wakeupKDC got an ACK; when false the
		// command is not sent and the status ends up false.
		boolean isWakeupNeeded = !command.isWakeupNeeded() || wakeupKDC();

		// Drops any earlier reply so it cannot be returned for this command.
		synchronized (resultBufferLock) {
			resultBuffer = null;
		}
		// Switching state also resets commandResponse to NONE, because wakeupKDC always leaves the
		// agent in IDLE_STATE.
		changeAgentState(States.COMMAND_STATE);
		if (isWakeupNeeded) {
			responseLength = command.getResponseLength();
			try {
				writeCommandToDevice(command.getCommandBytes(), waitTime, sendDelay);
			} catch (IOException | RemoteException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		} else {
			Log.w(TAG, "========== Wakeup kdc failed ============");
		}
		KDCCommandResult result = new KDCCommandResult(command);
        // The status is true only if the receive path saw a successful ACK before the wait ended;
        // a timeout leaves FAIL and a skipped send leaves NONE.
        result.setStatus(commandResponse == CommandResponse.SUCCESS ? true : false);
		synchronized (resultBufferLock) {
			result.setRawResult(resultBuffer);
			resultBuffer = null;
		}

		responseLength = 0;
		// The receive path already returns to IDLE_STATE on a complete reply, so this branch runs
		// only after a timeout or a skipped send and discards the partial bytes.
		if (agentState == States.COMMAND_STATE) {
			rxBuffer.clear();
			changeAgentState(States.IDLE_STATE);
		}
		return result;
	}

	@Override
	public void execCommandNoWait(KDCCommand command) {
		// Sends without waiting, so the reply bytes reach the receive path in whatever state the
		// agent is in at that time.
		byte[] commandBytes = command.getCommandBytes();
		
		if (command.isWakeupNeeded()) {
			wakeupKDC();
			// Discards leftover bytes from the wakeup exchange before sending.
			rxBuffer.clear();
		}

		if (LogUtils.isDebugCategoryEnabled(DebugCategory.KDC_READER_WRITE)) {
			for (int i = 0; i < commandBytes.length; i++) {
				Log.d(TAG, String.format(Locale.US, "execCommandNoWait : [%d][%d:%x]", i, commandBytes[i], commandBytes[i]));
			}
		}
		try {
	    	if (checkConnected()) {
	    		connection.writeCommand(commandBytes, command.getDelayTime());
	    	}
		} catch (IOException | RemoteException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public KDCCommandResult execCommandWoTerminator(KDCCommand command) {
		// Differs from execCommand in several ways. It always wakes the device and ignores the
		// result. It sends the bytes from getCommandWoTerminator. It keeps the 3 s default even on
		// POS devices. It leaves responseLength unchanged, which is 0 outside execCommand, so an
		// ACK of any reply length completes the command.
		wakeupKDC();
		synchronized (resultBufferLock) {
			resultBuffer = null;
		}
		rxBuffer.clear();
		changeAgentState(States.COMMAND_STATE);
		try {
			long waitTime = 3000;	// 3 sec
			if (command.getWaitTime() != 0) waitTime = command.getWaitTime();
			writeCommandToDevice(command.getCommandWoTerminator(), waitTime, command.getDelayTime());
		} catch (IOException | RemoteException e) {
			// A failed write clears any partial data so the buffer does not carry into later
			// parsing.
			rxBuffer.clear();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			rxBuffer.clear();
		}
		KDCCommandResult result = new KDCCommandResult(command);
        result.setStatus((commandResponse == CommandResponse.SUCCESS) ? true : false);
		synchronized (resultBufferLock) {
			result.setRawResult(resultBuffer);
			resultBuffer = null;
		}
		
		if (agentState == States.COMMAND_STATE) {
			rxBuffer.clear();
			changeAgentState(States.IDLE_STATE);
		}
		return result;
	}

	// POS command.
	@Override
	public KPOSCommandResult execCommand(KPOSCommand command) {
		// POS variant: the wakeupKPOS result is ignored, the wait is fixed at 10 s, and the reply
		// is completed by an 'S' frame in handleReceivedPOSData rather than by an ACK byte.
		KPOSCommandResult result = new KPOSCommandResult(command);
		
		wakeupKPOS();
		changeAgentState(States.COMMAND_STATE);
		try {
			long waitTime = 10000;	// 10 sec writeCommand time.
			writeCommandToDevice(command.getCommandBytes(), waitTime, command.getDelayTime());
		} catch (IOException | RemoteException e) {
			e.printStackTrace();
			synchronized (resultBufferLock) {
				resultBuffer = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			synchronized (resultBufferLock) {
				resultBuffer = null;
			}
		}
		
		synchronized (resultBufferLock) {
			result.setRawResult(resultBuffer);
			resultBuffer = null;
		}
		
		result.setStatus((commandResponse == CommandResponse.SUCCESS) ? true : false);
		
		if (agentState == States.COMMAND_STATE) {
			rxBuffer.clear();
			changeAgentState(States.IDLE_STATE);
		}
		return result;
	}

	@Override
	public KPOSCommandResult execDownloadCommand(KPOSCommand command) {
		// Sends without any wakeup; writeCommandToDevice enters COMMAND_STATE itself, under
		// cmdLock.
		KPOSCommandResult result = new KPOSCommandResult(command);
		
		try {
			long waitTime = 10000;	// 10 sec writeCommand time.
			writeCommandToDevice(command.getCommandBytes(), waitTime, command.getDelayTime());
		} catch (IOException | RemoteException e) {
			e.printStackTrace();
			synchronized (resultBufferLock) {
				resultBuffer = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			synchronized (resultBufferLock) {
				resultBuffer = null;
			}
		}
		
		synchronized (resultBufferLock) {
			result.setRawResult(resultBuffer);
			resultBuffer = null;
		}
		
		result.setStatus((commandResponse == CommandResponse.SUCCESS) ? true : false);
		
		if (agentState == States.COMMAND_STATE) {
			rxBuffer.clear();
			changeAgentState(States.IDLE_STATE);
		}
		return result;
	}

	/**
	 * Changes state only on a real transition. A move into COMMAND_STATE resets the response to
	 * NONE; calling it again while already in COMMAND_STATE keeps the response as it is.
	 */
	private void changeAgentState(States newState) {
		if (newState != agentState) {
			agentState = newState;
			if (newState == States.COMMAND_STATE) {
				changeCommandResponse(CommandResponse.NONE);
			}
		}
	}

	private void changeCommandResponse(CommandResponse resp) {
		commandResponse = resp;
	}

	/**
	 * Returns without writing when commandBytes is null or the connection is down, so
	 * commandResponse keeps its previous value. On a write it waits on cmdCond for the receive
	 * path to signal. waitTime −1 waits with no limit.
	 */
	private void writeCommandToDevice(byte[] commandBytes, long waitTime, long sendDelay)
	        throws IOException, InterruptedException, RemoteException {
		boolean wait = false;

		if (commandBytes == null) {
		    return;
        }

		if (checkConnected()) {
			// Non-POS devices start each reply from an empty buffer; for POS devices, frame bytes
			// already collected are kept.
			if (!(this.deviceInfo != null && this.deviceInfo.IsPOS())) {
                rxBuffer.clear();
            }

			if (LogUtils.isDebugCategoryEnabled(DebugCategory.KDC_READER_WRITE)) {
				for (int i = 0; i < commandBytes.length; i++) {
					Log.d(TAG, String.format(Locale.US, "WriteCommandToDevice : [%d][%d:%x]", i, commandBytes[i], commandBytes[i]));
				}
			}

			cmdLock.lock();
			try {
				changeAgentState(States.COMMAND_STATE);
				lengthOfMessage = 0;	// Initialize, do not put into initialize();
				// If writeCommand returns false, wait stays false and the finally block records
				// FAIL.
				if (this.connection.writeCommand(commandBytes, sendDelay)) {
					if (waitTime == -1) {
						cmdCond.await();
						wait = true;
					} else {
						long time = System.currentTimeMillis();
						wait = cmdCond.await(waitTime, TimeUnit.MILLISECONDS);
						LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + wait + " " + (System.currentTimeMillis() - time) + "ms");
					}
				}
			} finally {
				// A timeout or an unsent command becomes FAIL here, under cmdLock, overwriting the
				// NONE left from entering COMMAND_STATE.
				if (!wait) {
					changeCommandResponse(CommandResponse.FAIL);
				}
				cmdLock.unlock();
			}

			if (commandResponse != CommandResponse.SUCCESS) {
				Log.w(TAG, "========== Command failed ============");
			}
		}
	}

	/**
	 * Returns false without a connection and true when the connection reports that no wakeup is
	 * needed. Otherwise it writes 5 zero bytes, then writes "W" every 500 ms until the receive
	 * path records a successful ACK. retry starts at 3000 / 500 = 6, so there are at most 6 tries,
	 * about 3 s. While the agent is here, responseLength is 0, so any ACK ends an attempt.
	 */
	private boolean wakeupKDC() {
		boolean result = false;

		if (this.connection == null) {
		    return false;
        } else if (!this.connection.isWakeupNeeded()) {
			return true;
		}

		int waitTime = 500;
		int retryWaitTime = 3000;
		int numWriteCommand = 0;
		int retry = retryWaitTime / waitTime;
		boolean wait = false;
		
		rxBuffer.clear();
		changeAgentState(States.COMMAND_STATE);
		cmdLock.lock();
		try {
			if (checkConnected()) {
				byte[] data = new byte[NULL_CHARACTERS_LENGTH];
				Arrays.fill(data, (byte) 0);
				this.connection.writeCommand(data, 10);
			}
			while (true) {
				if (checkConnected()) {
					LogUtils.LOGD(DebugCategory.KDC_READER, TAG, "WakeupKDC");
					if (this.connection.writeCommand("W".getBytes(), 10)) {
						numWriteCommand++;
					}
					long time = System.currentTimeMillis();
					wait = cmdCond.await(waitTime, TimeUnit.MILLISECONDS);
					LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + wait + " " + (System.currentTimeMillis() - time) + "ms");
				}
				if (this.commandResponse == CommandResponse.SUCCESS) {
					result = true;
					break;
				} else if (this.commandResponse == CommandResponse.FAIL) {
					// A failed ACK moved the agent to IDLE_STATE; going back to COMMAND_STATE
					// resets the response so the next ACK can be seen.
					changeAgentState(States.COMMAND_STATE);
				}

				retry--;	// counting time back and forth.
				if (!(checkConnected() && retry > 0)) break;
			}

			// Looking for an ACK in the rest of received data.
			if (result) {
				// Each extra "W" may still produce an ACK. For example, if the third "W" was
				// answered, up to 2 more 500 ms waits absorb late ACKs, and the loop stops at the
				// first wait in which no ACK arrives.
				while (numWriteCommand > 1 && checkConnected()) {
					numWriteCommand--;
					changeAgentState(States.COMMAND_STATE);
					long time = System.currentTimeMillis();
					wait = cmdCond.await(waitTime, TimeUnit.MILLISECONDS);
					LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + wait + " " + (System.currentTimeMillis() - time) + "ms");
					if (this.commandResponse == CommandResponse.NONE) {
						break;
					}
				}
			}
		} catch (IOException | RemoteException | NullPointerException e) {
			e.printStackTrace();
			result = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			result = false;
			Thread.currentThread().interrupt();
		} finally {
			cmdLock.unlock();
		}
		// The agent always leaves in IDLE_STATE, whether the wakeup succeeded or not.
		changeAgentState(States.IDLE_STATE);	
		return result;
	}

	/**
	 * Writes "W" twice, 10 ms apart, without waiting for a reply; returns true unless an exception
	 * occurs, even when nothing was sent because the connection is down.
	 */
	private boolean wakeupKPOS() {
		boolean result = false;

		try {
			for (int i=0;i<2;i++){
				if(checkConnected()){
					this.connection.writeCommand("W".getBytes(), 10);
	    			Thread.sleep(10);
	    		}
			}
			result = true;
		} catch (IOException | RemoteException e) {
			e.printStackTrace();
			result = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			result = false;
			Thread.currentThread().interrupt();
		}
		return result;
	}
	
	
	@Override
	public void handleReceivedKDCData(byte[] buf, int length) {
		for (int i = 0; i < length; i++) {
			byte data = buf[i];
			
			rxBuffer.put(data);

			if (LogUtils.isDebugCategoryEnabled(DebugCategory.KDC_READER_READ)) {
				Log.d(TAG, String.format("Received: [" + agentState + "][%d][%d:0x%x]", rxBuffer.size(), data, data));
			}

			switch(agentState) {
				case IDLE_STATE:
					// In IDLE_STATE only a packet indicator starts collection; every other byte is
					// discarded, and only ACK_FAILED_BYTE also notifies the listener.
					switch (data) {
						case PACKET_DATA_INDICATOR:
						case NFC_PACKET_DATA_INDICATOR:
						case UHF_PACKET_LIST_INDICATOR:
							changeAgentState(States.WEDGE_STATE);
							packetInfo.initPacketInfo(data);
							break;

						case ACK_SUCCESSFUL_BYTE:
						case ACK_FAILED_BYTE:

						default:
							rxBuffer.clear();
							if (data == ACK_FAILED_BYTE) {
								KDCConnectionAgentListener listener = wrListener.get();
								if (listener != null) {
									listener.onNoBarcodeDataReceived();
								}
								Log.w(TAG, "===== Invalid input =====");
							}
							break;
					}
					break;

				case COMMAND_STATE:
					switch (data) {
						// Other bytes in COMMAND_STATE are only collected; an ACK value is
						// examined because it may end the reply.
						case ACK_SUCCESSFUL_BYTE:
						case ACK_FAILED_BYTE:
							// check for data received in the command state
							boolean dataReceived = false;
							// check packet of data |0xAA|0x00.00.00|0x00| is not ignored even if it is a command.
							// check packet of data |0xAA|0x00.00.XX|0x00...|0x00| is not ignored even if it is a command.
							// check packet of data |0x03 or 0x07|00.00.XX|0x00...|0x00| is not ignored even if it is a command.
							if (rxBuffer.size() > PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE) {	// 0xAA.00.00.00.XX.<00...>.00
								// The buffer may hold a whole data packet whose last byte equals
								// an ACK value. For example, [0x03, 0, 0, 10, …] needs at least 1
								// + 10 + 1 = 12 bytes; such a packet goes to the listener instead
								// of ending the command.
								switch (rxBuffer.get(0)) {
                                    case PACKET_DATA_INDICATOR:
                                    case NFC_PACKET_DATA_INDICATOR:
                                    case UHF_PACKET_LIST_INDICATOR:
                                        int totalLength = 0;
                                        for (int j = 0; j < PACKET_LENGTH_SIZE; j++) {
                                            byte tmpData = rxBuffer.get(1 + j);
                                            totalLength += (tmpData & 0xff) << (8 * (PACKET_LENGTH_SIZE - 1 - j));
                                        }

                                        if (rxBuffer.size() >= PACKET_HEADER_SIZE + totalLength + PACKET_CHECKSUM_SIZE) {
                                            Log.w(TAG, "data in command state " + rxBuffer.size() + " " + totalLength);
                                            dataReceived = true;
                                            KDCConnectionAgentListener listener = wrListener.get();
                                            if (listener != null) {
                                                packetInfo.initPacketInfo(rxBuffer.get(0));
                                                // initPacketInfo resets the length, which the UHF
                                                // list parser needs.
                                                packetInfo.setLength(totalLength);
                                                kdcData = createKDCData();
                                                listener.onDeviceDataReceived(kdcData);
                                            }
                                            rxBuffer.clear();
                                        }
                                }
							}
							// check last byte is received
							if (!dataReceived && length == i + 1 && responseLength <= rxBuffer.size()) {
								changeAgentState(States.IDLE_STATE);
								changeCommandResponse(((data == ACK_SUCCESSFUL_BYTE) ? CommandResponse.SUCCESS : CommandResponse.FAIL));
								synchronized (resultBufferLock) {
									// The stored reply leaves out the trailing ACK byte; it is
									// null when the ACK was the only byte received.
									resultBuffer = rxBuffer.size() > 1 ? rxBuffer.get(0, rxBuffer.size() - 1) : null;
								}
								rxBuffer.clear();
								sendSignal();
							}
							break;

						default:
							break;
					}
					break;

				case WEDGE_STATE:	
					if (packetInfo.isPacket()) {
						// Once the indicator and the 3 length bytes are in, the length is built
						// big-endian; for example, 00 01 2C gives 300. The & 0xff turns negative
						// byte values back into 0–255.
						if (rxBuffer.size() == PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE) {
							int packetLength = 0;
							long tmp;
							for (int j = 0; j < PACKET_LENGTH_SIZE; j++) {
								tmp = rxBuffer.get(1 + j);
								if (tmp < 0) {
									tmp = tmp & 0xff;
								}
								packetLength += (tmp << (8 * (PACKET_LENGTH_SIZE - 1 - j)));
							}
							packetInfo.setLength(packetLength);
						}
						// At length + 1 bytes the packet is parsed. At length + 2 bytes the
						// checksum byte is in, so the parsed data is delivered and the agent
						// returns to IDLE_STATE.
						if (packetInfo.getLength() > 0 && rxBuffer.size() == packetInfo.getLength() + PACKET_HEADER_SIZE) {
							kdcData = createKDCData();
						} else if (packetInfo.getLength() > 0 && rxBuffer.size() >= packetInfo.getLength() + PACKET_HEADER_SIZE + PACKET_CHECKSUM_SIZE) {
							if (LogUtils.isDebugCategoryEnabled(DebugCategory.KDC_READER_READ)
									&& rxBuffer.size() > packetInfo.getLength() + PACKET_HEADER_SIZE + PACKET_CHECKSUM_SIZE) {
								Log.w(TAG, "===== drop extra data: " + (rxBuffer.size() - (packetInfo.getLength() + PACKET_HEADER_SIZE + PACKET_CHECKSUM_SIZE)));
                            }
							rxBuffer.clear();
							KDCConnectionAgentListener listener = wrListener.get();
							if (listener != null) {
							    listener.onDeviceDataReceived(kdcData);
                            }
							changeAgentState(States.IDLE_STATE);
						}
					}
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void handleReceivedPOSData(byte[] buf, int length) {
		if (LogUtils.isDebugCategoryEnabled(DebugCategory.KDC_READER_READ)) {
			for (int i = 0; i < length; i++) {
				Log.d(TAG, "Received: " + String.format("[%d][%d:%x]", i, buf[i], buf[i]));
			}
			Log.d(TAG, String.format("[State: " + agentState + "][Length: %d]", length));
		}
		int index = 0;
		int num;
		while (length > index) {
			switch (rxBuffer.size()) {
				case 0:
					if (buf[index] == 2) {
						rxBuffer.put(buf[index]);
					} else {
						LogUtils.LOGD(DebugCategory.KDC_READER, TAG, String.format(Locale.US, "Invalid Data Received(0) [%d:0x%x]", buf[index], buf[index]));
						rxBuffer.clear();
					}
					index++;
					break;
				case 1:
					if (buf[index] == (byte) 'S' || buf[index] == (byte) 'E') {
						rxBuffer.put(buf[index]);
					} else {
						Log.w(TAG, String.format(Locale.US, "Invalid Data Received(1) [%d:0x%x]", buf[index], buf[index]));
						rxBuffer.clear();
					}
					index++;
					break;
				case 2:
					rxBuffer.put(buf[index]);
					index++;
					break;
				case 3:
					byte[] len = new byte[2];
					
					rxBuffer.put(buf[index]);
					index++;
					
					len[0] = rxBuffer.get(2);
					len[1] = rxBuffer.get(3);
					lengthOfMessage = KDCConverter.ToInt(len);
					break;
				default:
					// Copies only what this chunk has and the frame still lacks. For example, with
					// length 20, index 4, lengthOfMessage 30 and 4 bytes buffered, num = min(16,
					// 26) = 16, and the last 10 bytes come in the next chunk.
					num = Math.min(length - index, lengthOfMessage - rxBuffer.size());
					LogUtils.LOGD(DebugCategory.KDC_READER, TAG, "Index: " + index + " lenOfMessage: " + lengthOfMessage + " rxBuffer.size(): " + rxBuffer.size() +" num: " + num);
					if (num > 0) {
						rxBuffer.put(buf, index, rxBuffer.size(), num);
						index += num;
					} else {
						index++;
					}
					if (rxBuffer.size() == lengthOfMessage) {
						if (!rxBuffer.isCRC16Valid()) {
							rxBuffer.clear();
							lengthOfMessage = 0;
							// The break leaves only the switch; the loop goes on scanning the
							// remaining bytes for a new frame.
							break;
						}
						if (agentState == States.COMMAND_STATE) {
							// Only an 'S' frame completes a waiting POS command; other frames
							// received during a command go to the listener, and the wait
							// continues.
							if (rxBuffer.get(1) == (byte) 'S') {
								changeAgentState(States.IDLE_STATE);
								changeCommandResponse(CommandResponse.SUCCESS);
								byte[] buffer;
								synchronized (resultBufferLock) {
									buffer = rxBuffer.get(0, lengthOfMessage);
									resultBuffer = buffer;
								}
								rxBuffer.clear();
								lengthOfMessage = 0;
								sendSignal();
							} else {
								byte[] buffer = rxBuffer.get(0, rxBuffer.size());
								rxBuffer.clear();
								lengthOfMessage = 0;
								KDCConnectionAgentListener listener = wrListener.get();
								if (listener != null) {
                                    KPOSData posData = new KPOSData(buffer, buffer.length);
                                    listener.onDeviceDataReceived(posData);
                                }
							}
						} else if (agentState == States.IDLE_STATE){
							// In IDLE_STATE no command is waiting, so an 'S' frame has no receiver
							// and is dropped.
							if (rxBuffer.get(1) == (byte) 'S') {
								Log.w(TAG, "Response message is not acceptable in the idle state.");
								rxBuffer.clear();
								lengthOfMessage = 0;
								break;
							} 
							byte[] buffer = rxBuffer.get(0, rxBuffer.size());
							rxBuffer.clear();
							lengthOfMessage = 0;
							KDCConnectionAgentListener listener = wrListener.get();
							if (listener != null) {
								KPOSData posData = new KPOSData(buffer, buffer.length);
								listener.onDeviceDataReceived(posData);
							}
						} else {
							rxBuffer.clear();
							lengthOfMessage = 0;
							Log.w(TAG, "This received data cannot be processed in [" + agentState + "].");
						}
					} else if (rxBuffer.size() > lengthOfMessage) {
						Log.e(TAG, "The size of rxBuffer can not be larger than length of message. reset.");
						rxBuffer.clear();
						lengthOfMessage = 0;
					}
					break;
			}
		}		
	}

	/**
	 * For a UHF list, everything after the 3 length bytes is the list, length − 3 bytes long.
	 * Otherwise, with a 2-byte prefix of value 20, the payload starts at 1 + 3 + 2 + 1 = 7 and is
	 * 20 − (2 + 1 + 4) = 13 bytes, and the timestamp sits at bytes 20–23. A 1-byte prefix of value
	 * 15 gives len 16, so 10 payload bytes start at index 6; app data removes 2 more. Any
	 * exception, including one from makeRecord, marks the result UNKNOWN but still returns it.
	 */
	private KDCData createKDCData() {
		KDCData kdcData = identifyKDCDataType();
		try {
			int lengthSize = -1;
			int len = -1;

			if (kdcData.GetDataType() == DataType.UHF_LIST) {
                len = packetInfo.getLength() - PACKET_LENGTH_SIZE;
			} else {
				byte[] tmp;
				if (deviceInfo.IsModel2D() || packetInfo.isNFCPacket() || deviceInfo.IsSamePacketFormat()) {
					tmp = rxBuffer.get(PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE, 2);
					len = KDCConverter.ToInt(tmp);
				} else {
					tmp = rxBuffer.get(PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE, 1);
					len = KDCConverter.ToInt(tmp) + 1;
				}
				lengthSize = tmp.length;
			}

			int dataStart;
			if (kdcData.GetDataType() == DataType.UHF_LIST) {
				dataStart = PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE;
				kdcData._dataLength = len;
				kdcData._rawData = rxBuffer.get(dataStart, kdcData._dataLength);

				kdcData.parseUHFList();
			} else {
                dataStart = PACKET_HEADER_SIZE + PACKET_LENGTH_SIZE + lengthSize + PACKET_BARCODE_TYPE_SIZE;
				kdcData._dataLength = len - (lengthSize + PACKET_BARCODE_TYPE_SIZE + PACKET_TIMESTAMP_SIZE);
				if (kdcData.GetAppDataType() != AppDataType.UNKNOWN) {
					kdcData._dataLength = kdcData._dataLength - PACKET_APP_DATA_SIZE;
				}

                kdcData._rawData = rxBuffer.get(dataStart, kdcData._dataLength);
				if (kdcData._rawData != null) {
                    kdcData._data = new String(kdcData._rawData);
                }

				int timeStart = dataStart + kdcData._dataLength;
				byte[] dBytes = rxBuffer.get(timeStart, PACKET_TIMESTAMP_SIZE);
				kdcData._timestamp = KDCConverter.FourBytesToDateTime(dBytes);
				
				KDCConnectionAgentListener listener = wrListener.get();
				if (listener != null) {
					kdcData.parseMSRData(listener.isDecryptRequired(), listener.requestDecryptKey());
				}
				if (packetInfo.isNFCPacket()) {
					kdcData.parseNFCData(this.deviceInfo);
				}
				kdcData.parseGPSData();
				kdcData.parseKeyEvent();
			}
			makeRecord(kdcData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			kdcData._dataType = DataType.UNKNOWN;
		}
		return kdcData;
	}

	/**
	 * Builds the record string in a fixed order: serial, type, payload, GPS, timestamp, app
	 * quantity, each optional part joined by the field delimiter, then the record delimiter. For
	 * example, with serial and timestamp attached, a barcode gives serial, delimiter, data,
	 * delimiter, timestamp, record delimiter.
	 */
	private void makeRecord(KDCData kdcData) {
		StringBuilder sb = new StringBuilder();
		String fieldDelimiter = KDCReader.GetDataDelimiter(syncOptions.dataDelimiter);

        if (syncOptions.attachSerialNumber) {
            sb.append(deviceInfo.GetSerialNumber());
			sb.append(fieldDelimiter);
        }

		if (syncOptions.attachType) {
            // Barcodes carry their symbology; NFC and UHF lists carry the tag kind, which is RFID
            // for UHF lists.
            switch (kdcData._dataType) {
			case BARCODE:
				sb.append(kdcData._barcodeSymbology);
				sb.append(fieldDelimiter);
	            break;
            case UHF_LIST:
            case NFC:
            	sb.append(kdcData._nfcTag);
				sb.append(fieldDelimiter);
            	break;
            default:
            	break;
            }
        }

        switch (kdcData._dataType) {
            case MSR:
                sb.append(kdcData.GetMSRData());
                break;

            case NFC:
                // The delimiter between the reversed UID and the NFC data is added only when both
                // are present.
                if (kdcData.GetNFCUIDReversed() != null) {
                    sb.append(kdcData.GetNFCUIDReversed());
                    if (kdcData.GetNFCData() != null) {
                        sb.append(fieldDelimiter);
                    }
                }
                if (kdcData.GetNFCData() != null) {
                    sb.append(kdcData._nfcData);
                }
                break;

            case UHF_LIST:
				ArrayList<String> uhfList = kdcData.GetUHFList();

				// Each EPC is preceded by its RSSI as two uppercase hex digits (0x5A becomes
				// "5A"), with delimiters between entries but not after the last; the RSSI list is
				// read at the same indexes as the EPC list.
				if (kdcData.GetUHFListDataType() == UHFDataType.RSSI_EPC || kdcData.GetUHFListDataType() == UHFDataType.RSSI_PC_EPC) {
					ArrayList<Integer> uhfRssiList = kdcData.GetUHFRssiList();
					for (int i = 0; i < uhfList.size(); i++) {
						sb.append(String.format(Locale.ENGLISH, "%02X", uhfRssiList.get(i)));
						sb.append(uhfList.get(i));
						if (uhfList.size() > i + 1) {
							sb.append(fieldDelimiter);
						}
					}
				} else {
					for (int i = 0; i < uhfList.size(); i++) {
						sb.append(uhfList.get(i));
						if (uhfList.size() > i + 1) {
							sb.append(fieldDelimiter);
						}
					}
				}
            	break;

            default:
                sb.append(kdcData.GetData());
                break;
        }
        
        if (syncOptions.attachLocation && kdcData._gpsData != null) {
        	sb.append(fieldDelimiter);
        	sb.append(kdcData._gpsData);
        }
        
        if (syncOptions.attachTimestamp && kdcData._timestamp != null) {
            sb.append(fieldDelimiter);
            sb.append(kdcData._timestamp);
        }

        if (kdcData.GetAppDataType() != AppDataType.UNKNOWN && syncOptions.attachAppQuantity) {
            sb.append(fieldDelimiter);
            sb.append(kdcData.GetAppQuantity());
        }
        
		sb.append(KDCReader.GetRecordDelimiter(syncOptions.recordDelimiter));
		kdcData._record = sb.toString();
		
    }

	/**
	 * Returns a KDCData with no type set when deviceInfo is null. Otherwise it classifies the type
	 * byte in order: barcode, NFC, plain MSR, encrypted MSR, GPS, key event, then UNKNOWN. The
	 * type byte sits after a 2-byte prefix for 2D, NFC or same-format packets.
	 */
	private KDCData identifyKDCDataType() {
		KDCData kdcData = new KDCData();
	
		if (deviceInfo != null) {
			if (packetInfo.isUHFListPacket()) {
				kdcData._dataType = DataType.UHF_LIST;
				kdcData._nfcTag = NFCTag.RFID;
			} else {
				byte type;
				if (deviceInfo.IsModel2D() || packetInfo.isNFCPacket() || deviceInfo.IsSamePacketFormat()) {
					type = rxBuffer.get(TYPE_BYTE_INDEX_2D);
				} else {
					type = rxBuffer.get(TYPE_BYTE_INDEX_1D);
				}
	
				if (kdcData.IsBarcodeData(deviceInfo.IsModel2D(), type)) {
					kdcData._dataType = DataType.BARCODE;
					if (deviceInfo.IsModel2D()) {
						// Type values past the end of the symbology table map to
						// Symbology.UNDEFINED.
						kdcData._barcodeSymbology = ((type < KDCData._cameraSymbologyMap.length) ? KDCData._cameraSymbologyMap[type] : Symbology.UNDEFINED);
					} else {
						kdcData._barcodeSymbology = ((type < KDCData._laserSymbologyMap.length) ? KDCData._laserSymbologyMap[type] : Symbology.UNDEFINED);
					}
				} else if (kdcData.IsNFCData(type)){
					kdcData._dataType = DataType.NFC;
					kdcData._nfcTag = KDCData._nfcTagType[type - (byte)0x70];
				} else if (kdcData.IsMSRNonEncrypted(type)) {
					kdcData._dataType = DataType.MSR;
				} else if (kdcData.IsMSREncrypted(type)) {
					kdcData._dataType = DataType.MSR;
					kdcData._isEncrypted = true;
				} else if (kdcData.IsGPSData(deviceInfo.IsModel2D(), type)) {
					kdcData._dataType = DataType.GPS;
				} else if (kdcData.isKeyEvent(type)) {
					kdcData._dataType = DataType.KEY_EVENT;
				} else {
					kdcData._dataType = DataType.UNKNOWN;
					if (deviceInfo.IsDisp()) {
						// The 2 app-data bytes end just before index packetSize; for example,
						// packetSize 30 reads bytes 28 and 29.
						int packetSize = KDCConverter.ToInt(rxBuffer.get(PACKET_HEADER_SIZE, PACKET_LENGTH_SIZE));
						byte[] appData = rxBuffer.get(packetSize + PACKET_HEADER_SIZE - PACKET_CHECKSUM_SIZE - PACKET_APP_DATA_SIZE, PACKET_APP_DATA_SIZE);
						kdcData.parseApplicationData(deviceInfo.IsModel2D(), type, appData, PACKET_APP_DATA_SIZE);
					}
				}
			}
		}

		return kdcData;
	}

	// ================ setter ===============
	@Override
	public void setContext(Context ctx) {
		this.wrContext = new WeakReference<>(ctx);
	}

	@Override
	public void sendSignal() {
		LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, TAG, "cmdLock cnt:" + cmdLock.getHoldCount());
		cmdLock.lock();
		try {
			cmdCond.signalAll();
		} finally {
			cmdLock.unlock();
		}
	}
	
	@Override
	public void setAgentListener(KDCConnectionAgentListener listener) {
		// Must be called before data arrives, because both receive paths call wrListener.get()
		// directly.
		this.wrListener = new WeakReference<>(listener);
	}
	
	@Override
	public void setConnection(KDCConnection conn) {
		this.connection = conn;
	}

	@Override
	public void initialize(KDCDeviceInfo deviceInfo, KDCSyncOptions syncOptions) {
		this.deviceInfo = deviceInfo;
		this.syncOptions = syncOptions;
	}

	@Override
	public void dispose() {
		this.connection = null;
	}
	
	@Override
	public boolean isBusy() {
		return (agentState != States.IDLE_STATE);
	}
	
	@Override
	public void clearBuffer() {
		this.rxBuffer.clear();
	}
	
	// ======================================
	// test methods
	WakeResult doWakeupTest(int nullCount, int wait, int retry) {
		boolean result = false;
		int numWriteCommand = 0;
		WakeResult wr = new WakeResult();
		
		rxBuffer.clear();
		changeAgentState(States.COMMAND_STATE);
		cmdLock.lock();
		wr.start();
		boolean sig = false;
		try {
			if (checkConnected() && nullCount > 0) {
				byte[] data = new byte[nullCount];
				Arrays.fill(data, (byte) 0);
				this.connection.writeCommand(data, 10);
			}
			while (true) {
				if (checkConnected()) {
					LogUtils.LOGD(DebugCategory.KDC_READER, TAG, "WakeupKDC");
					if (this.connection.writeCommand("W".getBytes(), 10)) {
						numWriteCommand++;
						wr.addTryTimestamp();
					}
					long time = System.currentTimeMillis();
					sig = cmdCond.await(wait, TimeUnit.MILLISECONDS);
					LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + sig + " " + (System.currentTimeMillis() - time) + "ms");
				}
				if (this.commandResponse == CommandResponse.SUCCESS) {
					result = true;
					wr.addAckTimestamp();
					break;
				} else if (this.commandResponse == CommandResponse.FAIL) {
					changeAgentState(States.COMMAND_STATE);
				}

				retry--;	// counting time back and forth.
				if (!(checkConnected() && retry > 0)) break;
			}

			// Looking for an ACK in the rest of received data.
			if (result) {
				while (numWriteCommand > 1 && checkConnected()) {
					numWriteCommand--;
					changeAgentState(States.COMMAND_STATE);
					long time = System.currentTimeMillis();
					sig = cmdCond.await(wait, TimeUnit.MILLISECONDS);
					LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + sig + " " + (System.currentTimeMillis() - time) + "ms");
					if (this.commandResponse == CommandResponse.NONE) {
						break;
					} else if (this.commandResponse == CommandResponse.SUCCESS) {
						wr.addAckTimestamp();
					}
				}
			}
		} catch (IOException | RemoteException | NullPointerException e) {
			e.printStackTrace();
			result = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			result = false;
			Thread.currentThread().interrupt();
		} finally {
			cmdLock.unlock();
		}
		changeAgentState(States.IDLE_STATE);	
		return wr;
	}

	private boolean checkConnected() {
		return (this.connection != null && this.connection.isConnected());
	}

	/**
	 * IDLE waits for a packet start, WEDGE collects an unsolicited packet, and COMMAND waits for a
	 * command reply.
	 */
	private enum States {
		IDLE_STATE,
		WEDGE_STATE,
		COMMAND_STATE,
	}

	private enum CommandResponse {
		NONE,                // default status.
		SUCCESS,
		FAIL,
	}

    /**
     * Describes the packet being collected in WEDGE_STATE; length stays 0 until the 3-byte length
     * header has been read.
     */
    private class PacketInfo {
        private boolean isPacket = false;
        private boolean isNFCPacket = false;
        private boolean isUHFListPacket = false;
        private int length = 0;

        boolean isPacket() {
            return this.isPacket;
        }

        boolean isNFCPacket() {
            return this.isNFCPacket;
        }

        boolean isUHFListPacket() {
            return this.isUHFListPacket;
        }

        int getLength() {
            return length;
        }

        void setLength(int length) {
            this.length = length;
        }

        /**
         * An unrecognised indicator leaves the kind flags unchanged but still zeroes the length.
         */
        void initPacketInfo(byte packetIndicator) {
            switch(packetIndicator) {
                case PACKET_DATA_INDICATOR:
                    this.isPacket = true;
                    this.isNFCPacket = false;
                    this.isUHFListPacket = false;
                    break;

                case NFC_PACKET_DATA_INDICATOR:
                    this.isPacket = true;
                    this.isNFCPacket = true;
                    this.isUHFListPacket = false;
                    break;

                case UHF_PACKET_LIST_INDICATOR:
                    this.isPacket = true;
                    this.isNFCPacket = false;
                    this.isUHFListPacket = true;
                    break;

                default:
                    break;
            }
            // A zero length makes WEDGE_STATE wait for the length header again before it builds or
            // delivers the packet.
            this.length = 0;
        }
    }
}
