/*
 * Sends a firmware image to a device through a weakly held connection agent, one page at a time,
 * and reports progress and failures to an optional listener. downloadToDevice checks the image and
 * copies it. It writes the payload size and CRC into the header at the 5 KB mark. It then sends
 * the 'IT' and 'HH' commands, a run of 'W' page frames and a closing 'R' frame through the private
 * command helpers. setConnection must come before a download, because an absent or collected agent
 * makes the download fail at once.
 */
package pelvatia.kdc.sdk;

import java.lang.ref.WeakReference;
import java.util.Arrays;

class KDCFirmwareDownloader implements KDCDownloader {
	private static final String TAG = KDCFirmwareDownloader.class.getSimpleName();
	
	private static final int MAX_WAIT_TIME_START_COMMAND = 1000; 
	private static final int FIRMWARE_HEADER_SIZE = 16;
	private static final int FIRMWARE_START = 5 * 1024;		// 5k
	private static final int INDICATOR_SIZE = 5;
	private static final int DEFAULT_RETRY_COUNT = 3;
	private static final int PAGE_SIZE = 256;

    /**
     * Retries left for the current page; it is reset after each page the device accepts.
     */
    private int retryCount = DEFAULT_RETRY_COUNT;
	private String firmwareVersion, bootloaderVersion;
	
	private KDCDownloadListener downloadListener;
	/**
	 * Held weakly so the downloader does not keep the agent alive; it starts empty, so get()
	 * returns null until setConnection is called.
	 */
	private WeakReference<KDCConnectionAgent> wrConnectionAgent = new WeakReference<KDCConnectionAgent>(null);

	/**
	 * firmwareVersion is checked for a "Bootloader" prefix, and bootloaderVersion is compared with
	 * two header bytes of the image; together they decide whether the first 5 KB is sent.
	 */
	KDCFirmwareDownloader(String firmwareVersion, String bootloaderVersion) {
		this.firmwareVersion = firmwareVersion;
		this.bootloaderVersion = bootloaderVersion;
	}
	
	@Override
	public void setConnection(KDCConnectionAgent connection) {
		wrConnectionAgent = new WeakReference<KDCConnectionAgent>(connection);
	}
	
	@Override
	public void setListener(KDCDownloadListener listener) {
		this.downloadListener = listener;
	}
	
	@Override
	public void downloadToDevice(byte[] binaryBuffer) {
		int startOffset = 0, downloadPage = 0;
		int pageSize = GetPageSize();
		// Each download starts with the full retry budget, even after an earlier one ran it out.
		retryCount = DEFAULT_RETRY_COUNT;
		KDCConnectionAgent connectionAgent = wrConnectionAgent.get();
		
		if (connectionAgent == null) {
			if (downloadListener != null) {
				downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_STATE);
			}
			return;
		}
		
		if (binaryBuffer == null) {
			if (downloadListener != null) {
				downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
			}
			return;
		}
			
		int sizeFirmware = binaryBuffer.length;
		// Rounded up, so an image of whole pages has no extra page.
		int sizeTotalPages = (binaryBuffer.length + pageSize - 1) / pageSize;
		// Number of bytes after the header, e.g. 5104 for a 10240-byte image; requiring it to be
		// positive also keeps the indicator read below in bounds.
		int sizeKDCFirmwareHeader = binaryBuffer.length - FIRMWARE_START - FIRMWARE_HEADER_SIZE;
		if (sizeKDCFirmwareHeader <= 0) {
			if (downloadListener != null) {
				downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
			}
			return;
		}

		// The header fields are written into this copy, so the caller's array stays unchanged.
		byte[] finalizedBuffer = new byte[binaryBuffer.length];
		System.arraycopy(binaryBuffer, 0, finalizedBuffer, 0, finalizedBuffer.length);

		byte[] indBuff = new byte[INDICATOR_SIZE];
		byte[] indBuffKdc = "$$KDC".getBytes();
		System.arraycopy(finalizedBuffer, FIRMWARE_START, indBuff, 0, INDICATOR_SIZE);
		if (!Arrays.equals(indBuff, indBuffKdc)) {
			if (downloadListener != null) {
				downloadListener .onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
			}
			return;
		}

		// The CRC covers only the payload from byte 5136 to the end, so writing header bytes 8 to
		// 13 afterwards does not change it.
		short crc = KDCUtils.CalculateCRC16ForDownload(finalizedBuffer, FIRMWARE_START + FIRMWARE_HEADER_SIZE, finalizedBuffer.length);
		// The size is stored little-endian in header bytes 8 to 11, then the CRC low byte and high
		// byte in bytes 12 and 13.
		finalizedBuffer[FIRMWARE_START + 8] = (byte)(sizeKDCFirmwareHeader & 0xff);
		finalizedBuffer[FIRMWARE_START + 9] = (byte)((sizeKDCFirmwareHeader >> 8) & 0xff);
		finalizedBuffer[FIRMWARE_START + 10] = (byte)((sizeKDCFirmwareHeader >> 16) & 0xff);
		finalizedBuffer[FIRMWARE_START + 11] = (byte)((sizeKDCFirmwareHeader >> 24) & 0xff);
		finalizedBuffer[FIRMWARE_START + 12] = (byte)(crc & 0xff);
		finalizedBuffer[FIRMWARE_START + 13] = (byte)((crc >> 8) & 0xff);

		// With a known bootloader version, the first 5 KB is skipped when the device reports a
		// bootloader or when header bytes 6 and 7 match that version; page 0x14 is 5120/256, so
		// page numbers stay absolute.
		if (this.bootloaderVersion != null) {
			if (this.firmwareVersion.startsWith("Bootloader")) {
				startOffset = FIRMWARE_START;
				downloadPage = 0x14;
			} else {
				String bootVer = new String(finalizedBuffer, FIRMWARE_START + 6, 2);
				if (bootVer.compareTo(this.bootloaderVersion) == 0) {
					startOffset = FIRMWARE_START;
					downloadPage = 0x14;
				}
			}
		}
		

		if (downloadListener != null) {
			downloadListener.onPrepare();
		}
		
		/* 
		 * Download Start
		 */
		if (!EnterDownloadMode()) {
			if (downloadListener != null) {
				downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
			}
			return;
		}
		// Its result is ignored; only a failure of the 'IT' command stops the download.
		StartDownload();
		if (downloadListener != null) {
			downloadListener.onStart();
		}

		/* 
		 * Download Data
		 */
		byte[] pageBuffer = new byte[pageSize + 5];
		
		// Each frame is pageSize+5 bytes: a CRC16 over bytes 2 to the end (low byte first), the
		// command byte, a little-endian page number and then the data. A short last page is
		// zero-padded because the buffer is cleared first.
		while (startOffset < sizeFirmware) {

            Arrays.fill(pageBuffer, (byte)0);
            pageBuffer[2] = (byte)'W';				// Write Command
            pageBuffer[3] = (byte)(downloadPage % 256);
            pageBuffer[4] = (byte)(downloadPage / 256);

            int pageData = Math.min(sizeFirmware - startOffset, pageSize);
            System.arraycopy(finalizedBuffer, startOffset, pageBuffer, 5, pageData);
            crc = KDCUtils.CalculateCRC16ForDownload(pageBuffer, 2, pageBuffer.length);
            pageBuffer[0] = (byte)(crc & 0xff);
            pageBuffer[1] = (byte)((crc >> 8) & 0xff);

	    	// On failure, offset and page stay the same, so the next pass rebuilds and resends the
	    	// same frame.
	    	if (SendDownloadData(pageBuffer)) {
				retryCount = DEFAULT_RETRY_COUNT;

                if (downloadListener != null) {
                    // Progress uses absolute page numbers against the page count of the whole
                    // image: a 10240-byte image reports 1 to 40, or 21 to 40 when the first 5 KB
                    // is skipped.
                    downloadListener.onStatus(sizeTotalPages, downloadPage + 1);
                }

                ++downloadPage;
                startOffset += pageSize;
			} else {
				// Post-decrement: starting from 3, the checks see 3, 2, 1 and 0 and pass, then -1
				// aborts, so the fifth failure in a row on one page ends the download.
				if (retryCount-- < 0) {
					if (downloadListener != null) {
						downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
					}
					return;
				}
			}
		}
		
		/*
		 * Download Complete
		 */

        Arrays.fill(pageBuffer, (byte)0);
        // The end frame carries the number one past the last page written and no data.
        pageBuffer[2] = (byte)'R';				// End command
        pageBuffer[3] = (byte)(downloadPage % 256);
        pageBuffer[4] = (byte)(downloadPage / 256);
		crc = KDCUtils.CalculateCRC16ForDownload(pageBuffer, 2, pageBuffer.length);
        pageBuffer[0] = (byte)(crc & 0xff);
        pageBuffer[1] = (byte)((crc >> 8) & 0xff);

		// Sent without waiting for a reply, so onFinish fires whatever the device answers.
		EndDownload(pageBuffer);
		if (downloadListener != null) {
            downloadListener.onFinish();
        }
	}
	
	@Override
	public void dispose() {
		// Only the listener is cleared; the connection reference stays, and later downloads run
		// without callbacks.
		downloadListener = null;
	}
	
	private KDCCommandResult execCommand(KDCCommand command) {
		KDCConnectionAgent connectionAgent = wrConnectionAgent.get();
		// When the agent has been collected, nothing is sent and a result built from the command
		// alone is returned.
		if (connectionAgent == null) {
			return new KDCCommandResult(command);
		}
		return connectionAgent.execCommand(command);
	}

	private void execCommandNoWait(KDCCommand command) {
		KDCConnectionAgent connectionAgent = wrConnectionAgent.get();
		if (connectionAgent != null) {
			connectionAgent.execCommandNoWait(command);
		}
	}

	private boolean EnterDownloadMode() {
		KDCCommand cmdEnterDownloadMode = new KDCCommand("IT");
		KDCCommandResult r = execCommand(cmdEnterDownloadMode);
		return r.getStatus();
	}

	private boolean StartDownload() {
		KDCCommand cmdStartDownload = new KDCCommand("HH").setWaitTime(MAX_WAIT_TIME_START_COMMAND).setWakeupNeeded(false);
		KDCCommandResult r = execCommand(cmdStartDownload);
		return r.getStatus();
	}

	private boolean SendDownloadData(byte[] buffer) {
		KDCCommand cmdSendDownloadData = new KDCCommand(buffer).setDelayTime(0).setWakeupNeeded(false);
		KDCCommandResult r = execCommand(cmdSendDownloadData);
		return r.getStatus();
	}

	private void EndDownload(byte[] buffer) {
		KDCCommand cmdEnterDownloadMode = new KDCCommand(buffer).setDelayTime(0).setWakeupNeeded(false);
		execCommandNoWait(cmdEnterDownloadMode);
	}

	/**
	 * Fixed at 256; frame length, page count and page numbers all derive from it.
	 */
	private int GetPageSize() {
		return PAGE_SIZE;
	}
}
