/*
 * Command-line entry point that checks a nine-character SSN argument, sets console and file
 * logging from the argument count, and stores the credentials and hosts in singletonController. It
 * then requests the return over HTTP. Each JSON line of the response is loaded into taxReturnData,
 * its images are downloaded and a text file named after PSSN is written to the app directory. The
 * static writer fields are shared by logMessage and logError, and each call reopens and closes
 * them.
 */
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class sample {
	/**
	 * Set only when the SSN length check fails, and it stops the retrieve step in main.
	 */
	private static Boolean bError = false;
	private static Boolean bFileOpen = false;
	private static FileWriter ofw = null;
	private static File file = null;
	private static BufferedWriter obw = null;
	private static Boolean bLogMessages;
	private static Boolean bScreenDump;
	private static singletonController gGlobals;
	private static taxReturnData gData;
	private static Boolean bBypass;

	static {
		gGlobals = singletonController.getInstance();
		gData = taxReturnData.getInstance();
		bBypass = false;
	}

	public static void main(String[] args) {
		String loginName = "";
		String password = "";
		String baseURL = "";
		String currentDir = "C:\\xlink20";
		String ssnToRetrieve = "";
		String taxYear = "";
		String imageUser = "";
		String imageUrl = "";

		bScreenDump = true;
		// Arguments 0 to 2 are read below, so fewer than three arguments throw
		// ArrayIndexOutOfBoundsException before anything else runs.
		bLogMessages = args.length == 10 || args.length == 9;

		logMessage("\nArguments passed.");
		loginName = args[1];
		password = args[2];
		ssnToRetrieve = args[0];
		// A -D system property overrides each default host.
		baseURL = System.getProperty("baseURL", "service.example");
		currentDir = "C:\\xlink20";

		imageUser = "ftpuser@service.example";
		imageUrl = System.getProperty("imageUrl", "203.0.113.10");

		logMessage("\nssnToRetrieve: " + ssnToRetrieve);
		// Only the length is checked, and dashes are not allowed because retrieveReturn splits the
		// digits as 3, 2 and 4.
		if (ssnToRetrieve.length() != 9) {
			logError("Social Security Number is not valid.");
			bError = true;
		}

		/* log and screen dump */
		if (args.length == 10) {
			bLogMessages = true;
			bScreenDump = true;
		}
		/* log dump only */
		else if (args.length == 9) {
			bLogMessages = true;
			bScreenDump = false;
		}
		/* no file dump */
		else {
			bLogMessages = false;
			bScreenDump = false;
		}

		Calendar now = Calendar.getInstance(TimeZone.getDefault());
		// The tax year is always the current calendar year minus one.
		int year = now.get(Calendar.YEAR) - 1;

		taxYear = Integer.toString(year);
		gGlobals.setTaxYear(taxYear);

		logMessage("\nloginName: " + loginName);
		logMessage("\npassword: ********");
		logMessage("\nssnToRetrieve: " + ssnToRetrieve);
		logMessage("\nbaseURL: " + baseURL);
		logMessage("\bError: " + bError);

		if (!bError) {
			gGlobals.setUserName(loginName);
			gGlobals.setPassword(password);
			// Also rebuilds the base URL that getReturnURL uses, so it must run before
			// retrieveReturn.
			gGlobals.setBaseWebsite(baseURL);
			gGlobals.setBaseWorkingDir(currentDir);
			gGlobals.setImageUser(imageUser);
			gGlobals.setImageUrl(imageUrl);

			logMessage("\n----retrieveReturn: ");
			retrieveReturn(loginName, password, ssnToRetrieve);

		}
		try {
			if (bLogMessages) {
				// Closes the writer left by the last logMessage or logError call, which already
				// closed it, and closing a closed BufferedWriter has no effect.
				obw.close();
			}
		} catch (Exception Ex) {
			logError(Ex.toString());
		}
	}

	/**
	 * Each call opens, writes and closes the file, so every message reaches disk at once. No line
	 * break is added, so callers prefix "\n".
	 */
	public static void logMessage(String message) {
		if (bScreenDump) {
			System.out.println(message);
		}
		if (!bLogMessages) {
			return;
		}
		try {
			file = new File("logfile.txt");
			ofw = new FileWriter(file.getAbsoluteFile(), true);
			obw = new BufferedWriter(ofw);
			obw.write(message);
			obw.close();
		} catch (Exception Ex) {
			logError(Ex.toString());
		}
	}

	/**
	 * Appends the message as given, with no timestamp or line break, and ignores the logging
	 * flags.
	 */
	public static void logError(String message) {
		try {
			file = new File("utilityError.txt");
			ofw = new FileWriter(file.getAbsoluteFile(), true);
			obw = new BufferedWriter(ofw);
			obw.write(message);
			obw.close();
		} catch (Exception Ex) {
			System.err.println(Ex.toString());
		}
	}

	public static void retrieveReturn(String loginName, String password,
			String ssnToRetrieve) {
		String lsUrl;
		JsonObject o;
		Gson gson = new Gson();
		// getReturnURL already carries the user and pwd query, so for example SSN 123456789
		// appends &return=123-45-6789.
		lsUrl = gGlobals.getReturnURL() + "&return=";
		lsUrl += ssnToRetrieve.substring(0, 3) + "-";
		lsUrl += ssnToRetrieve.substring(3, 5) + "-";
		lsUrl += ssnToRetrieve.substring(5, 9);

		// the request URL carries the password, so it is masked before logging
		String logUrl = lsUrl.replaceAll("&pwd=[^&]*", "&pwd=****");

		logMessage("\n----retrieveReturn lsUrl: " + logUrl);
		logMessage(logUrl);
		try {
			URI uri = new URI(lsUrl);
			CloseableHttpClient client = HttpClientBuilder.create().build();
			HttpGet request = new HttpGet(uri);
			CloseableHttpResponse response = client.execute(request);
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			String readLine = "";

			// Each response line is parsed as a separate JSON object, so one request can produce
			// several output files.
			while ((readLine = rd.readLine()) != null) {

				o = gson.fromJson(readLine, JsonObject.class);
				if (o != null) {
					// If there is no "dmd" member, getAsJsonObject returns null and the chained
					// get throws, which ends the loop in the outer catch.
					if (o.getAsJsonObject("dmd").get("Error") != null) {
						String s1 = o.getAsJsonObject("dmd")
								.get("Error").getAsString();
						System.out.println(s1);
						logMessage(s1);
					} else {
						System.out.println(o);
						gData.loadData(o);
						// Download Taxpayer and spouse Images
						gData.downloadImages();

						// The name uses PSSN as read after loadData, e.g. 123456789 gives the app
						// directory plus \123456789.txt.
						String fileName = gData.PSSN + ".txt";
						String fName = gGlobals.getAppDirectory() + "\\"
								+ fileName;

						gData.buildOutputFile(fName);

						// Success is judged only by the file existing afterwards, so a file left
						// from an earlier run also counts.
						if (FileOrDirectoryExists(fName)) {
							logMessage("successfully created file.");
						} else {
							logMessage("error creating file");
						}

					}

				}

				else {
					logMessage("\n----retrieveReturn error, o is null: ");
				}
			}
		} catch (Exception Ex) {
			// Any exception stops processing of all remaining lines, and nothing reaches main.
			logError("----retrieveReturn Exception caught : "
					+ Ex.toString());
		}

	}

	/**
	 * Also returns true when the path is a directory.
	 */
	public static Boolean FileOrDirectoryExists(String path) {
		File fileOrDir = new File(path);
		if (fileOrDir.exists()) {

			/*
			 * file or directory exists
			 */
			return true;
		}
		return false;
	}
}
