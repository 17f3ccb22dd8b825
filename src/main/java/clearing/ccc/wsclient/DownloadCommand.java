/*
 * Fetches one file from the remote service by id and stores it under the download directory,
 * optionally copying it to an archive directory as well. The response stream is wrapped so the
 * leading bytes can be checked for the service's error marker and then pushed back before the body
 * is saved. Only a successful save sets the flag that callers read through wasFileDownloaded.
 * FileDownloadCommand uses that flag to decide whether to delete the file on the server.
 */
package clearing.ccc.wsclient;

import clearing.ccc.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * <p>
 * Diese Klasse stellt das Herunterladen von Dateien von einem anderen Dienst dar.
 * </p>
 *
 */
public class DownloadCommand implements Command {

	private static final Logger log = Logger.getLogger(DownloadCommand.class);

	private static ResourceBundle bundle = ResourceBundle.getBundle("clearing/ccc/wsclient/Bundle");

	private String fileId;
	private File downloadDir;
	private File downloadArchiveDir;
	private URI webServiceBaseUri;
	private HttpClient httpClient;
	private String maintenanceCookieName;
	/**
	 * Starts false and is set only once the body has been written to disk; error paths leave it
	 * false, and nothing resets it.
	 */
	private boolean fileDownloaded = false;

	private MessageFormat beforeDownloadFormat = new MessageFormat(bundle.getString("DownloadCommand.BEFORE_DOWNLOAD_MSG"));
	private MessageFormat downloadErrorFormat = new MessageFormat(bundle.getString("DownloadCommand.DOWNLOAD_ERROR"));
	private MessageFormat afterDownloadFormat = new MessageFormat(bundle.getString("DownloadCommand.AFTER_DOWNLOAD_MSG"));
	private MessageFormat archivedDownloadFormat = new MessageFormat(bundle.getString("DownloadCommand.AFTER_DOWNLOAD_ARCHIVED_MSG"));

    /**
     * Hier werden die Parmeter initialisiert, die für das Herunterladen einer Datei benötigt werden.
     * @param fileId Id der Datei, die angefordert werden soll
     * @param downloadDir Verzeichnis, in dem die heruntergeladene Datei abgespeichert werden soll
     * @param downloadArchiveDir Verzeichnis, in das die heruntergeladene Datei zusätzlich kopiert wird; null, wenn nicht archiviert werden soll
     * @param webServiceBaseUri Uri des Servers, von woher die Datei heruntergeladen werden soll
     * @param httpClient Verbindungsobjekt
     * @param maintenanceCookieName Name des Wartungs-Cookies, das mit dem Wert true gesendet wird; null, wenn kein Cookie gesendet werden soll
     */
	public DownloadCommand(String fileId, File downloadDir, File downloadArchiveDir, URI webServiceBaseUri, HttpClient httpClient, String maintenanceCookieName) {
		this.fileId = fileId;
		this.downloadDir = downloadDir;
		this.downloadArchiveDir = downloadArchiveDir;
		this.webServiceBaseUri = webServiceBaseUri;
		this.httpClient = httpClient;
		this.maintenanceCookieName = maintenanceCookieName;
	}


	/**
	 * <p>
	 * Gibt an, ob eine Datei erfolgreich vom Zieldienst geladen wurde.
	 * </p>
	 *
	 * @return boolean fileDownloaded
	 */
	public boolean wasFileDownloaded() {
		return fileDownloaded;
	}

	/**
	 * <p>
	 * Führt einen Download auf dem Ziel-Server durch
	 * <p>
	 * <p>
	 * Die Datei auf dem Ziel wird anhand der im fileId-Attribut übergebenen fileId identifiziert und in das downloadDir-Verzeichnis gespeichert
	 * </p>
	 */
	public void execute() throws IOException {
		GetMethod httpget = new GetMethod(webServiceBaseUri.toString() + "/download?id=" + fileId);
		if (maintenanceCookieName != null)
			httpget.setRequestHeader("Cookie", maintenanceCookieName + "=true");
		try {
			log.debug(beforeDownloadFormat.format(new Object[] { fileId }));
			httpClient.executeMethod(httpget);
			if (httpget.getStatusCode() >= 400) {
				log.error(downloadErrorFormat.format(new Object[] { httpget.getStatusLine() }));
				// read the response body
				httpget.getResponseBody();
			} else {
				// The pushback buffer must hold at least the marker length, because the check
				// reads that many bytes and may push all of them back.
				PushbackInputStream responseIstream = new PushbackInputStream(httpget.getResponseBodyAsStream(), WsClientUtils.ERROR_INDICATOR_LENGTH);
				if (WsClientUtils.isInternalServerError(responseIstream)) {
					log.error(downloadErrorFormat.format(new Object[] { "Interner Serverfehler" }));
					// read the remaining data
					while (responseIstream.read() != -1);					
				} else {
					// Rejects ids that would resolve outside downloadDir, such as ../x, with an
					// IOException.
					File downloadedFile = resolveInDir(downloadDir, fileId);
					IOUtils.saveStreamToFile(responseIstream, downloadedFile);
					// Set before archiving, so an IOException from the archive copy still leaves
					// the flag true, though that exception also propagates out of execute.
					fileDownloaded = true;
					log.debug(afterDownloadFormat.format(new Object[] { fileId }));
					if (downloadArchiveDir != null) {
						File archivedFile = resolveInDir(downloadArchiveDir, fileId);
						IOUtils.copyFile(downloadedFile, archivedFile);
						log.debug(archivedDownloadFormat.format(new Object[] { fileId }));
					}
				}
			}
		} finally {
			httpget.releaseConnection(); // release connection back to the connection manager
		}
	}

	/**
	 * Builds dir/name and checks by canonical paths that the result stays inside dir; a null dir
	 * means the working directory. The separator is appended so that a sibling such as /data/in2/x
	 * cannot pass as inside /data/in. With dir /data/in, id ../x gives /data/x, which lacks the
	 * prefix /data/in/ and is rejected.
	 */
	private static File resolveInDir(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String dirPath = (dir != null ? dir : new File("")).getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		if (!file.getCanonicalPath().startsWith(dirPath))
			throw new IOException("Ungültige Datei-Id: " + name);
		return file;
	}

}
