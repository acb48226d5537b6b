/*
 * Answers device commands locally instead of over a connection. "M" returns the fixed serial
 * string's bytes, "V" returns the firmware version read from KDCDecoderConfiguration, and "W"
 * reports success with no payload. Incoming KDC data is never parsed: each arrival produces a
 * fresh, empty KDCData for the listener. POS commands and the no-wait, signal and buffer calls do
 * nothing, and the listener and Context are held only weakly.
 */
package pelvatia.kdc.sdk;

import android.content.Context;

import java.lang.ref.WeakReference;

class KDCConnectionDecoderAgent implements KDCConnectionAgent {

	private static final int RECEIVING_BUFFER_SIZE = 4195328;
	
	private static final String SOFTWARE_DECODER_SERIAL_NUMBER = "11z1000000";

	private enum States {
		IDLE_STATE, WEDGE_STATE, COMMAND_STATE,
	}
	
	private enum CommandResponse {
		NONE, SUCCESS, FAIL,
	}

	private final KDCBuffer rxBuffer = new KDCBuffer(RECEIVING_BUFFER_SIZE);

	// Members
	private WeakReference<KDCConnectionAgentListener> wrListener;
	private States agentState = States.IDLE_STATE;
	private CommandResponse commandResponse = CommandResponse.NONE;

	private WeakReference<Context> wrContext;
	private KDCConnection connection;
	private KDCDeviceInfo deviceInfo;
	private KDCSyncOptions syncOptions;
	private KDCData kdcData;
	private KDCDecoderConfiguration decoderConfiguration;

	KDCConnectionDecoderAgent(Context context) {
		// Held weakly, so execCommand's get() returns null once the Context has been collected.
		this.wrContext = new WeakReference<>(context);
		this.decoderConfiguration = new KDCDecoderConfiguration();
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
		// May be null here, and on the "V" path it is passed to getString as is.
		Context context = this.wrContext.get();
		KDCCommandResult result = new KDCCommandResult(command);

		String strCommand = command.getCommandString();
		// Any other command string returns a result on which neither setStatus nor setRawResult
		// was called.
		switch (strCommand) {
		case "M":
			// getBytes() uses the platform default charset.
			result.setRawResult(SOFTWARE_DECODER_SERIAL_NUMBER.getBytes());
			result.setStatus(true);
			break;
		case "V":
			result.setRawResult(decoderConfiguration.getString(context, KDCDecoderConfiguration.ConfigKey.FIRMWARE_VERSION).getBytes());
			result.setStatus(true);
			break;
		case "W":
			// Success is reported with no raw result set.
			result.setStatus(true);
			break;
		}
		return result;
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

	@Override
	public void execCommandNoWait(KDCCommand command) {

	}

	@Override
	public void handleReceivedPOSData(byte[] buf, int bytes) {
		// Do not try to handle the POS tasks in here
	}

	/**
	 * Moving into COMMAND_STATE from another state resets commandResponse to NONE; asking for the
	 * current state changes nothing.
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

	private KDCData createKDCData() {
		return new KDCData();
	}

	@Override
	public void handleReceivedKDCData(byte[] buf, int bytes) {
		// buf and bytes are not read: every call replaces kdcData with a new default instance.
		this.kdcData = this.createKDCData();

		// If the listener has been collected, the new KDCData is dropped without notice.
		KDCConnectionAgentListener tmpListener = this.wrListener.get();
		if (tmpListener != null) {
			tmpListener.onDeviceDataReceived(this.kdcData);
		}

		return;
	}

	@Override
	public void sendSignal() {
	}

	@Override
	public boolean isBusy() {
		// Always reports not busy, because no command here ever waits on the device.
		return false;
	}

	@Override
	public void clearBuffer() {
	}

	@Override
	public KDCCommandResult execCommandWoTerminator(KDCCommand command) {
		// Returns null rather than a result object, so callers must check for null.
		return null;
	}
}
