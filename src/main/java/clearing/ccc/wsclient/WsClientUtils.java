/*
 * Detects the service's in-band error marker at the start of a response, either in a string body
 * or by peeking at a stream and pushing the bytes back.
 */
package clearing.ccc.wsclient;

import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * <p>
 * Diese Klasse besteht aus Utility-Methoden für den WsClient
 * </p>
 *
 */
public class WsClientUtils {

	private static final String ERROR_INDICATOR = "CCCError";
	public static final int ERROR_INDICATOR_LENGTH = ERROR_INDICATOR.length();

	private WsClientUtils() {
		super();
	}

	public static boolean isInternalServerError(String responseBody) {
		return responseBody != null && responseBody.startsWith(ERROR_INDICATOR);
	}

	public static boolean isInternalServerError(PushbackInputStream responseBodyIstream) throws IOException {
		byte[] buffer = new byte[ERROR_INDICATOR_LENGTH];
		// A single read may return fewer bytes than asked even when more follow; such a short read
		// counts as no error.
		int len = responseBodyIstream.read(buffer, 0, ERROR_INDICATOR_LENGTH);
		if (len == ERROR_INDICATOR_LENGTH) {
			if (new String(buffer).equals(ERROR_INDICATOR))
				return true;
		}
		// push back only the bytes actually read
		if (len > 0)
			responseBodyIstream.unread(buffer, 0, len);
		return false;
	}
}
