/*
 * Runs blocking request/reply commands over a KDCConnection. A caller thread writes bytes and
 * waits on cmdCond. Meanwhile handleReceivedKDCData collects incoming bytes in rxBuffer and, when
 * a chunk ends in a reply byte, records SUCCESS or FAIL, hands the buffered bytes to resultBuffer
 * and signals. agentState gates the receiver, which interprets bytes only in COMMAND_STATE; a
 * command may first run wakeupKDC, which writes "W" repeatedly until a success reply arrives. The
 * POS paths are no-ops.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import pelvatia.kdc.sdk.KDCConstants.DebugCategory;

/***
 * KDCConnectionDownloadAgent for data download. Only for internal process
 * 
 */
class KDCConnectionDownloadAgent implements KDCConnectionAgent {
	private static final String TAG = "KDCDownloadAgent";
	private static final int RECEIVING_BUFFER_SIZE = 10 * 1024;

	private enum States {
		IDLE_STATE, COMMAND_STATE,
	}

	private enum CommandResponse {
		NONE, SUCCESS, FAIL,
	}

	private final KDCBuffer rxBuffer = new KDCBuffer(RECEIVING_BUFFER_SIZE);

	/**
	 * resultBuffer is set by the receiving thread and taken then cleared by execCommand, both
	 * under this lock.
	 */
	private final Object resultBufferLock = new Object();
	private byte[] resultBuffer;

	private WeakReference<KDCConnectionAgentListener> wrListener;
	private States agentState = States.IDLE_STATE;
	private CommandResponse commandResponse = CommandResponse.NONE;
	/**
	 * Held while a command is written and awaited; the receiver needs it to record a reply, so a
	 * reply cannot slip in between the write and the await.
	 */
	private final ReentrantLock cmdLock = new ReentrantLock();
	private final Condition cmdCond = cmdLock.newCondition();

	private WeakReference<Context> wrContext;
	private KDCConnection connection;
	private KDCDeviceInfo deviceInfo;
	private KDCSyncOptions syncOptions;
	/**
	 * '@' and 'X' count as success; '!', 'C' and 'O' count as failure.
	 */
	private static final byte COMMAND_ERROR = 'O';
	private static final byte COMMAND_SUCCESS = 'X';
	private static final byte COMMAND_FAIL = 'C';

	private static final byte ACK_SUCCESSFUL_BYTE = '@';
	private static final byte ACK_FAILED_BYTE = '!';

	KDCConnectionDownloadAgent(Context context) {
		this.wrContext = new WeakReference<>(context);
	}

	@Override
	public void setAgentListener(KDCConnectionAgentListener listener) {
		this.wrListener = new WeakReference<>(listener);
	}

	@Override
	public void setContext(Context context) {
		this.wrContext = new WeakReference<>(context);
	}

	@Override
	public void setConnection(KDCConnection connection) {
		this.connection = connection;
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
	public KDCCommandResult execCommand(KDCCommand command) {
		{
			boolean status = true;
			// Wait time in ms: 3000 by default, 10000 for a POS device, and any non-zero command
			// value wins. For example, a POS device with command wait 0 waits 10000, and with 500
			// it waits 500; -1 waits without a timeout.
			long waitTime = 3000;

			// Increase a waiting time when POS
			if (this.deviceInfo != null && this.deviceInfo.IsPOS()) {
				waitTime = 10000;
			}
			if (command.getWaitTime() != 0) {
				waitTime = command.getWaitTime();
			}
			int delayTime = command.getDelayTime();

			// On a failed wakeup nothing is written, and commandResponse (reset to NONE when
			// COMMAND_STATE is entered below) leaves the status false.
			if (command.isWakeupNeeded()) {
				status = this.wakeupKDC();
			}

			// Drops any earlier reply before entering COMMAND_STATE, so only a reply to this
			// command is returned.
			synchronized (this.resultBufferLock) {
				this.resultBuffer = null;
			}
			this.changeAgentState(States.COMMAND_STATE);

			if (status) {
				try {
					this.writeCommandToDevice(command.getCommandBytes(), waitTime, delayTime);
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

			// Status comes only from the recorded reply; a timeout, a failed write or a thrown
			// exception yields false.
			status = (this.commandResponse == CommandResponse.SUCCESS);
			result.setStatus(status);

			synchronized (this.resultBufferLock) {
				result.setRawResult(this.resultBuffer);
				this.resultBuffer = null;
			}

			// After a reply the receiver has already gone IDLE and cleared rxBuffer. After a
			// timeout, any partial bytes are dropped here and the receiver stops interpreting
			// input.
			if (this.agentState == States.COMMAND_STATE) {
				this.rxBuffer.clear();
				this.changeAgentState(States.IDLE_STATE);
			}

			return result;
		}
	}

	/**
	 * Writes without entering COMMAND_STATE or waiting, so any reply bytes are buffered but not
	 * interpreted.
	 */
	@Override
	public void execCommandNoWait(KDCCommand command) {
		byte[] commandBytes = command.getCommandBytes();

		if (command.isWakeupNeeded()) {
			this.wakeupKDC();
			// Removes the wakeup reply bytes before the command is written.
			this.rxBuffer.clear();
		}

		if (LogUtils.isDebugCategoryEnabled(DebugCategory.KDC_READER_WRITE)) {
			for (int i = 0; i < commandBytes.length; i++) {
				Log.d(TAG, String.format(Locale.US, "execCommandNoWait : [%d][%d:%x]", i, commandBytes[i], commandBytes[i]));
			}
		}

		try {
			if (this.checkConnected()) {
				this.connection.writeCommand(commandBytes, command.getDelayTime());
			}
		} catch (IOException | RemoteException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

		return;
	}

	@Override
	public KDCCommandResult execCommandWoTerminator(KDCCommand command) {
		// Writes nothing and returns a result that has not been filled in.
		return new KDCCommandResult(command);
	}

	@Override
	public KPOSCommandResult execCommand(KPOSCommand command) {
		KPOSCommandResult result = new KPOSCommandResult(command);

		// Do not try to handle the POS tasks in here

		return result;
	}

	@Override
	public KPOSCommandResult execDownloadCommand(KPOSCommand command) {
		KPOSCommandResult result = new KPOSCommandResult(command);

		// Do not try to handle the POS tasks in here

		return result;
	}

	/**
	 * Resets commandResponse to NONE only on an actual change into COMMAND_STATE.
	 */
	private void changeAgentState(States newState) {
		if (newState != this.agentState) {
			this.agentState = newState;

			if (newState == States.COMMAND_STATE) {
				this.changeCommandResponse(CommandResponse.NONE);
			}
		}
	}

	private void changeCommandResponse(CommandResponse resp) {
		this.commandResponse = resp;
	}

	private void writeCommandToDevice(byte[] commandBytes, long waitTime, long delayTime) throws IOException, InterruptedException, RemoteException {
		boolean status = false;

		// With null bytes or no connection nothing is written and commandResponse stays as the
		// caller left it.
		if (commandBytes != null && this.checkConnected()) {
			// Do not clear the rxBuffer in the POS command
			if ((this.deviceInfo == null || !this.deviceInfo.IsPOS())) {
				this.rxBuffer.clear();
			}

			if (LogUtils.isDebugCategoryEnabled(DebugCategory.KDC_READER_WRITE)) {
				for (int i = 0; i < commandBytes.length; i++) {
					Log.d(TAG, String.format(Locale.US, "WriteCommandToDevice : [%d][%d:%x]", i, commandBytes[i], commandBytes[i]));
				}
			}

			this.cmdLock.lock();
			try {
				this.changeAgentState(States.COMMAND_STATE);
				boolean isWritten = this.connection.writeCommand(commandBytes, delayTime);
				if (isWritten) {
					// -1 means wait until signalled, and that is then counted as success.
					if (waitTime == -1) {
						this.cmdCond.await();
						status = true;
					} else {
						long sTime = System.currentTimeMillis();
						// await returns false when the time runs out without a signal.
						status = this.cmdCond.await(waitTime, TimeUnit.MILLISECONDS);
						LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + status + " " + (System.currentTimeMillis() - sTime) + "ms");
					}
				}
			} finally {
				// A timeout or a failed write counts as FAIL, unless the receiver recorded a reply
				// just as the wait ran out.
				if (!status && this.commandResponse == CommandResponse.NONE) {
					this.changeCommandResponse(CommandResponse.FAIL);
				}

				this.cmdLock.unlock();
			}

			if (this.commandResponse != CommandResponse.SUCCESS) {
				Log.w(TAG, "========== Command failed ============");
			}
		}
	}

	/**
	 * Returns true at once if the connection needs no wakeup. Otherwise up to timeoutMS / waitStep
	 * = 3000 / 500 = 6 rounds each write "W" and wait up to 500 ms, until a success reply arrives
	 * or the connection drops.
	 */
	private boolean wakeupKDC() {
		boolean status = false;
		int numWriteCommand = 0;
		long timeoutMS = 3 * 1000L;
		int waitStep = 500;
		int cnt = (int) (timeoutMS / waitStep);
		boolean isWritten = false;

		if (this.connection == null) {
			status = false;
		} else if (!this.connection.isWakeupNeeded()) {
			status = true;
		} else {
			this.rxBuffer.clear();
			// Lets the receiver interpret the wakeup reply.
			this.changeAgentState(States.COMMAND_STATE);
			this.cmdLock.lock();
			try {
				do {
					if (this.checkConnected()) {
						LogUtils.LOGD(DebugCategory.KDC_READER, TAG, "WakeupKDC");
						isWritten = this.connection.writeCommand("W".getBytes(), 10);
						if (isWritten) {
							numWriteCommand++;
						}
						long sTime = System.currentTimeMillis();
						boolean ret = this.cmdCond.await(waitStep, TimeUnit.MILLISECONDS);
						LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + ret + " " + (System.currentTimeMillis() - sTime) + "ms");
					}
					if (this.commandResponse == CommandResponse.SUCCESS) {
						status = true;
						// Drain the acks of the extra wakeup commands written
						do {
							if (numWriteCommand <= 1) {
								break;
							}
							if (this.checkConnected()) {
								numWriteCommand--;
								// The receiver went IDLE on the last reply; re-entering
								// COMMAND_STATE resets the response to NONE for the next one.
								this.changeAgentState(States.COMMAND_STATE);
								long sTime = System.currentTimeMillis();
								boolean ret = this.cmdCond.await(waitStep, TimeUnit.MILLISECONDS);
								LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, TAG, "cmdCond ret:" + ret + " " + (System.currentTimeMillis() - sTime) + "ms");
								// Still NONE means no further reply came within waitStep.
								if (this.commandResponse == CommandResponse.NONE) {
									break;
								}
							} else {
								break;
							}
						} while (true);
					} else if (this.commandResponse == CommandResponse.FAIL) {
						// Re-arms the receiver and clears FAIL, so the next round starts from
						// NONE.
						this.changeAgentState(States.COMMAND_STATE);
					}
					cnt--;
				} while (this.checkConnected() && cnt > 0 && !status);
			} catch (IOException | RemoteException | NullPointerException e) {
				e.printStackTrace();
				status = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
				status = false;
				Thread.currentThread().interrupt();
			} finally {
				this.cmdLock.unlock();
			}

			// Returns to IDLE on every outcome, so stray bytes afterwards are not taken as
			// replies.
			this.changeAgentState(States.IDLE_STATE);
		}

		return status;
	}

	private boolean checkConnected() {
		return this.connection != null && this.connection.isConnected();
	}

	@Override
	public void handleReceivedKDCData(byte[] buf, int bytes) {
		int i = 0;
		byte rxChar;

		while ((i < bytes)) {
			rxChar = buf[i];

			this.rxBuffer.put(rxChar);

			if (LogUtils.isDebugCategoryEnabled(DebugCategory.KDC_READER_READ)) {
				Log.d(TAG, String.format("Received: [" + this.agentState + "][%d][%d:0x%x]", this.rxBuffer.size(), rxChar, rxChar));
			}

			switch (this.agentState) {
			case COMMAND_STATE:
				switch (rxChar) {
				case ACK_SUCCESSFUL_BYTE:
				case COMMAND_SUCCESS:
				case ACK_FAILED_BYTE:
				case COMMAND_FAIL:
				case COMMAND_ERROR:
					if (bytes == (i + 1)) {
						// Under cmdLock, so the command thread sees the reply whole or not at all.
						this.cmdLock.lock();
						try {
							// Going IDLE here stops later bytes from being read as a second reply.
							this.changeAgentState(States.IDLE_STATE);
							this.changeCommandResponse((rxChar == ACK_SUCCESSFUL_BYTE || rxChar == COMMAND_SUCCESS) ? CommandResponse.SUCCESS
									: CommandResponse.FAIL);
							synchronized (this.resultBufferLock) {
								// A null result means nothing was buffered.
								this.resultBuffer = (this.rxBuffer.size() > 0) ? this.rxBuffer.get(0, this.rxBuffer.size()) : null;
							}
							this.rxBuffer.clear();
							// sendSignal locks cmdLock again; ReentrantLock allows this because
							// the same thread already holds it.
							this.sendSignal();
						} finally {
							this.cmdLock.unlock();
						}
					}
					break;
				default:
					break;
				}
				break;
			case IDLE_STATE:
			default:
				break;
			}

			i++;
		}
		return;
	}

	@Override
	public void sendSignal() {

		LogUtils.LOGD(DebugCategory.KDC_READER_LOCK, TAG, "cmdLock cnt:" + this.cmdLock.getHoldCount());

		this.cmdLock.lock();
		try {
			// Wakes the thread waiting in writeCommandToDevice or wakeupKDC.
			this.cmdCond.signalAll();
		} finally {
			this.cmdLock.unlock();
		}

	}

	@Override
	public boolean isBusy() {
		boolean status = false;

		// Busy from the moment a command or wakeup enters COMMAND_STATE until a reply arrives or
		// the final reset to IDLE.
		if (this.agentState != States.IDLE_STATE) {
			status = true;
		}

		return status;
	}

	@Override
	public void clearBuffer() {
		this.rxBuffer.clear();
	}

	@Override
	public void handleReceivedPOSData(byte[] buf, int bytes) {
		// Do not try to handle the POS tasks in here
	}
}
