/*
 * Turns a text firmware image of numbered hex rows into a byte stream and sends it to a device in
 * 129-byte pages over the connection agent. ConvertHexToBinary skips the first line, then emits
 * each row's number followed by its data bytes, counting one page per row until the row numbered
 * FF. downloadToDevice checks the agent and the input, sends "Ic" to enter download mode, sends
 * the page count as one byte, then sends each page and reports progress. No end command or wait
 * follows the last page, so onFinish is reported at once. The first failing step ends the transfer
 * with one onError call.
 */
package pelvatia.kdc.sdk;

import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

class CCGDownloader implements KDCDownloader {

	private static final String TAG = CCGDownloader.class.getSimpleName();

	private final static int	PAGE_SIZE		= 129;
	private final static int	LINE_BUFFER_SIZE	= 300;
	private final static byte	CARRIAGE_RETURN		= 13;
	private final static byte	LAST_ROW_NUMBER		= -1;

	private KDCDownloadListener				downloadListener;
	/**
	 * Held weakly, so the agent can be collected while this object lives; downloadToDevice then
	 * fails with RCODE_DOWNLOAD_INVALID_STATE.
	 */
	private WeakReference<KDCConnectionAgent> wrConnectionAgent;

	CCGDownloader() {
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
        int     totalPage = 0;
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
            // Any of these index past an array and are reported by the catch below as an invalid
            // parameter: a first line with no carriage return, no last row, or a row that overruns
            // the 300-byte line buffer.
            Pair<ArrayList<Byte>, Integer>result = ConvertHexToBinary(buf);

            if(result.first != null && result.second != null) {
                ArrayList<Byte>arrBinList = result.first;
                totalPage = result.second;

                if( arrBinList != null && !arrBinList.isEmpty() ) {
                    binaryBuffer = new byte[arrBinList.size()];
                    int i =0;
                    for (byte data : arrBinList ) {
                        binaryBuffer[i++] = data;
                    }
                }
            }
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			if(downloadListener != null) {
				downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
			}
			return;
		}

		// The page count comes from the parser's row count, not from the byte length.
		if(binaryBuffer == null || totalPage <= 0)
		{
			if(downloadListener != null) {
				downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_INVALID_PARAMETER);
			}
			return;
		}

		int length = binaryBuffer.length;

		if(downloadListener != null) {
			downloadListener.onPrepare();
		}

		if(false == EnterDownloadMode()) {
			if(downloadListener != null) {
				downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
			}
			return;
		}

		if(false == StartDownload(totalPage))
        {
			if(downloadListener != null) {
				downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
			}
			return;
		}

		if(downloadListener != null) {
			downloadListener.onStart();
		}

		// A page is 129 bytes, one row number plus 128 data bytes, so a row holding 128 data bytes
		// fills exactly one page.
		byte[] data = new byte[PAGE_SIZE];

		for(int i = 0; i < totalPage; i++)
		{
			// For a 258-byte stream sent as 2 pages, page 0 copies bytes 0-128 and page 1 copies
			// bytes 129-257; a shorter final page is padded with zeros.
			int send_size = Math.min(length - (i * PAGE_SIZE), PAGE_SIZE);

			// Clearing the page first keeps bytes of the previous page out of a short page.
			Arrays.fill(data, (byte)0);
			System.arraycopy(binaryBuffer, i * PAGE_SIZE, data, 0, send_size);

			if(false == SendDownloadData(data))
			{
				if(downloadListener != null) {
					downloadListener.onError(KDCConstants.RCODE_DOWNLOAD_ERROR);
				}

				return;
			}

			if(downloadListener != null) {
				downloadListener.onStatus(totalPage, i + 1);
			}
		}

		EndDownload();

		if(downloadListener != null) {
			downloadListener.onFinish();
		}
	}

	@Override
	public void dispose() {
		downloadListener = null;
	}

	private KDCCommandResult execCommand(KDCCommand command) {

		KDCConnectionAgent connectionAgent = wrConnectionAgent.get();

		if(connectionAgent == null) {
			// When the agent has been collected, this returns a result built from the command
			// alone, so the caller decides from its status without any device exchange.
			return new KDCCommandResult(command);
		}

		return connectionAgent.execCommand(command);
	}

	private boolean EnterDownloadMode() {

        KDCCommand kdcCommand = new KDCCommand("Ic");
        KDCCommandResult result = execCommand(kdcCommand);

		return result.getStatus();
	}

	private boolean StartDownload(int total_page) {

        // Only the low 8 bits are sent, so a count of 256 rows would go out as 0.
        byte[] total_page_data = { (byte)total_page };
        // Page count and page bytes are sent raw, with no delay and without wakeup.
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

        // ccg doesn't need sending end command
	}

	private int GetPageSize() {

		return PAGE_SIZE;
	}

	private Pair<ArrayList<Byte>, Integer> ConvertHexToBinary(byte[] data)
	{
        int src_index = 0;
        int line_index = 0;
        int total_page = 0;
        int data_size = 0;
        int data_start_index = 0;

        ArrayList<Byte>	dest = new ArrayList<>();
        byte[]	line = new byte[LINE_BUFFER_SIZE];

        do
        {
            // The first line is discarded up to its carriage return, and adding 2 afterwards skips
            // that return and the byte after it.
            if(data[src_index] == CARRIAGE_RETURN)
                break;
            else
                src_index++;
        } while (true);

        src_index += 2;

        do
        {
            // Row characters collect in line until the next input byte is a carriage return.
            line[line_index++] = data[src_index++];

            if(data[src_index] == CARRIAGE_RETURN) {
                src_index += 2;
                // Characters 5-6 give the row number, 9-10 the data byte count, and data starts at
                // 11; no other characters of the row are read.
                byte row_number = (byte)(getHexValue(line[5]) * 16 + getHexValue(line[6]));

                data_size = (getHexValue(line[9]) * 16 + getHexValue(line[10]));
                data_start_index = 11;

                // The row number is stored ahead of the row's data, so each row adds 1 + data_size
                // bytes to dest.
                dest.add(row_number);

                for(int i = 0; i < (data_size * 2); i += 2) {
                    dest.add((byte)(getHexValue(line[data_start_index + i]) * 16 + getHexValue(line[data_start_index + i + 1])));
                }

                // Hex "FF" gives 255, which the byte cast turns into -1 to match LAST_ROW_NUMBER;
                // that row is still counted and its bytes kept before the loop ends.
                if(row_number == LAST_ROW_NUMBER) {
                    total_page++;
                    break;
                }

                total_page++;
                line_index = 0;
            }
        } while (true);

        Pair<ArrayList<Byte>, Integer>result = new Pair<>(dest, total_page);
        return result;
	}

	private byte getHexValue(byte hex) {
		// '0'-'9' give 0-9 and uppercase 'A'-'F' give 10-15; e.g. 'F' (0x46) minus 0x30 is 22, and
		// taking off 7 leaves 15.
		byte result = (byte)(hex - 0x30);
		if(result > 9) {
			result -= 0x07;
		}
		return result;
	}
}
