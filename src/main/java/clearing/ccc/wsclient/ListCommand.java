/*
 * Fetches the list of file ids the remote service holds and keeps it for getFileIdsOnServerList.
 * Unlike the other commands, execute declares no exception. Each failure, whether an error status,
 * the error marker or an IOException, is logged and leaves the list as it was. FileDownloadCommand
 * calls execute first and then reads the list.
 */
package clearing.ccc.wsclient;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * <p>
 * Diese Klasse implementiert das Abfragen der list-URI des Dienstes auf dem gerade ein Transfer durchgeführt werden soll.
 * </p>
 *
 */
public class ListCommand implements Command {

	private static final Logger log = Logger.getLogger(ListCommand.class);

	private static ResourceBundle bundle = ResourceBundle.getBundle("clearing/ccc/wsclient/Bundle");

	private MessageFormat listErrorFormat = new MessageFormat(bundle.getString("ListCommand.LIST_ERROR"));
	private MessageFormat serverTemporaryUnavailableErrorFormat = new MessageFormat(bundle.getString("ListCommand.SERVER_UNAVAILABLE_ERROR"));
	private MessageFormat fileIdsOnServerFormat = new MessageFormat(bundle.getString("ListCommand.AFTER_LIST_MSG"));

	private URI webServiceBaseUri;
	private HttpClient httpClient;
	private String maintenanceCookieName;
	/**
	 * Starts empty, so the getter returns an empty list before execute or after a failed call.
	 */
	private List<String> fileIdsOnServerList = new ArrayList<String>();

	/**
     * In diesem Konstruktor wird die Uri des Servers festgelegt, dessen list-Auswahl abgefragt werden soll.
     * @param webServiceBaseUri Uri des Servers, dessen list-Inhalt angezeigt werden soll
     * @param httpClient Verbindung, zum entsprechenden Client
     * @param maintenanceCookieName Name des Wartungs-Cookies, das mit dem Wert true gesendet wird; null, wenn kein Cookie gesendet werden soll
     */
	public ListCommand(URI webServiceBaseUri, HttpClient httpClient, String maintenanceCookieName) {
		this.webServiceBaseUri = webServiceBaseUri;
		this.httpClient = httpClient;
		this.maintenanceCookieName = maintenanceCookieName;
	}

	/**
	 * <p>
	 * Liefert eine Liste mit allen IDs von Files, die auf dem Server liegen
	 * </p>
	 *
	 * @return List<String> fileIdsOnServerList
	 */
	public List<String> getFileIdsOnServerList() {
		// Returns the field itself; after a successful listing it is the fixed-size list from
		// Arrays.asList, so add or remove throws UnsupportedOperationException.
		return fileIdsOnServerList;
	}

	/**
	 * <p>
	 * Holt auf dem Ziel-Dienst die Liste mit den Files, die auf dem Server liegen
	 * <p>
	 * <p>
	 * Im response-Body liegen alle IDs der Files in eigenen Zeilen; diese
	 * werden in ein Array und anschließend in eine Liste geschrieben
	 * </p>
	 */
	public void execute() {
		GetMethod httpget = new GetMethod(webServiceBaseUri.toString() + "/list");
		if (maintenanceCookieName != null)
			httpget.setRequestHeader("Cookie", maintenanceCookieName + "=true");
		try {
			log.debug(bundle.getString("ListCommand.BEFORE_LIST_MSG"));
			httpClient.executeMethod(httpget);
			// 503 is checked before the general 400 branch so that the response body is logged
			// along with the status line.
			if (httpget.getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
				log.error(serverTemporaryUnavailableErrorFormat.format(new Object[] { httpget.getStatusLine(), httpget.getResponseBodyAsString() }));
			} else if (httpget.getStatusCode() >= 400) {
				log.error(listErrorFormat.format(new Object[] { httpget.getStatusLine() }));
				// read the response body
				httpget.getResponseBody();
			} else {
				String fileIdsOnServerString = httpget.getResponseBodyAsString();
				if (WsClientUtils.isInternalServerError(fileIdsOnServerString))
					log.error(listErrorFormat.format(new Object[] { "Interner Serverfehler" }));
				else if (fileIdsOnServerString != null && !fileIdsOnServerString.equals("")) {
					// Ids come one per line, and split drops trailing empty strings, so a body of
					// a\nb\n gives [a, b]. A blank line inside the body yields an empty id, and
					// lines ending in \r\n keep the \r in each id.
					fileIdsOnServerList = Arrays.asList(fileIdsOnServerString.split("\n"));
					log.debug(fileIdsOnServerFormat.format(new Object[] { fileIdsOnServerList }));
				} else
					log.debug(bundle.getString("ListCommand.AFTER_LIST_MSG_NO_FILES"));
			}
		} catch (IOException ex) {
			// Catches IOException from the request and the body reads; the list keeps its previous
			// content.
			log.error(bundle.getString("ListCommand.LIST_IO_EXCEPTION"), ex);
		} finally {
			// Releases on every path, including after the caught IOException.
			httpget.releaseConnection(); // release connection back to the connection manager
		}
	}


}
