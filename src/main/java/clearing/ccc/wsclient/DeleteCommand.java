/*
 * Asks the remote service to delete one file by sending a GET to its delete endpoint, optionally
 * with a maintenance cookie. The outcome is only logged. Error statuses and error-marked bodies
 * both let execute return normally, so callers cannot tell success from failure. Only transport
 * IOExceptions reach them, and they do so after the connection has been released.
 */
package clearing.ccc.wsclient;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * <p>
 * Diese Klasse stellt eine löschen-Aktion dar, welche auf einen Server ausgeführt werden soll
 * </p>
 *
 */
public class DeleteCommand implements Command {

	private static final Logger log = Logger.getLogger(DeleteCommand.class);

	/**
	 * Shared by all instances; the message formats below are built per instance from it.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("clearing/ccc/wsclient/Bundle");

	private MessageFormat beforeDeleteFormat = new MessageFormat(bundle.getString("DeleteCommand.BEFORE_DELETE_MSG"));
	private MessageFormat deleteErrorFormat = new MessageFormat(bundle.getString("DeleteCommand.DELETE_ERROR"));
	private MessageFormat afterDeleteFormat = new MessageFormat(bundle.getString("DeleteCommand.AFTER_DELETE_MSG"));

	private String fileId;
	private URI webServiceBaseUri;
	private HttpClient httpClient;
	private String maintenanceCookieName;


    /**
     * Im Konstruktor werden die Werte initialisiert, die für den Befehl gebraucht werden.
     * @param fileId Id der zu loeschenden Datei
     * @param webServiceBaseUri Uri des Servers, auf dem gelöscht werden soll
     * @param httpClient Verbindungs-Objekt
     * @param maintenanceCookieName Name des Wartungs-Cookies, das mit dem Wert true gesendet wird; null, wenn kein Cookie gesendet werden soll
     */
	public DeleteCommand(String fileId, URI webServiceBaseUri, HttpClient httpClient, String maintenanceCookieName) {
		this.fileId = fileId;
		this.webServiceBaseUri = webServiceBaseUri;
		this.httpClient = httpClient;
		this.maintenanceCookieName = maintenanceCookieName;
	}

	/**
	 * <p>
	 * Löscht auf dem Ziel-Dienst die vorgegebene Datei
	 * <p>
	 * <p>
	 * Die Datei wird auf dem Ziel anhand der im fileId-Attribut übergebenen fileId identifiziert und gelöscht
	 * </p>
	 */
	public void execute() throws IOException {
		// The id is appended unchanged as the query value, so base URI B and id a1 give
		// B/delete?id=a1.
		GetMethod httpget = new GetMethod(webServiceBaseUri.toString() + "/delete?id=" + fileId);
		// The cookie value is always true, and setRequestHeader replaces rather than adds a Cookie
		// header.
		if (maintenanceCookieName != null)
			httpget.setRequestHeader("Cookie", maintenanceCookieName + "=true");
		try {
			log.debug(beforeDeleteFormat.format(new Object[] { fileId }));
			httpClient.executeMethod(httpget);
			// Any status of 400 or above counts as failure; lower statuses fall through to the
			// body check.
			if (httpget.getStatusCode() >= 400) {
				log.error(deleteErrorFormat.format(new Object[] { httpget.getStatusLine() }));
				// read the response body
				httpget.getResponseBody();
			} else {
				String responseBody = httpget.getResponseBodyAsString();
				// A non-error status can still carry the service's error marker at the start of
				// the body.
				if (WsClientUtils.isInternalServerError(responseBody))
					log.error(deleteErrorFormat.format(new Object[] { "Interner Serverfehler" }));
				else
					log.debug(afterDeleteFormat.format(new Object[] { fileId }));
			}
		} finally {
			// Runs on every path, including an IOException thrown by executeMethod.
			httpget.releaseConnection(); // release connection back to the connection manager
		}
	}

}
