/*
 * Holds process-wide settings in one lazily created instance shared by sample and downloadFile:
 * site host, login credentials, working directory, FTP host and user, and tax year. The login and
 * return URLs are derived from the base website, so setBaseWebsite and the credentials must be set
 * before those URLs are read.
 */
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class singletonController {
	private static singletonController instance = null;
	private String gBaseWebsite = "";
	/**
	 * Empty until setBaseWebsite runs, so the URL getters return just the page name before then.
	 */
	private String gBaseURL = "";
	private String gLoginPage = "serviceUser.php";
	private String gReturnPage = "serviceUtility.php";
	private String gTaxYear = "";
	private String gXlinkPath = "";
	private String gXlinkParams = "1040\\startup EXEC:dlgimprt";
	private String gXlinkuser = "";
	private String gXlinkPwd = "";
	private String username;
	private String password;
	private String email;
	private String gImageUser = "";
	private String gImageUrl = "";

	/**
	 * Protected so that callers outside the package or subclasses go through getInstance.
	 */
	protected singletonController() {

	}

	public static singletonController getInstance() {
		if (instance == null) {
			instance = new singletonController();
		}
		return instance;
	}

	public void setBaseWebsite(String news) {
		gBaseWebsite = news;
		setBaseURL();
	}

	/**
	 * Writes the same field as setXlinkPath, and getAppDirectory returns whichever ran last.
	 */
	public void setBaseWorkingDir(String news) {
		gXlinkPath = news;
	}

	private void setBaseURL() {
		// The value is the https scheme, then the host, then a fixed service path ending in a
		// slash, so a page name can be appended directly.
		gBaseURL = "https://" + gBaseWebsite
				+ "/administrator/components/com_cpamanager/service/";
	}

	public void setXlinkPath(String str) {
		gXlinkPath = str;
	}

	public void setUserName(String str) {
		username = str;
	}

	public void setEmail(String str) {
		email = str;
	}

	public void setPassword(String str) {
		password = str;
	}

	public void setXlinkUser(String str) {
		gXlinkuser = str;
	}

	public void setXlinkPwd(String str) {
		gXlinkPwd = str;
	}

	public void setTaxYear(String str) {
		gTaxYear = str;
	}

	public void setImageUser(String str) {
		gImageUser = str;
	}
	
	public void setImageUrl(String str) {
		gImageUrl = str;
	}	
	public String getUserName() {
		return username;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getLoginURL() {
		return gBaseURL + gLoginPage;
	}

	public String getReturnURL() {
		// Both values are URL-encoded as UTF-8, so for example a&b becomes a%26b and cannot split
		// the query. A null username or password makes URLEncoder throw NullPointerException.
		return gBaseURL + gReturnPage + "?user=" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&pwd="
				+ URLEncoder.encode(password, StandardCharsets.UTF_8);
	}

	public String getImageUser() {
		return gImageUser;
	}

	public String getAppDirectory() {
		return gXlinkPath;
	}

	public String getAppParams() {
		// A fixed string that no setter changes.
		return gXlinkParams;
	}

	public String getXlinkUser() {
		return gXlinkuser;
	}

	public String getXlinkPwd() {
		return gXlinkPwd;
	}

	public String getBaseWebsite() {
		return gBaseWebsite;
	}

	public String getTaxYear() {
		return gTaxYear;
	}
	
	public String getImageUrl() {
		return gImageUrl;
	}	
}
