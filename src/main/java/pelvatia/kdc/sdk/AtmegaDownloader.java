/*
 * Converts a text firmware image of hex records into raw bytes and sends it to a device over the
 * connection agent in 64-byte pages. downloadToDevice first checks the agent and the input, then
 * parses the records with ConvertHexToBinary and getHexValue. It then runs a fixed command
 * sequence: enter download mode, send the page count, send each page, then wait in EndDownload.
 * Every command goes through execCommand, which reads the agent from a weak reference. Progress
 * and failures go to the optional listener, and the first failure ends the transfer after a single
 * onError call.
 */
package pelvatia.kdc.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

class AtmegaDownloader implements KDCDownloader {

	private static final String TAG = AtmegaDownloader.class.getSimpleName();

	private final static int	PAGE_SIZE					= 64;
	private final static int	LINE_BUFFER_SIZE			= 60;
	private final static byte	CARRIAGE_RETURN				= 13;
	private final static byte	DATA_FLAG					= 0;
	private final static byte	DONE_FLAG					= 1;
	private final static int	MAX_WAIT_TIME_END_COMMAND	= 1000;

	private KDCDownloadListener				downloadListener;
	/**
	 * Held weakly so the downloader does not keep the agent alive; once the agent is collected,
	 * downloadToDevice reports RCODE_DOWNLOAD_INVALID_STATE.
	 */
	private WeakReference<KDCConnectionAgent> wrConnectionAgent;

	AtmegaDownloader() {
		// Starts empty, so get() returns null until setConnection is called.
		wrConnectionAgent = new WeakReference<>(null);
	}

	@Override
	public void setConnection(KDCConnectionAgent _connection) {
		wrConnectionAgent = new WeakReference<>(_connection);
	}

	@Override
	public void setListener(KDCDownloadListener _listener) {
		downloadListener = _listener;
	}

	@Override
	public void downloadToDevice(byte[] buf) {

        byte[]  binaryBuffer = null;
		KDCConnectionAgent connectionAgent = wrConnectionAgent.get();

		if(connectionAgent == null) {
			if(downloadListener != null) {
				downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_STATE);
			}
			return;
		}

		if(buf == null)
		{
			if(downloadListener != null) {
				downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
			}
			return;
		}

		try {

            // A missing end record or a line longer than 60 characters makes the parser index past
            // an array, and that exception lands in the catch below as an invalid-parameter error.
            ArrayList<Byte>arrBinList = ConvertHexToBinary(buf);

            if( arrBinList != null && !arrBinList.isEmpty() ) {
                binaryBuffer = new byte[arrBinList.size()];
                int i =0;
                for (byte data : arrBinList ) {
                    binaryBuffer[i++] = data;
                }
            }
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			if(downloadListener != null) {
				downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
			}
			return;
		}

		// binaryBuffer is still null when the records held no data bytes, so an image with only an
		// end record is rejected here.
		if(binaryBuffer == null)
		{
			if(downloadListener != null) {
				downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
			}
			return;
		}

		int firmware_length = binaryBuffer.length;
		// One page is always added, so 200 bytes give 200 / 64 + 1 = 4 pages (64, 64, 64 and 8
		// bytes), and exactly 128 bytes give 3 pages, the last one carrying only zero padding.
		int total_page = (firmware_length / GetPageSize()) + 1;

		if(downloadListener != null) {
			downloadListener.onPrepare();
		}

		if(false == EnterDownloadMode()) {
			if(downloadListener != null) {
				downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
			}
			return;
		}

		if(false == StartDownload(total_page))
        {
			if(downloadListener != null) {
				downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
			}
			return;
		}

		if(downloadListener != null) {
			downloadListener.onStart();
		}

		byte[] data = new byte[PAGE_SIZE];

		for(int i = 0; i < total_page; i++)
		{
			// Bytes past the end of the image keep the fill value, so the device always receives
			// full 64-byte pages.
			int data_size = Math.min(firmware_length - (i * PAGE_SIZE), PAGE_SIZE);

			// Clearing the page each time keeps bytes of the previous page out of a short last
			// page.
			Arrays.fill(data, DATA_FLAG);
			System.arraycopy(binaryBuffer, i * PAGE_SIZE, data, 0, data_size);

			if(false == SendDownloadData(data))
			{
				if(downloadListener != null) {
					downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
				}

				return;
			}

			if(downloadListener != null) {
				// Reports the total and the number of pages sent so far, e.g. (4, 1) after the
				// first of four pages.
				downloadListener.onStatus(total_page, i + 1);
			}
		}

		// No end command is sent; this only pauses before onFinish is reported.
		EndDownload();

		if(downloadListener != null) {
			downloadListener.onFinish();
		}
	}

	@Override
	public void dispose() {
		// Only the listener is dropped and the connection reference stays; later events are
		// skipped because every listener call is null-checked.
		downloadListener = null;
	}

	/**
	 * When the agent has been collected, this returns a result built from the command alone
	 * without contacting any device; callers read only its status.
	 */
	private KDCCommandResult execCommand(KDCCommand command) {

		KDCConnectionAgent connectionAgent = wrConnectionAgent.get();

		if(connectionAgent == null) {
			return new KDCCommandResult(command);
		}

		return connectionAgent.execCommand(command);
	}

	private boolean EnterDownloadMode() {

        KDCCommand kdcCommand = new KDCCommand("Ia");
        KDCCommandResult result = execCommand(kdcCommand);

		return result.getStatus();
    }

	private boolean StartDownload(int total_page) {

        // The cast keeps only the low 8 bits, so a count of 300 pages is sent as 44.
        byte[] total_page_data = { (byte)total_page };
        // Page count and page bytes go out as raw data with no delay and without wakeup.
        KDCCommand kdcCommand = new KDCCommand(total_page_data).setDelayTime(0).setWakeupNeeded(false);
        KDCCommandResult result = execCommand(kdcCommand);

        return result.getStatus();
	}

	private boolean SendDownloadData(byte[] data) {

        KDCCommand kdcCommand = new KDCCommand(data).setDelayTime(0).setWakeupNeeded(false);
        KDCCommandResult result = execCommand(kdcCommand);

        return result.getStatus();
	}

	private void EndDownload() {

        try {
            Thread.sleep(MAX_WAIT_TIME_END_COMMAND);
        } catch (InterruptedException e) {
            // Restore interrupted state...
            e.printStackTrace();
            // Restoring the flag lets the caller of downloadToDevice see the interruption,
            // although onFinish is still reported.
            Thread.currentThread().interrupt();
        }
	}

	private int GetPageSize() {

        return PAGE_SIZE;
	}

	private ArrayList<Byte> ConvertHexToBinary(byte[] data)
	{
        int src_index = 0;
        int line_index = 0;
        int data_size = 0;
        int data_start_index = 0;

        ArrayList<Byte>	dest = new ArrayList<>();
        byte[]	line = new byte[LINE_BUFFER_SIZE];

        do
        {
            // Characters are copied into line until the next input byte is a carriage return; that
            // return and the single byte after it are then skipped, so each record must end in
            // exactly two line-ending bytes.
            line[line_index++] = data[src_index++];

            if(data[src_index] == CARRIAGE_RETURN) {
                src_index += 2;
                // Characters 1-2 hold the data byte count, 7-8 the record type, and data starts at
                // 9; characters 3-6 and anything after the data are not read, so data bytes are
                // appended in record order.
                byte row_type = (byte)(getHexValue(line[7]) * 16 + getHexValue(line[8]));

                if(row_type == DONE_FLAG) {
                    break;
                }
                else if(row_type == DATA_FLAG) {
                    data_size = (getHexValue(line[1]) * 16 + getHexValue(line[2]));
                    data_start_index = 9;

                    // Two characters make one byte, e.g. "3F" gives 3 * 16 + 15 = 63.
                    for(int i = 0; i < (data_size * 2); i += 2) {
                        dest.add((byte)(getHexValue(line[data_start_index + i]) * 16 + getHexValue(line[data_start_index + i + 1])));
                    }
                }

                line_index = 0;
            }
        } while (true);

        return dest;
	}

    private byte getHexValue(byte hex) {
        // Maps '0'-'9' to 0-9 and uppercase 'A'-'F' to 10-15: 'B' (0x42) minus 0x30 is 18, which
        // is above 9, so 7 more is taken off to give 11.
        byte result = (byte)(hex - 0x30);
        if(result > 9) {
            result -= 0x07;
        }
        return result;
	}
}
