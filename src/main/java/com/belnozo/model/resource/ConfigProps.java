/*
 * Loads a key/value properties file from the application data directory into one lazily created
 * shared instance, and offers string, int, boolean and set getters with matching setters over it.
 * Setters only change the in-memory Properties, and nothing reaches disk until Save() rewrites the
 * whole file. Every getter goes through getString, which looks first in the static localValue map,
 * then in the loaded file, then falls back to a per-key default, and trims the result. Two static
 * helpers map a file extension to the key that stores the last directory used for that kind of
 * file.
 */
package com.belnozo.model.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

public class ConfigProps {

	/**
	 * Filled by the constructor from the file; every getter and setter reads or writes this
	 * object.
	 */
	private Properties mProp = null;
	/**
	 * Computed once, when the instance is built, from the path AppDataProps reports.
	 */
	private String mConfigFileName = AppDataProps.get().getAppDataPath() + File.separator + "config.properties";

	/**
	 * Shared by all callers; a non-empty entry here takes precedence over the file value in
	 * getString.
	 */
	private static final Map<String, String> localValue = new HashMap<>();

	/**
	 * Created on the first call to get() and reused afterwards.
	 */
	private static ConfigProps singleton;

	/**
	 * Default for the FRSCustomButtons key: three newline-separated entries, each a localized
	 * label followed by three semicolon-separated fields. The labels come from LRes when the class
	 * is first loaded.
	 */
	private static String defaultFRSCustomButtonsText = LRes.getString("ACT_TERMINAL_COMMAND_ERASE_EVENTS_AND_STATISTICS") + ";0024;0;0" + "\n" + LRes.getString("ACT_TERMINAL_COMMAND_READ_INTERFACE") + ";00110001;0;1"
			+ "\n" + LRes.getString("ACT_TERMINAL_COMMAND_READ_TAG") + ";0011;2;2";

	/**
	 * Private so that instances come only through get().
	 */
	private ConfigProps() {
		boolean bCreated = false;

		try {
			File f = new File(mConfigFileName);

			// Creates dir if needed
			File dir = f.getParentFile();
			// A failure here throws IllegalStateException, which none of the catch clauses below
			// handle.
			if (dir != null && !dir.exists()) {
				if (!dir.mkdirs()) {
					throw new IllegalStateException("Couldn't create dir: " + dir);
				}
			}

			// True when the file already existed before this run; a newly created empty file leads
			// to the defaults being written in the finally block.
			bCreated = f.exists();
			if (!bCreated) {
				f.createNewFile();
			}

			try (FileInputStream finput = new FileInputStream(f)) {
				mProp = new Properties();

				mProp.load(finput);
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			// Runs only for a newly created file, and also runs if loading threw. The defaults are
			// saved right away, so the next start finds them in the file.
			if (!bCreated) {
				setPrimaryZoomLevel("100");
				setSecondaryZoomLevel("100");
				setLanguageName("English");
				setISO639_a2("en");
				setISO3166_a2("us");
				setFRSCustomButtons(defaultFRSCustomButtonsText);
				setJxBrowserExtractPath("default");
				setAutomaticUpdates("true");
				Save();
			}
		}
	}

	public static ConfigProps get() {
		if (singleton == null) {
			singleton = new ConfigProps();
		}
		return singleton;
	}

	/**
	 * Returns {lastDirectory, extension} for the first known extension found anywhere in the name,
	 * tested in the order pdf, txt, tex, xml, rtf, ule, csv. For example, "out.pdf.txt" yields
	 * "pdf". With no match, both elements are empty strings. The directory element can be null
	 * when none was stored, because those getters default to null. A null name returns null.
	 */
	public static String[] get_PreDirectoryPath_ExtensionFile(String inputFile) {

		String[] out_PreDirPath_ExtFile = new String[2];
		String previousDirectoryPath = "";
		String fileExtension = "";

		if (inputFile != null) {
			if (inputFile.contains(".pdf")) {
				fileExtension = "pdf";
				previousDirectoryPath = get().getLastSavedPDF();

			} else if (inputFile.contains(".txt")) {
				fileExtension = "txt";
				previousDirectoryPath = get().getLastSavedTXT();

			} else if (inputFile.contains(".tex")) {
				fileExtension = "tex";
				previousDirectoryPath = get().getLastSavedTEX();

			} else if (inputFile.contains(".xml")) {
				fileExtension = "xml";
				previousDirectoryPath = get().getLastSavedXML();

			} else if (inputFile.contains(".rtf")) {
				fileExtension = "rtf";
				previousDirectoryPath = get().getLastSavedRTF();

			} else if (inputFile.contains(".ule")) {
				fileExtension = "ule";
				previousDirectoryPath = get().getLastSavedULE();

			} else if (inputFile.contains(".csv")) {
				fileExtension = "csv";
				previousDirectoryPath = get().getLastSavedCSV();
			}
			out_PreDirPath_ExtFile[0] = previousDirectoryPath;
			out_PreDirPath_ExtFile[1] = fileExtension;
			return out_PreDirPath_ExtFile;
		}
		return null;
	}

	/**
	 * Counterpart of get_PreDirectoryPath_ExtensionFile: pass the extension from its second
	 * element. Only memory changes, so call Save() to persist. Unknown extensions are ignored. A
	 * null targetFile throws NullPointerException from the switch.
	 */
	public static void saveLastPath(String targetFile, String directoryPath) {

		switch (targetFile) {
		case "pdf":
			get().setLastSavedPDF(directoryPath);
			break;

		case "txt":
			get().setLastSavedTXT(directoryPath);
			break;

		case "tex":
			get().setLastSavedTEX(directoryPath);
			break;

		case "xml":
			get().setLastSavedXML(directoryPath);
			break;

		case "rtf":
			get().setLastSavedRTF(directoryPath);
			break;

		case "ule":
			get().setLastSavedULE(directoryPath);
			break;

		case "csv":
			get().setLastSavedCSV(directoryPath);
			break;

		default:
			break;
		}

	}

	/**
	 * Writes every property in mProp to the file, replacing its previous contents. It returns
	 * false after printing the trace if the file cannot be opened or written.
	 */
	public boolean Save() {
		try {
			File f = new File(mConfigFileName);
			boolean bCreated = f.exists();
			if (!bCreated) {
				f.createNewFile();
			}

			try (FileOutputStream fout = new FileOutputStream(f)) {
				mProp.store(fout, "");
			}
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
			return false;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Absent key yields "true"; the value is returned as text, not parsed.
	 */
	public String getHttpProxyAuto() {
		return getString("HttpProxyAuto", "true");
	}

	public void setHttpProxyAuto(String sValue) {
		mProp.setProperty("HttpProxyAuto", sValue);
	}

	public String getHttpProxyHost() {
		return getString("HttpProxyHost", "");
	}

	public void setHttpProxyHost(String sValue) {
		mProp.setProperty("HttpProxyHost", sValue);
	}

	public String getHttpProxyPort() {
		return getString("HttpProxyPort", "");
	}

	public void setHttpProxyPort(String sValue) {
		mProp.setProperty("HttpProxyPort", sValue);
	}

	public String getHttpProxyUser() {
		return getString("HttpProxyUser", "");
	}

	public void setHttpProxyUser(String sValue) {
		mProp.setProperty("HttpProxyUser", sValue);
	}

	public String getHttpProxyPass() {
		return getString("HttpProxyPass", "");
	}

	public void setHttpProxyPass(String sValue) {
		mProp.setProperty("HttpProxyPass", sValue);
	}

	public String getISO639_a2() {
		// Absent key yields null (see getString).
		return getString("ISO639_a2", null);
	}

	public void setISO639_a2(String sValue) {
		mProp.setProperty("ISO639_a2", sValue);
	}

	public String getISO3166_a2() {
		return getString("ISO3166_a2", null);
	}

	public void setISO3166_a2(String sValue) {
		mProp.setProperty("ISO3166_a2", sValue);
	}

	public String getLanguageName() {
		return getString("LanguageName", null);
	}

	public void setLanguageName(String sValue) {
		mProp.setProperty("LanguageName", sValue);
	}

	public String getLastFirmwareFile() {
		return getString("LastFirmwareFile", null);
	}

	public void setLastFirmwareFile(String sValue) {
		mProp.setProperty("LastFirmwareFile", sValue);
	}

	public String getLastMacroFile() {
		return getString("LastMacroFile", null);
	}

	public void setLastMacroFile(String sValue) {
		mProp.setProperty("LastMacroFile", sValue);
	}

	public String getLastSavedImage() {
		return getString("LastSavedImage", null);
	}

	public void setLastSavedImage(String sValue) {
		mProp.setProperty("LastSavedImage", sValue);
	}

	public String getLastSavedReportPDF() {
		return getString("LastSavedReportPDF", null);
	}

	public void setLastSavedReportPDF(String sValue) {
		mProp.setProperty("LastSavedReportPDF", sValue);
	}

	public String getLastSavedPDF() {
		return getString("LastSavedPDF", null);
	}

	public void setLastSavedPDF(String sValue) {
		mProp.setProperty("LastSavedPDF", sValue);
	}

	public String getLastSavedTXT() {
		return getString("LastSavedTXT", null);
	}

	public void setLastSavedTXT(String sValue) {
		mProp.setProperty("LastSavedTXT", sValue);
	}

	public String getLastSavedTEX() {
		return getString("LastSavedTEX", null);
	}

	public void setLastSavedTEX(String sValue) {
		mProp.setProperty("LastSavedTEX", sValue);
	}

	public String getLastSavedXML() {
		return getString("LastSavedXML", null);
	}

	public void setLastSavedXML(String sValue) {
		mProp.setProperty("LastSavedXML", sValue);
	}

	public String getLastSavedRTF() {
		return getString("LastSavedRTF", null);
	}

	public void setLastSavedRTF(String sValue) {
		mProp.setProperty("LastSavedRTF", sValue);
	}

	public String getLastSavedULE() {
		return getString("LastSavedULE", null);
	}

	public void setLastSavedULE(String sValue) {
		mProp.setProperty("LastSavedULE", sValue);
	}

	public String getLastSavedCSV() {
		return getString("LastSavedCSV", null);
	}

	public void setLastSavedCSV(String sValue) {
		mProp.setProperty("LastSavedCSV", sValue);
	}

	public String getAutomaticUpdates() {
		return getString("AutomaticUpdates", "true");
	}

	public void setAutomaticUpdates(String sValue) {
		mProp.setProperty("AutomaticUpdates", sValue);
	}

	/**
	 * A missing key makes getString return ".PrimaryZoomLevel", which fails parseInt, as does any
	 * non-numeric text. Either way the result is 100, and "100" is written back into memory but
	 * not saved.
	 */
	public int getPrimaryZoomLevel() {
		String sValue = getString("PrimaryZoomLevel");
		int iValue = 100;
		try {
			iValue = Integer.parseInt(sValue);
		} catch (Exception ex) {
			iValue = 100;
			setPrimaryZoomLevel("100");
			ex.printStackTrace();
		}

		return iValue;
	}

	public void setPrimaryZoomLevel(String sValue) {
		mProp.setProperty("PrimaryZoomLevel", sValue);
	}

	/**
	 * Same fallback as getPrimaryZoomLevel: missing or unparsable text gives 100 and stores "100"
	 * in memory.
	 */
	public int getSecondaryZoomLevel() {
		String sValue = getString("SecondaryZoomLevel");
		int iValue = 100;
		try {
			iValue = Integer.parseInt(sValue);
		} catch (Exception ex) {
			iValue = 100;
			setSecondaryZoomLevel("100");
			ex.printStackTrace();
		}

		return iValue;
	}

	public void setSecondaryZoomLevel(String sValue) {
		mProp.setProperty("SecondaryZoomLevel", sValue);
	}

	/**
	 * True only for "true", "1" or "vero", in any case. A missing key gives ".SecureUser", which
	 * is false.
	 */
	public boolean getSecureUser() {
		return getBoolean("SecureUser");
	}

	/**
	 * Stores the literal strings "true" or "false", which getBoolean reads back.
	 */
	public void setSecureUser(boolean bValue) {
		if (bValue) {
			mProp.setProperty("SecureUser", "true");
		} else {
			mProp.setProperty("SecureUser", "false");
		}
	}

	public String getSecurityKey() {
		return getString("SecurityKey", "");
	}

	public void setSecurityKey(String sValue) {
		mProp.setProperty("SecurityKey", sValue);
	}

	public String getJxBrowserExtractPath() {
		return getString("JxBrowserExtractPath", "default");
	}

	public void setJxBrowserExtractPath(String sValue) {
		mProp.setProperty("JxBrowserExtractPath", sValue);
	}

	/**
	 * Splits the stored text on ';'. StringUtils.split drops empty tokens, so "a;;b;a" yields {a,
	 * b}. Each call builds a new set, so changing it does not affect the stored value.
	 */
	public Set<String> getIpBlacklist() {
		String sValue = getString("IpBlacklist", "");
		if (sValue.contentEquals("")) {
			return new HashSet<String>();
		}
		try {
			return new HashSet<String>(Arrays.asList(StringUtils.split(sValue, ";")));
		} catch (Exception e) {
			return new HashSet<String>();
		}
	}

	/**
	 * If the key is absent, the built-in three-entry default is returned.
	 */
	public String getFRSCustomButtons() {
		return getString("FRSCustomButtons", defaultFRSCustomButtonsText);
	}

	public void setFRSCustomButtons(String sValue) {
		mProp.setProperty("FRSCustomButtons", sValue);
	}

	public String getHHSCustomButtons() {

		return getString("HHSCustomButtons", "");
	}

	public void setHHSCustomButtons(String sValue) {
		mProp.setProperty("HHSCustomButtons", sValue);
	}

	/**
	 * Parsed the same way as getIpBlacklist: semicolon-separated, empty tokens dropped, duplicates
	 * merged into one set.
	 */
	public Set<String> getIpWhitelist() {
		String sValue = getString("IpWhitelist", "");
		if (sValue.contentEquals("")) {
			return new HashSet<String>();
		}
		try {
			return new HashSet<String>(Arrays.asList(StringUtils.split(sValue, ";")));
		} catch (Exception e) {
			return new HashSet<String>();
		}
	}

	/**
	 * Prendo localValue se contiene già un valore, altrimenti processo la stringa
	 * da config.properties
	 */
	public String getString(String key) {
		// The default "." + key means a missing key returns text such as ".SecureUser" rather than
		// null. The typed getters treat that text as invalid.
		return getString(key, "." + key);
	}

	/**
	 * Prendo localValue se contiene già un valore, altrimenti processo la stringa
	 * da config.properties
	 */
	private String getString(String key, String _default) {
		try {
			String text = localValue.get(key);
			// An empty string in localValue counts as absent, so the file value is used instead.
			if (StringUtils.isEmpty(text)) {
				text = mProp.getProperty(key, _default);
			}

			// If the key is missing and the default is null, trim throws NullPointerException. The
			// catch below then prints a trace and returns that null default.
			return text.trim();

		} catch (Exception e) {
			e.printStackTrace();
			return _default;
		}
	}

	/**
	 * Any value other than the three accepted spellings, including blank or missing, gives false.
	 */
	private boolean getBoolean(String key) {
		boolean r = false;
		String s = getString(key);
		if (StringUtils.isNotBlank(s) && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("1") || s.equalsIgnoreCase("vero"))) {
			r = true;
		}

		return r;
	}
}
