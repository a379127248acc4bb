/*
 * Keeps one shared pair of JxBrowser engines, primary and secondary, each with one current
 * browser, and maps their zoom levels to and from the percentage numbers stored in ConfigProps.
 * start() reads the secure-mode flag and default zooms and creates whichever engine is missing.
 * shutdown() saves the current zooms and closes both engines, and removeInstance() drops the
 * shared instance so getInstance() builds a new one. The browser getters reuse the current browser
 * while the same caller class name asks for it, and replace it when another name does. Most
 * getters need start() to have run first, since they use the engines or browsers it creates.
 */
package com.belnozo.controller.system;

import com.belnozo.controller.security.SecurityHandler;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.view.jxbrowser.swing.ExpandableTerminalPage;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.Language;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.zoom.Zoom;
import com.teamdev.jxbrowser.zoom.ZoomLevel;
import com.teamdev.jxbrowser.zoom.ZoomLevels;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Category;

public class ChromiumEngine
{
    //Attributes
    private static ChromiumEngine sInstance = null;
    private Engine mJxPrimaryEngine = null;
    private Engine mJxSecondaryEngine = null;
    private Browser mJxPrimaryBrowser = null;
    /**
     * Caller class name tied to the current primary browser; it starts as "", so
     * getPrimaryBrowser("") right after start() returns the browser start() created.
     */
    private String  mPrimaryLoaderName = "";
    private Browser mJxSecondaryBrowser = null;
    /**
     * Same rule for the secondary browser; getSecondaryBrowserZoom also resets it to "" when it
     * has to create a browser.
     */
    private String  mSecondaryLoaderName = "";
    private boolean mIsDeveloperMode = false;
    /**
     * Set from the config only when the security key validates; otherwise it keeps its earlier
     * value, which is false on a new instance.
     */
    private boolean mIsFRSSecureMode = false;
    private boolean mIsSuperUserMode = false;
    /**
     * Engine default zooms for browsers created later, set from the config in start() and from the
     * live browsers in SaveAllDefaultZoomLevels.
     */
    private ZoomLevel mPrimaryDefaultZoomLevel;
    private ZoomLevel mSecondaryDefaultZoomLevel;

    private ZoomLevels mJxPrimaryZoomLevels = null;
    private ZoomLevels mJxSecondaryZoomLevels = null;

    protected static Category log = Category.getInstance(ChromiumEngine.class.getName());

    /**
     * Private Constructor
     */
    private ChromiumEngine() {}

    /**
     * Get instance
     */
    public static ChromiumEngine getInstance()
    {
        // The instance is created lazily on the first call, and again on the first call after
        // removeInstance.
        if (sInstance == null)
        {
            sInstance = new ChromiumEngine();
        }

        return sInstance;
    }

    public static void removeInstance()
    {
        if (sInstance != null)
        {
            // Only references are dropped here and the engines are not closed, so shutdown() has
            // to run first for them to be closed.
            sInstance.mJxPrimaryEngine = null;
            sInstance.mJxSecondaryEngine = null;
            sInstance.mJxPrimaryBrowser = null;
            sInstance.mPrimaryLoaderName = "";
            sInstance.mJxSecondaryBrowser = null;
            sInstance.mSecondaryLoaderName = "";

            sInstance = null;
        }
    }

    /**
     * Start
     */
    public boolean start(boolean bIsDevMode, FrontEndLanguage lang)
    {
        mIsDeveloperMode = bIsDevMode;

        try
        {
            String securityKey = ConfigProps.get().getSecurityKey();
            String computerToken = SecurityHandler.getUnprocessedComputerToken();
            // A failed check, a missing volume serial or any other exception leaves
            // mIsFRSSecureMode unchanged.
            if (SecurityHandler.isValidKey(securityKey, computerToken))
            {
                mIsFRSSecureMode = ConfigProps.get().getSecureUser();
            }
        }
        catch (Exception e)
        {
            log.debug("Failed to retrieve secure mode state. Default to false.");
            log.debug(e);
        }

        // Configured numbers are rounded up to a JxBrowser level, e.g. 60 becomes P_67.
        int iDefaultZoomLevel = ConfigProps.get().getPrimaryZoomLevel();
        mPrimaryDefaultZoomLevel = convertToZoomLevel(iDefaultZoomLevel);

        iDefaultZoomLevel = ConfigProps.get().getSecondaryZoomLevel();
        mSecondaryDefaultZoomLevel = convertToZoomLevel(iDefaultZoomLevel);

        String jxBrowserExtractPath = ConfigProps.get().getJxBrowserExtractPath();

        // Each engine is built only when absent, so a second start() re-reads the flags and
        // default zooms but does not apply the new defaults to engines that already exist.
        if (mJxPrimaryEngine == null)
        {
            EngineOptions options = null;

            // "default" or an empty path, in any case, leaves the Chromium directory to the
            // library. Any other value is used as the Chromium directory, and for the primary
            // engine only its CrashReports subfolder becomes the crash dump directory.
            if (jxBrowserExtractPath.equalsIgnoreCase("default") || jxBrowserExtractPath.equalsIgnoreCase(""))
            {
                // Only the primary engine keeps user data, in jxBrowserData under the app data
                // path. Language falls back to US English when Language.of returns an empty
                // Optional for the front-end codes.
                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .userDataDir(Paths.get(AppDataProps.get().getAppDataPath() + File.separator +"jxBrowserData"))
                        .language( Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .build();
            }
            else
            {
                Path pathJxBrowser = Paths.get(jxBrowserExtractPath);

                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .chromiumDir(pathJxBrowser)
                        .userDataDir(Paths.get(AppDataProps.get().getAppDataPath() + File.separator +"jxBrowserData"))
                        .language( Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .build();

                String crashReportsFolder = pathJxBrowser + "/CrashReports";
                System.setProperty("jxbrowser.crash.dump.dir", crashReportsFolder);
            }

            mJxPrimaryEngine = Engine.newInstance(options);

            mJxPrimaryBrowser = mJxPrimaryEngine.newBrowser();
            // Clearing the field on close lets the getters see that no browser is open; the
            // secondary engine follows the same pattern.
            mJxPrimaryBrowser.on(BrowserClosed.class, (BrowserClosed event) -> { mJxPrimaryBrowser = null; });

            mJxPrimaryZoomLevels = mJxPrimaryEngine.zoomLevels();
            mJxPrimaryZoomLevels.defaultLevel(mPrimaryDefaultZoomLevel);
        }
        if (mJxSecondaryEngine == null)
        {
            EngineOptions options = null;

            if (jxBrowserExtractPath.equalsIgnoreCase("default") || jxBrowserExtractPath.equalsIgnoreCase(""))
            {
                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .language( Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .build();

            }
            else
            {
                Path pathJxBrowser = Paths.get(jxBrowserExtractPath);

                options = EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
                        .licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
                        .chromiumDir(pathJxBrowser)
                        .language( Language.of(lang.iso639_a2, lang.iso3166_a2).orElse(Language.ENGLISH_US))
                        .build();
            }

            mJxSecondaryEngine = Engine.newInstance(options);

            mJxSecondaryBrowser = mJxSecondaryEngine.newBrowser();
            mJxSecondaryBrowser.on(BrowserClosed.class, (BrowserClosed event) -> { mJxSecondaryBrowser = null; });

            mJxSecondaryZoomLevels = mJxSecondaryEngine.zoomLevels();
            mJxSecondaryZoomLevels.defaultLevel(mSecondaryDefaultZoomLevel);
        }

        // Returns true whenever it finishes; an exception from creating an engine or browser
        // propagates instead.
        return true;
    }

    /**
     * Shutdown
     */
    public boolean shutdown()
    {
        // Zooms are read before the engines close, because closing the browsers fires the handlers
        // that null these fields. With no primary browser open, its stored zoom keeps its old
        // value, while the secondary one falls back to its default level.
        if(mJxPrimaryBrowser != null)
        {
            ConfigProps.get().setPrimaryZoomLevel(String.valueOf(convertToZoomNumber(mJxPrimaryBrowser.zoom().level())));
        }
        if(mJxSecondaryBrowser != null)
        {
            ConfigProps.get().setSecondaryZoomLevel(String.valueOf(convertToZoomNumber(mJxSecondaryBrowser.zoom().level())));
        }
        else
        {
            ConfigProps.get().setSecondaryZoomLevel(String.valueOf(convertToZoomNumber(mSecondaryDefaultZoomLevel)));
        }
        ConfigProps.get().Save();

        if(mJxPrimaryEngine != null)
        {
            // Every browser of the engine is closed, not only the tracked one, before the engine
            // itself.
            mJxPrimaryEngine.browsers().forEach(Browser::close);
            mJxPrimaryEngine.close();
            mJxPrimaryEngine = null;
            mPrimaryLoaderName = "";
        }

        if(mJxSecondaryEngine != null)
        {
            mJxSecondaryEngine.browsers().forEach(Browser::close);
            mJxSecondaryEngine.close();
            mJxSecondaryEngine = null;
            mSecondaryLoaderName = "";
        }
        return true;
    }

    /**
     * isRunning
     */
    public boolean isRunning()
    {
        // Only the primary engine is checked; the secondary engine's state does not affect the
        // result.
        if(mJxPrimaryEngine != null && mJxPrimaryEngine.isClosed() == false)
        {
            return true;
        }

        return false;
    }

    /**
     * getBrowser
     */
    public Browser getPrimaryBrowser(String className)
    {
        if(mJxPrimaryBrowser != null)
        {
            // Names match case-insensitively. A different name closes the current browser and
            // creates a new one, which needs the primary engine from start().
            if(mPrimaryLoaderName.equalsIgnoreCase(className))
            {
                //same loader return same browser
                return mJxPrimaryBrowser;
            }

            mJxPrimaryBrowser.close();
        }

        mPrimaryLoaderName = className;
        mJxPrimaryBrowser = mJxPrimaryEngine.newBrowser();
        mJxPrimaryBrowser.on(BrowserClosed.class, (BrowserClosed event) -> { mJxPrimaryBrowser = null; });

        return mJxPrimaryBrowser;
    }

    /**
     * getBrowserZoom
     */
    public Zoom getPrimaryBrowserZoom()
    {
        // The primary zoom accessors need an open primary browser; once it closes the field is
        // null and they throw NullPointerException.
        return mJxPrimaryBrowser.zoom();
    }

    public int getPrimaryZoomLevel()
    {
        return convertToZoomNumber(mJxPrimaryBrowser.zoom().level());
    }

    public String getPrimaryZoomPercent()
    {
        int izoom = convertToZoomNumber(mJxPrimaryBrowser.zoom().level());
        // A level that maps to 125 gives "125%".
        return String.valueOf(izoom) + "%";
    }

    public void SaveAllDefaultZoomLevels()
    {
        // Makes each browser's current zoom the engine default for browsers created later;
        // ConfigProps is not written here, only in shutdown().
        ZoomLevel zl = mJxPrimaryBrowser.zoom().level();
        mPrimaryDefaultZoomLevel = zl;
        mJxPrimaryZoomLevels.defaultLevel(mPrimaryDefaultZoomLevel);

        // getSecondaryBrowserZoom creates a secondary browser first when none is open, so the
        // secondary default then comes from that new browser.
        zl = getSecondaryBrowserZoom().level();
        mSecondaryDefaultZoomLevel = zl;
        mJxSecondaryZoomLevels.defaultLevel(mSecondaryDefaultZoomLevel);
    }

    /**
     * getBrowser
     */
    public Browser getSecondaryBrowser(String className)
    {
        if (mJxSecondaryBrowser != null)
        {
            if (mSecondaryLoaderName.equalsIgnoreCase(className))
            {
                //same loader return same browser
                return mJxSecondaryBrowser;
            }

            // A browser taken by ExpandableTerminalPage is left open when another caller takes
            // over, but it is no longer tracked here.
            if (!mSecondaryLoaderName.equalsIgnoreCase(ExpandableTerminalPage.class.getName()))
            {
                mJxSecondaryBrowser.close();
            }
        }

        mSecondaryLoaderName = className;
        mJxSecondaryBrowser = mJxSecondaryEngine.newBrowser();
        // The identity check stops a later close of an older browser, such as one left open for
        // ExpandableTerminalPage, from clearing the newer browser held in the field.
        mJxSecondaryBrowser.on(BrowserClosed.class, (BrowserClosed event) -> { if (mJxSecondaryBrowser == event.browser()) mJxSecondaryBrowser = null; });

        return mJxSecondaryBrowser;
    }

    /**
     * getBrowserZoom
     */
    public Zoom getSecondaryBrowserZoom()
    {
        // no page open: a browser without a page, at the default level, as start() leaves it
        return (mJxSecondaryBrowser != null ? mJxSecondaryBrowser : getSecondaryBrowser("")).zoom();
    }

    public int getSecondaryZoomLevel()
    {
        // Unlike getSecondaryBrowserZoom, these two never create a browser, so they throw
        // NullPointerException when no secondary browser is open.
        return convertToZoomNumber(mJxSecondaryBrowser.zoom().level());
    }

    public String getSecondaryZoomPercent()
    {
        int izoom = convertToZoomNumber(mJxSecondaryBrowser.zoom().level());
        return String.valueOf(izoom) + "%";
    }

    public boolean IsDeveloperMode()
    {
        return mIsDeveloperMode;
    }

    public boolean IsSecureMode() { return mIsFRSSecureMode; }

    public boolean IsSuperUserMode() { return mIsSuperUserMode; }

    private ZoomLevel convertToZoomLevel(int iLevel)
    {
        // Rounds up to the next listed percentage: 60 gives P_67 and 105 gives P_110. Anything at
        // or below 25, negatives included, gives P_25, and anything above 175 gives P_200.
        if(iLevel <= 25)
        {
            return ZoomLevel.P_25;
        }
        else if(iLevel > 25 && iLevel <= 33)
        {
            return ZoomLevel.P_33;
        }
        else if(iLevel > 33 && iLevel <= 50)
        {
            return ZoomLevel.P_50;
        }
        else if(iLevel > 50 && iLevel <= 67)
        {
            return ZoomLevel.P_67;
        }
        else if(iLevel > 67 && iLevel <= 75)
        {
            return ZoomLevel.P_75;
        }
        else if(iLevel > 75 && iLevel <= 80)
        {
            return ZoomLevel.P_80;
        }
        else if(iLevel > 80 && iLevel <= 90)
        {
            return ZoomLevel.P_90;
        }
        else if(iLevel > 90 && iLevel <= 100)
        {
            return ZoomLevel.P_100;
        }
        else if(iLevel > 100 && iLevel <= 110)
        {
            return ZoomLevel.P_110;
        }
        else if(iLevel > 110 && iLevel <= 125)
        {
            return ZoomLevel.P_125;
        }
        else if(iLevel > 125 && iLevel <= 150)
        {
            return ZoomLevel.P_150;
        }
        else if(iLevel > 150 && iLevel <= 175)
        {
            return ZoomLevel.P_175;
        }
        else
        {
            return ZoomLevel.P_200;
        }
    }

    private int convertToZoomNumber(ZoomLevel level)
    {
        // Returns the first listed percentage whose level value is not below the given one, so it
        // relies on value() rising with the percentage. Each listed level maps back to its own
        // number, and anything above P_175 reports 200.
        if(level.value() <= ZoomLevel.P_25.value())
        {
            return 25;
        }
        else if(level.value() <= ZoomLevel.P_33.value())
        {
            return 33;
        }
        else if(level.value() <= ZoomLevel.P_50.value())
        {
            return 50;
        }
        else if(level.value() <= ZoomLevel.P_67.value())
        {
            return 67;
        }
        else if(level.value() <= ZoomLevel.P_75.value())
        {
            return 75;
        }
        else if(level.value() <= ZoomLevel.P_80.value())
        {
            return 80;
        }
        else if(level.value() <= ZoomLevel.P_90.value())
        {
            return 90;
        }
        else if(level.value() <= ZoomLevel.P_100.value())
        {
            return 100;
        }
        else if(level.value() <= ZoomLevel.P_110.value())
        {
            return 110;
        }
        else if(level.value() <= ZoomLevel.P_125.value())
        {
            return 125;
        }
        else if(level.value() <= ZoomLevel.P_150.value())
        {
            return 150;
        }
        else if(level.value() <= ZoomLevel.P_175.value())
        {
            return 175;
        }
        else
        {
            return 200;
        }
    }

}
