/*
 * Runs one pull cycle: lists the file ids on the server, downloads each id not yet in the archive
 * directory, and deletes it on the server when it was already archived or has just been
 * downloaded. Each id is handled in its own try block, so a failure is logged and the loop moves
 * on to the next id.
 */
package clearing.ccc.wsclient;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.HttpClient;
import org.apache.log4j.Logger;

/**
 * <p>
 * Diese Klasse führt das Herunterladen neuer Dateien durch
 * </p>
 *
 */
public class FileDownloadCommand implements Command {

	private static final Logger log = Logger.getLogger(FileDownloadCommand.class);

	private static ResourceBundle bundle = ResourceBundle.getBundle("clearing/ccc/wsclient/Bundle");

	private MessageFormat duplicateFoundFormat = new MessageFormat(bundle.getString("FileDownloadCommand.DUPLICATE_FOUND_MSG"));

	private File downloadDir;
	private File downloadArchiveDir;
	private URI webServiceBaseUri;
	private HttpClient httpClient;
	private String maintenanceCookieName;

    /**
     * Es werden Werte initialisiert, die für das Herunterladen einer Datei benötigt werden.
     * @param downloadDir Verzeichnis, in dem die heruntergeladenen Dateien gespeichert werden
     * @param downloadArchiveDir Verzeichnis, in das die heruntergeladenen Dateien zusätzlich kopiert werden
     * @param webServiceBaseUri Uri des Servers, von woher die Datei heruntergeladen werden soll
     * @param httpClient Verbindungsobjekt
     * @param maintenanceCookieName Name des Wartungs-Cookies, das mit dem Wert true gesendet wird; null, wenn kein Cookie gesendet werden soll
     */
	public FileDownloadCommand(File downloadDir, File downloadArchiveDir, URI webServiceBaseUri, HttpClient httpClient, String maintenanceCookieName) {
		this.downloadDir = downloadDir;
		this.downloadArchiveDir = downloadArchiveDir;
		this.webServiceBaseUri = webServiceBaseUri;
		this.httpClient = httpClient;
		this.maintenanceCookieName = maintenanceCookieName;
	}

	/**
	 * <p>
	 * Fragt die Liste der Dateien auf dem Server ab und startet nacheinander für jede aufgelistete Datei einen Download.
	 * Dateien, die bereits im Archivverzeichnis liegen oder erfolgreich heruntergeladen wurden, werden anschließend auf dem Server gelöscht.
	 * </p>
	 */
	public void execute() {

	    ListCommand list = new ListCommand(webServiceBaseUri, httpClient, maintenanceCookieName);
	    
	    // ListCommand handles its own errors; after a failed listing the id list is empty and the
	    // loop does nothing.
	    list.execute();
	    
        List<String> fileIdsOnServer = list.getFileIdsOnServerList();

        for (String fileId : fileIdsOnServer) {

			try {
				boolean shouldDeleteFile = false;

				// An existing file of that name in the archive directory counts as a duplicate;
				// with a null archive directory the name resolves against the working directory.
				File duplicateFile = new File(downloadArchiveDir, fileId);
				if (duplicateFile.exists()) {
					log.debug(duplicateFoundFormat.format(new Object[] { fileId }));
					shouldDeleteFile = true;
				} else {
					DownloadCommand download = new DownloadCommand(fileId, downloadDir, downloadArchiveDir, webServiceBaseUri, httpClient, maintenanceCookieName);
					download.execute();
					// False after any error status or error marker, so the file then stays on the
					// server for a later run.
					shouldDeleteFile = download.wasFileDownloaded();
				}

				if (shouldDeleteFile) {
					DeleteCommand delete = new DeleteCommand(fileId, webServiceBaseUri, httpClient, maintenanceCookieName);
					delete.execute();
				}
			} catch (Throwable t) {
				log.error(bundle.getString("FileDownloadCommand.GENERAL_ERROR"), t);
			}
		}
	}

	public String toString() {
		return "FileDownloadCommand";
	}

}
