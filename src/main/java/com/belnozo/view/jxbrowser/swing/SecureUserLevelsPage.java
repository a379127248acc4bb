package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.security.SecurityHandler;
import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.util.LRes;

import org.apache.log4j.Category;

public class SecureUserLevelsPage extends Model {
    /** Logger.*/
    private static Category log = Category.getInstance(SecureUserLevelsPage.class.getName());

    /** Progress Monitor bar instance. */
    private JmProgressMonitor mProgressMonitor = null;

    /** Main Dialog instance. */
    private JDialog mJDialogMain = null;

    /** Parent Frame instance. */
    private Frame mJFrameParent = null;

    /** Close button used to close the page. */
    private JButton mJButtonClose = null;

    /** Ok button used to save page settings. */
    private JButton mJButtonOk = null;

    /** Jx Browser instance. */
    private Browser mJxBrowser = null;

    /** Jx Document instance. */
    private Document mJxDocument = null;

    /** Jx Document Element instance. */
    private Element mJxDocElement = null;

    /** Jx Element instance for computer token input element. */
    private Element mJxComputerTokenInputElem = null;

    /** Jx Element instance for security key input element. */
    private Element mJxSecurityKeyInputElem = null;

    /** Jx Element instance for secure user input element. */
    private Element mJxSecureUserInputElem = null;


    /**
     * String used to store current page loaded URL, it is checked at the document loaded event
     * to prevent properties reload/updates.
     */
    private String msURL = "";

    /**
     * String used to change the page title, if it is empty the parent frame title is used.
     */
    private String msPageTitle = "";

    /**
     * Constructor Default.
     */
    public SecureUserLevelsPage() {
        super();
    }

    /**
     * Constructor with parent page.
     */
    public SecureUserLevelsPage(Frame parent) {
        super();
        mJFrameParent = parent;
    }

    /**
     * Open the page dialog.
     */
    public void openPage(boolean modal) {
        // This is a no-op while a dialog exists. closePage clears mJDialogMain so the page can be
        // opened again.
        if (mJDialogMain == null) {
            initializeComponents(mJFrameParent, modal);
        }
    }

    /**
     * Close the page dialog.
     *
     * @param errCode error code provided to caller
     */
    public void closePage(int errCode) {
        mJxBrowser = null;
        msURL = "";

        if (mJDialogMain != null) {
            mJDialogMain.setVisible(false);
            mJDialogMain.dispose();
            mJDialogMain = null;
        }
        System.gc();
    }

    /**
     * Initialize the contents of the dialog.
     */
    private void initializeComponents(Frame parent, boolean modal) {
        /*
         * Get the secondary browser from the Chromium Engine.
         */
        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(SecureUserLevelsPage.class.getName());

        // Fails before any listener or dialog is created if the engine has no secondary browser.
        if (mJxBrowser == null) {
            throw new NullPointerException("Secondary browser is null.");
        }

        /*
         * Handle Browser events of loading process.
         */
        mJxBrowser.navigation().on(LoadFinished.class, event -> {
            onFrameLoadFinished(event);
        });

        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> {
            onDocumentLoadFinished(event);
        });

        // The Swing components are built later on the event thread, while loadUrl below runs at
        // once on the calling thread. The page can therefore finish loading before the dialog is
        // visible.
        SwingUtilities.invokeLater(() -> {
            /*
             * Create the Main Browser Window.
             */
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            view.dragAndDrop().disable();

            /*
             * Define Panel Footer, containing the Ok and Close buttons aligned to the right.
             */
            JPanel jPanelFooter;
            jPanelFooter = new javax.swing.JPanel();

            mJButtonClose = new javax.swing.JButton();
            mJButtonClose.setText(LRes.getString("HOME_PAGE_CLOSE"));
            mJButtonClose.addActionListener(evt -> {
                jButtonCloseActionPerformed(evt);
            });

            mJButtonOk = new javax.swing.JButton();
            mJButtonOk.setText(LRes.getString("OK_LABEL"));
            mJButtonOk.addActionListener(evt -> {
                jButtonOkActionPerformed(evt);
            });

            GroupLayout jPanel1Layout = new GroupLayout(jPanelFooter);
            jPanelFooter.setLayout(jPanel1Layout);
            // The leading gap, preferred 697 and growable to Short.MAX_VALUE, pushes Ok and Close
            // to the right edge.
            jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                     .addGroup(GroupLayout.Alignment.TRAILING,
                                                             jPanel1Layout.createSequentialGroup()
                                                                     .addContainerGap(697, Short.MAX_VALUE)
                                                                     .addComponent(mJButtonOk)
                                                                     .addContainerGap()
                                                                     .addComponent(mJButtonClose)
                                                                     .addContainerGap()));
            jPanel1Layout.setVerticalGroup(jPanel1Layout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                   .addGroup(jPanel1Layout.createParallelGroup()
                                                                     .addComponent(mJButtonOk)
                                                                     .addComponent(mJButtonClose))
                                                   .addContainerGap());

            /*
             * Define the Panel body, containing the browser view and the Panel Footer.
             */
            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);

            mJDialogMain = new JDialog(parent, modal);

            // Falls back to the parent frame's title when there is a parent and no page title
            // has been set.
            if (msPageTitle.isEmpty() && parent != null) {
                msPageTitle = parent.getTitle();
            }

            mJDialogMain.setTitle(msPageTitle);

            mJDialogMain.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    try {
                        if (!mJButtonClose.isEnabled()) {
                            e.wait();
                        } else {
                            // When Close is enabled, closing the window takes the same path as the
                            // Close button, with code 1.
                            closePage(1);
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            mJDialogMain.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            mJDialogMain.add(panelBody, BorderLayout.CENTER);
            mJDialogMain.setSize(580, 360);
            mJDialogMain.setLocationRelativeTo(parent);
            mJDialogMain.setVisible(true);
        });

        // Load Secure User Levels HTML file to Browser View
        String htmlFilePath = AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/secureUserLevels/index.html";
        mJxBrowser.navigation().loadUrl(htmlFilePath);
    }

    /**
     * Ok Button Click Action Handler, save the chosen configuration options.
     *
     * @param evt
     *            the event instance (not specified by the user).
     */
    private void jButtonOkActionPerformed(java.awt.event.ActionEvent evt) {
        boolean closePage = true;
        try {
            // The token is read again from SecurityHandler, not from the page field, so any edit
            // to that field does not affect validation.
            String computerToken = SecurityHandler.getUnprocessedComputerToken();
            String securityKey = getElementText(mJxSecurityKeyInputElem);
            boolean secureUser = getElementCheck(mJxSecureUserInputElem);
            boolean currentSecureUserMode = ChromiumEngine.getInstance().IsSecureMode();

            // The entered key is stored even when it fails validation. The secure user flag is
            // only ever stored as true together with a key that validates.
            ConfigProps.get().setSecurityKey(securityKey);
            if (SecurityHandler.isValidKey(securityKey, computerToken)) {
                ConfigProps.get().setSecureUser(secureUser);

                // if secure user is set to ON by user while secure user mode is off or
                // hasn't been restarted, inform the user with a message to restart.
                if ((secureUser) && (!currentSecureUserMode)) {
                    JOptionPane.showMessageDialog(mJFrameParent,
                            LRes.getString("HOME_PAGE_RESTART_SW_TO_APPLY_SECURE_USER_CHANGED"),
                            LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
                }

            } else {
                ConfigProps.get().setSecureUser(false);
                if (secureUser) {
                    JOptionPane.showMessageDialog(mJFrameParent,
                            LRes.getString("HOME_PAGE_SECURE_USER_VALIDATION_FAIL"),
                            LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
                    // With an invalid key and the box checked, nothing but the forced-off flag is
                    // saved and the dialog stays open so the user can correct the key. An invalid
                    // key with the box unchecked still closes.
                    closePage = false;
                }
            }

            // if secure user is set to OFF by user while secure user mode is on or
            // hasn't been restarted, inform the user with a message to restart.
            if ((!secureUser) && (currentSecureUserMode)) {
                JOptionPane.showMessageDialog(mJFrameParent,
                        LRes.getString("HOME_PAGE_RESTART_SW_TO_APPLY_SECURE_USER_CHANGED"),
                        LRes.getString("HOME_PAGE_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE);
            }

        } catch (Exception e) {
            log.debug("Failed to verify security key against computer token while saving new settings.");
            log.debug(e);
        }

        if (closePage) {
            // Ok closes with code 0 and Close with code 1.
            closePage(0); // close the page
        }
    }

    /**
     * Close Button Click Action Handler, close the page.
     *
     * @param evt
     *            the event instance (not specified by the user).
     */
    private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {
        closePage(1); // close the page
    }

    /**
     * Handle the frame load finished event (not specified by the user).
     *
     * @param event
     *            the frame navigation event instance (not specified by the user).
     */
    private void onFrameLoadFinished(LoadFinished event) {

    }

    /**
     * Used to localize the HTML form contents (labels).
     *
     * @param docElement
     *            the Jx document to be localized.
     */
    private void localizeGUI(Element docElement) {
        if (null == docElement) {
            return;
        }

        // This label uses innerHtml, so its resource string may contain markup. The other labels
        // use textContent and show their string as plain text.
        docElement.findElementById("lblSecureUser").ifPresent(btnElement -> {
            btnElement.innerHtml(LRes.getString("SECURE_USER_PAGE_LBL_SECURE_USER"));
        });

        docElement.findElementById("lblSecureUserInfo").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("SECURE_USER_PAGE_DESC_SECURE_USER"));
        });

        docElement.findElementById("labelComputerToken").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("SECURE_USER_PAGE_LBL_COMPUTER_TOKEN"));
        });

        docElement.findElementById("labelSecurityKey").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("SECURE_USER_PAGE_LBL_SECURITY_KEY"));
        });
    }

    /**
     * Handle the document loaded finished event, initialize some required elements or features (not
     * specified by the user).
     *
     * @param event
     *            the frame navigation event instance (not specified by the user).
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {

        try {
            String sURL = event.navigation().browser().url();
            // Only the first document load for a URL initializes the form; a repeat load of the
            // same URL, compared case-insensitively, returns early. msURL starts empty, and
            // closePage empties it, so the first real URL of each opening always passes.
            if (!msURL.equalsIgnoreCase(sURL)) {
                msURL = sURL;
            } else {
                return;
            }

            // Get current Browser Document.
            event.frame().document().ifPresent(document -> {
                mJxDocument = document;

                // Get Document Elements.
                document.documentElement().ifPresent(documentElement -> {
                    mJxDocElement = documentElement;

                    // check developer mode
                    if (!ChromiumEngine.getInstance().IsDeveloperMode()) {
                        // findElementsById hides every element with this id, not just the first
                        // one.
                        this.mJxDocElement.findElementsById("devMode").forEach(devMode -> {
                            devMode.putAttribute("style", "display:none");
                        });
                    }

                    // Translate the user interface
                    localizeGUI(documentElement);

                    // find Jx html element of computer token
                    mJxDocElement.findElementById("inputComputerToken").ifPresent(element -> {
                        mJxComputerTokenInputElem = element;
                    });

                    // find Jx html element of security key
                    mJxDocElement.findElementById("inputSecurityKey").ifPresent(element -> {
                        mJxSecurityKeyInputElem = element;
                    });

                    // find Jx html element of secure user checkbox
                    mJxDocElement.findElementById("inputSecureUser").ifPresent(element -> {
                        mJxSecureUserInputElem = element;
                    });

                    // Failures here are logged separately, so the element references found above
                    // stay set even if the values cannot be filled.
                    try {
                        // get the computer token and the stored security key
                        String computerToken = SecurityHandler.getUnprocessedComputerToken();
                        String securityKey = ConfigProps.get().getSecurityKey();

                        // set values for computer token, and security key if exists
                        setElementText(mJxComputerTokenInputElem, computerToken);
                        setElementText(mJxSecurityKeyInputElem, securityKey);

                        // only if the security key is valid, set the check box value of secure
                        // user according to the stored configuration, otherwise keep it false
                        if (SecurityHandler.isValidKey(securityKey, computerToken)) {
                            setElementCheck(mJxSecureUserInputElem, ConfigProps.get().getSecureUser());
                        }
                    } catch (Exception e) {
                        log.debug("Failed to verify security key against computer token.");
                        log.debug(e);
                    }
                });
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set the input value of the jx element
     * @param element the jx element to be used to set value
     * @param text the text to be set in the jx element
     */
    private void setElementText(Element element, String text) {
        if (element == null) {
            return;
        }

        String xPath = element.xPath();
        // The element kind is inferred from its XPath: only text inputs get a value and only
        // labels get text content. Any other element is left unchanged.
        if ((xPath.contains("input")) && (element.attributeValue("type").equalsIgnoreCase("text"))) {
            InputElement inputElm = (InputElement)element;
            inputElm.value(text);
        }
        else if (xPath.contains("label")) {
            element.textContent(text);
        }
    }

    /**
     * Get the input value of the jx element
     * @param element the jx element used to get value
     * @return the input value of the jx element, an empty string if the jx element is null
     */
    private String getElementText(Element element) {
        if (element == null) {
            return "";
        }

        String text = "";
        String xPath = element.xPath();
        // Any element that is neither a text input nor a label yields an empty string.
        if ((xPath.contains("input")) && (element.attributeValue("type").equalsIgnoreCase("text"))) {
            InputElement inputElm = (InputElement)element;
            text = inputElm.value();
        }
        else if (xPath.contains("label")) {
            text = element.textContent();
        }

        return text;
    }

    /**
     * Get the check value of the jx element
     * @param element the jx element used to get the check value
     * @return true if the check value equals true, false otherwise
     */
    private boolean getElementCheck(Element element) {
        if (element == null) {
            return false;
        }

        boolean isCheck = false;
        String xPath = element.xPath();
        // isCheckbox decides here instead of the type attribute; an input that is not a checkbox
        // reads as unchecked.
        if (xPath.contains("input")) {
            InputElement inputElm = (InputElement)element;
            if (inputElm.isCheckbox()) {
                isCheck = inputElm.isChecked();
            }
        }

        return isCheck;
    }

    /**
     * Set the check value of the jx element if it is a checkbox input
     * @param element the jx element to be checked or unchecked
     * @param isCheck true to check the element, false to uncheck it
     */
    private void setElementCheck(Element element, boolean isCheck) {
        if (element == null) {
            return;
        }

        String xPath = element.xPath();
        // Only checkbox inputs are changed; other elements are ignored.
        if ((xPath.contains("input")) && (element.attributeValue("type").equalsIgnoreCase("checkbox"))) {
            InputElement inputElm = (InputElement)element;
            if (isCheck) {
                inputElm.check();
            }
            else {
                inputElm.uncheck();
            }
        }
    }

}
