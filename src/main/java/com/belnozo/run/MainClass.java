/*
 * Starts the desktop application. It reads the command-line flags and sets up log4j, sending
 * standard output and error into it. It then picks the front-end language and default locale,
 * shows a splash window, loads the configuration repository, and starts the Chromium engine and
 * home page. The engine and home page start through one helper, so a failed startup can be retried
 * once with a browser extract folder under the system drive's ProgramData. That retry happens only
 * when the configured extract path is "default" or empty. Each final failure shows an error
 * dialog, closes the splash and exits with the exception's hash code as status.
 */
package com.belnozo.run;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;
import com.belnozo.view.jxbrowser.swing.HomePage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.PrintStream;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.swing.SplashWindow;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LOS;
import legacy.smart.util.LRes;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;

public class MainClass {


    /**
     * Holds the open home page; the helper assigns it on every call, so a retry replaces the first
     * attempt's page.
     */
    private static HomePage sHomePage = null;

    private static Category log = Category.getInstance(MainClass.class.getName());

    public static void main(String[] args) {
        // These three values are declared outside the try so the failure handler can call the
        // helper again with the same settings.
        boolean bIsDeveloperMode = false;
        FrontEndLanguage defaultLang = null;
        Localization localization = null;
        try {
            boolean bIsLogEnabled = true;
            // Process command line arguments
            if (args != null && args.length > 0) {
                // Each argument is checked against both flags on its own, so "+d" and "+nolog" can
                // be combined and unknown arguments are ignored.
                for (int i = 0; i < args.length; i++) {
                    String arg = args[i].toLowerCase();
                    if (arg.equalsIgnoreCase("+d")) {
                        bIsDeveloperMode = true;
                    }
                    if (arg.equalsIgnoreCase("+nolog")) {
                        bIsLogEnabled = false;
                    }
                }
            }

            // setup log4j
            if (bIsLogEnabled) {
                // Logging is reconfigured only when this properties file exists in the app data
                // resource folder; otherwise log4j and the standard streams stay as they are.
                File propFile = new File(AppDataProps.get().getAppDataPath() + File.separator + "resource" + File.separator + "log4j.properties");
                if (propFile.exists()) {
                    // The log file path is set as a system property before configure runs, so the
                    // properties file can refer to it through log4j's system property
                    // substitution.
                    System.setProperty("logfile.name", AppDataProps.get().getAppDataPath() + File.separator + "aladdin.log");
                    PropertyConfigurator.configure(propFile.getAbsolutePath());
                    // redirect stderr and stdout into log4j
                    System.setErr(new PrintStream(new LOS(Category.getRoot(), Priority.ERROR), true));
                    // The streams are redirected only after log4j is configured, so their output
                    // goes to the configured appenders: stderr logs at ERROR and stdout at INFO,
                    // with autoflush on.
                    System.setOut(new PrintStream(new LOS(Category.getRoot(), Priority.INFO), true));
                }
            }

            // log system properties on startup
            System.getProperties().list(System.err);

            // set default look for swing components
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            // read language from config. if no language, default
            // language is English
            ConfigProps cp = ConfigProps.get();
            // The configured language is used only when its name and both ISO codes are present;
            // if any is null, English with codes "en" and "us" is used.
            if (cp.getLanguageName() != null && cp.getISO639_a2() != null && cp.getISO3166_a2() != null) {
                defaultLang = new FrontEndLanguage(cp.getLanguageName(), cp.getISO639_a2(), cp.getISO3166_a2());
            } else {
                defaultLang = new FrontEndLanguage("English", "en", "us", true);
            }
            localization = new Localization(defaultLang);
            Locale defaultLocale = null;
            // If building the locale from the language codes throws, the default falls back to US
            // English.
            try {
                defaultLocale = new Locale(defaultLang.iso639_a2, defaultLang.iso3166_a2);
            } catch (Exception ex) {
                defaultLocale = Locale.US;
            }
            // The default locale is set before the splash and any UI are created, so they are
            // built with it.
            Locale.setDefault(defaultLocale);

            // load swing splash window
            SplashWindow.splash(JUtil.getSplashImage());

            // load the current repository
            ConfigRepository.get().getRepository();

            //Start ChromiumEngine and Homepage
            initializeChromiumEngineAndHomepage(bIsDeveloperMode, defaultLang, localization);

        } catch (Exception ex) {
            // Recovery for any startup failure. A configured custom extract path makes the error
            // final; otherwise the extract path is changed and startup is retried once.
            try
            {
                String pathJxBrowser = ConfigProps.get().getJxBrowserExtractPath();
                if(!pathJxBrowser.equalsIgnoreCase("default") && !pathJxBrowser.equalsIgnoreCase(""))
                {
                    System.out.println(ex.toString());
                    String errMsg = ex.toString();
                    // An error whose text names the browser engine's user-data-directory-in-use
                    // exception usually means another instance holds the profile, so it is
                    // replaced by a readable question.
                    if (errMsg.contains("com.teamdev.jxbrowser.engine.UserDataDirectoryAlreadyInUseException"))
                    {
                        errMsg = "Application reported UserDataDirectoryAlreadyInUseException. Has Aladdin already opened in another window?";
                        System.out.println(errMsg);
                    }
                    JOptionPane.showMessageDialog(new JFrame(), errMsg,
                            LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);

                    SplashWindow.disposeSplash();
                    // The exit status is the exception's hash code, so it differs between failures
                    // rather than being a fixed code.
                    System.exit(ex.hashCode());
                }
                else
                {
                    try
                    {
                        System.out.println("Initialization error: " + ex.toString());
                        // Builds the fallback folder from the SystemDrive environment variable, so
                        // a "C:" value gives a path under "C:\ProgramData".
                        String newPathJxBrowser = System.getenv("SystemDrive") + "\\ProgramData\\Aladdin\\JxBrowser";
                        ConfigProps.get().setJxBrowserExtractPath(newPathJxBrowser);

                        // rebuild ChromiumEngine with the new extract path
                        ChromiumEngine.removeInstance();

                        // This is the only retry; if it also fails, the inner catch reports the
                        // error and exits.
                        initializeChromiumEngineAndHomepage(bIsDeveloperMode, defaultLang, localization);
                    }
                    catch (Exception exAgain)
                    {
                        System.out.println(exAgain.toString());
                        String errMsgAgain = exAgain.toString();
                        if (errMsgAgain.contains("com.teamdev.jxbrowser.engine.UserDataDirectoryAlreadyInUseException"))
                        {
                            errMsgAgain = "Application reported UserDataDirectoryAlreadyInUseException. Has Aladdin already opened in another window?";
                            System.out.println(errMsgAgain);
                        }
                        JOptionPane.showMessageDialog(new JFrame(), errMsgAgain,
                                LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);

                        SplashWindow.disposeSplash();
                        System.exit(exAgain.hashCode());
                    }
                }
            }
            catch (Exception exAgain)
            {
                // This is reached when reading the config or showing the dialog throws. It prints
                // the error, shows the bad app data path message and exits.
                System.out.println(exAgain.toString());
                JOptionPane.showMessageDialog(new JFrame(), LRes.getString("APP_DATA_BAD_PATH"),
                        LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);

                SplashWindow.disposeSplash();
                System.exit(exAgain.hashCode());
            }
        }

    }

    /**
     * Starts the engine with the developer flag and language, builds the home page with the
     * localization, registers the close listener and only then opens the page, so a close can
     * never occur before the listener exists.
     */
    private static void initializeChromiumEngineAndHomepage(boolean bIsDeveloperMode, FrontEndLanguage defaultLang, Localization localization)
    {
        //Start ChromiumEngine
        ChromiumEngine.getInstance().start(bIsDeveloperMode, defaultLang);
        // open home page
        sHomePage = new HomePage(localization);
        sHomePage.addPropertyChangeListener("HOME_PAGE_CLOSED",
                new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        try {
                            // Closing the home page shuts down the engine and ends the JVM with
                            // status 0; if shutdown throws, the error is shown and the process
                            // exits with the exception's hash code.
                            ChromiumEngine.getInstance().shutdown();
                            // close system
                            System.exit(0);
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            String errMsg = ex.toString();

                            JOptionPane.showMessageDialog(new JFrame(), errMsg,
                                    LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.ERROR_MESSAGE);

                            SplashWindow.disposeSplash();
                            System.exit(ex.hashCode());
                        }
                    }
                });
        sHomePage.openPage();
    }
}
