/*
 * Downloads one file over FTP into a local directory, using the host and user name held in the
 * shared singletonController, and reports the result as a boolean. Any exception ends the attempt
 * and is appended, with a timestamp, to an error file instead of being thrown, so callers only
 * ever see true or false.
 */
import it.sauronsoftware.ftp4j.FTPClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class downloadFile {
	private static singletonController gGlobals;

	static {
		gGlobals = singletonController.getInstance();
	}

	public boolean getFile(String sfileName, String sdirName) {
		FTPClient client = new FTPClient();
		String sFileAndPath;
		String imageUrl;
		String imageUser;

		try {
			// The local target joins the directory and the name with a backslash, e.g. directory
			// C:\xlink20 and a.jpg give C:\xlink20\a.jpg. The remote side uses only the bare name.
			sFileAndPath = sdirName + "\\" + sfileName;

			imageUrl = gGlobals.getImageUrl();
			imageUser = gGlobals.getImageUser();
			// Selects active mode rather than passive for the data connection.
			client.setPassive(false);
			client.connect(imageUrl);
			client.login(imageUser, "<FTP_PASSWORD>");
			client.download(sfileName, new File(sFileAndPath));
			client.disconnect(true);

		} catch (Exception ex) {
			logError(ex.toString());
			// A failed connect, login or transfer all land here, so the caller gets false.
			return false;
		}
		return true;
	}

	public static void logError(String eMessage) {
		String filename;
		SimpleDateFormat ft = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date dt = new Date();
		FileWriter fw = null;
		BufferedWriter bw = null;
		File infile = null;

		try {
			filename = "utilityError.txt";
			infile = new File(filename);
			// The second argument opens the file in append mode, and the relative name resolves
			// against the process working directory.
			fw = new FileWriter(infile.getAbsoluteFile(), true);
			bw = new BufferedWriter(fw);
			bw.write(ft.format(dt));
			bw.write(" - " + eMessage
					+ System.getProperty("line.separator"));
			bw.close();

		} catch (Exception ex) {
			System.out.println(ft.format(dt) + ex.toString() + "\\r\\n");
		}
	}

}
