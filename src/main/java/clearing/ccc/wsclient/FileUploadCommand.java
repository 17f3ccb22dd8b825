/*
 * Pushes each eligible file from the upload directory to the remote service, one POST per file,
 * then archives and deletes the local copy when the POST succeeded. Eligibility is decided by file
 * filters chosen from the clearingUploadDelay flag. Per-file upload errors are logged and do not
 * stop the loop. The only IOException execute throws comes from an unreadable upload directory.
 */
package clearing.ccc.wsclient;

import clearing.ccc.io.AggregateFileFilter;
import clearing.ccc.io.FileOnlyFileFilter;
import clearing.ccc.io.IOUtils;
import clearing.ccc.io.LastModifiedFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.log4j.Logger;

/**
 * <p>
 * Diese Klasse implementiert das Hochladen von Dateien auf einen Server.
 * Die hochzuladenden Dateien werden aus dem Upload-Verzeichnis ausgewählt.
 * </p>
 * 
 */
public class FileUploadCommand implements Command {

	private static final Logger log = Logger.getLogger(FileUploadCommand.class);

	private static ResourceBundle bundle = ResourceBundle.getBundle("clearing/ccc/wsclient/Bundle");

	/**
	 * The initializer is always overwritten by the constructor.
	 */
	private boolean clearingUploadDelay = true;
	private File uploadDir;
	private File uploadArchiveDir;
	private URI webServiceBaseUri;
	private HttpClient httpClient;
	private String maintenanceCookieName;

	private MessageFormat beforeUploadFormat = new MessageFormat(bundle.getString("FileUploadCommand.BEFORE_UPLOAD_MSG"));
	private MessageFormat uploadErrorFormat = new MessageFormat(bundle.getString("FileUploadCommand.UPLOAD_ERROR"));
	private MessageFormat afterUploadFormat = new MessageFormat(bundle.getString("FileUploadCommand.AFTER_UPLOAD_MSG"));
	private MessageFormat fileNameOnServerFormat = new MessageFormat(bundle.getString("FileUploadCommand.FILENAME_ON_SERVER_MSG"));
	private MessageFormat uploadedFileArchivedFormat = new MessageFormat(bundle.getString("FileUploadCommand.UPLOAD_FILE_ARCHIVED_MSG"));
	private MessageFormat uploadedFileDeletedFormat = new MessageFormat(bundle.getString("FileUploadCommand.UPLOAD_FILE_DELETED_MSG"));

	/**
	 * Konstruktor für einen Befehl zum Hochladen von Dateien aus dem angegebenen Upload-Verzeichnis.
	 * 
	 * @param clearingUploadDelay ob zusätzlich nach dem Änderungszeitpunkt der Dateien gefiltert wird
	 * @param uploadDir Verzeichnis mit den hochzuladenden Dateien
	 * @param uploadArchiveDir Verzeichnis, in das hochgeladene Dateien kopiert werden; null, wenn nicht archiviert werden soll
	 * @param webServiceBaseUri Uri des Servers, auf den hochgeladen wird
	 * @param httpClient Verbindungsobjekt
	 * @param maintenanceCookieName Name des Wartungs-Cookies, das mit dem Wert true gesendet wird; null, wenn kein Cookie gesendet werden soll
	 */
	public FileUploadCommand(boolean clearingUploadDelay, File uploadDir, File uploadArchiveDir, URI webServiceBaseUri, HttpClient httpClient, String maintenanceCookieName) {
		this.clearingUploadDelay = clearingUploadDelay;
		this.uploadDir = uploadDir;
		this.uploadArchiveDir = uploadArchiveDir;
		this.webServiceBaseUri = webServiceBaseUri;
		this.httpClient = httpClient;
		this.maintenanceCookieName = maintenanceCookieName;
	}

	/**
	 * <p>
	 * Überträgt nacheinander alle Dateien des Upload-Verzeichnisses auf den Ziel-Server. Ist clearingUploadDelay gesetzt,
	 * werden nur Dateien berücksichtigt, die zusätzlich der LastModifiedFileFilter (60000 ms) zulässt.
	 * Erfolgreich hochgeladene Dateien werden ggf. archiviert und anschließend gelöscht.
	 * </p>
	 */
	public void execute() throws IOException {
		FileFilter fileFilter;
		// With the delay flag, the file-only filter is combined with LastModifiedFileFilter at
		// 60000 ms through AggregateFileFilter; without it, only the file-only filter applies.
		if (clearingUploadDelay)
			fileFilter = new AggregateFileFilter(new FileFilter[] { new FileOnlyFileFilter(), new LastModifiedFileFilter(60000L) });
		else 
			fileFilter = new FileOnlyFileFilter();
		File[] uploadableFiles = uploadDir.listFiles(fileFilter);
		// listFiles returns null when the directory does not exist or cannot be read, which aborts
		// the whole run before any upload.
		if (uploadableFiles == null)
			throw new IOException(bundle.getString("FileUploadCommand.UPLOAD_DIR_ACCESS_ERROR"));		
		for (File uploadFile : uploadableFiles) {
			// A fresh PostMethod is created per file, and each is released in the finally below.
			PostMethod httppost = new PostMethod(webServiceBaseUri.toString() + "/upload");
			boolean uploadSuccess = false;
			try {
				log.debug(beforeUploadFormat.format(new Object[] { uploadFile.getName() }));
				// The body is streamed from the file as application/octet-stream.
				RequestEntity entity = new FileRequestEntity(uploadFile, "application/octet-stream");
				httppost.setRequestEntity(entity);
				// The server learns the local file name only through this header.
				httppost.addRequestHeader("Content-Disposition", "attachment; filename=" + uploadFile.getName());
				// Set after Content-Disposition; setRequestHeader replaces any Cookie header
				// already on the method.
				if (maintenanceCookieName != null)
					httppost.setRequestHeader("Cookie", maintenanceCookieName + "=true");
				httpClient.executeMethod(httppost);
				// On an error status uploadSuccess stays false, so the file remains in the upload
				// directory and is listed again by the next execute.
				if (httppost.getStatusCode() >= 400) {
					log.error(uploadErrorFormat.format(new Object[] { httppost.getStatusLine() }));
					// read the response body
					httppost.getResponseBody();
				} else {
					log.debug(afterUploadFormat.format(new Object[] { uploadFile.getName() }));
					final String fileNameOnServer = httppost.getResponseBodyAsString();
					// A body that starts with the error marker means the server did not take the
					// file, so it stays in the upload directory.
					uploadSuccess = !WsClientUtils.isInternalServerError(fileNameOnServer);
					if (!uploadSuccess)
						log.error(uploadErrorFormat.format(new Object[] { "Interner Serverfehler" }));
					else if (fileNameOnServer != null)
						log.debug(fileNameOnServerFormat.format(new Object[] { fileNameOnServer }));
				}
			} catch (IOException ex) {
				// Covers failures from building the entity through reading the response; the file
				// keeps its place and the loop goes on.
				MessageFormat mf = new MessageFormat(bundle.getString("FileUploadCommand.UPLOAD_IO_EXCEPTION"));
				log.error(mf.format(new Object[] { uploadFile.getName() }), ex);
			} finally {
				httppost.releaseConnection(); // release connection back to the connection manager	
			}
			
			// Archiving and deleting happen outside the try, after the connection has been
			// released.
			if (uploadSuccess) {
				if (uploadArchiveDir != null) {
					try {
						IOUtils.copyFile(uploadFile, new File(uploadArchiveDir, uploadFile.getName()));
						log.debug(uploadedFileArchivedFormat.format(new Object[] { uploadFile.getName(), uploadArchiveDir }));
					} catch (IOException ex) {
						// A failed archive copy is only logged; the local file is still deleted
						// below.
						MessageFormat mf = new MessageFormat(bundle.getString("FileUploadCommand.ARCHIVE_UPLOADED_FILE_EXCEPTION"));
						log.error(mf.format(new Object[] { uploadFile.getName() }), ex);
					}
				}
				// If delete fails, the file stays and will be uploaded again by a later execute.
				boolean deleted = uploadFile.delete();
				if (deleted)
					log.debug(uploadedFileDeletedFormat.format(new Object[] { uploadFile.getName() }));
				else {
					MessageFormat mf = new MessageFormat(bundle.getString("FileUploadCommand.DELETE_UPLOADED_FILE_EXCEPTION"));
					log.error(mf.format(new Object[] { uploadFile.getName() }));
				}					
			}
		}
	}

	public String toString() {
		return "FileUploadCommand";
	}
}
