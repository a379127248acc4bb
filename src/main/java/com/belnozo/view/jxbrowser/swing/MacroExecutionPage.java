package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.macro.MacroParameter;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

import org.apache.log4j.Category;

/**
 * Macro page: the user chooses a macro file and sees its steps. Run closes the page and fires
 * MACRO_PAGE_CLOSED_AND_EXECUTED with the MacroParameter; Cancel closes it and fires MACRO_PAGE_CLOSED_AND_ABORTED.
 */
public class MacroExecutionPage extends Model {
    /** Logger.*/
    private static Category log = Category.getInstance(MacroExecutionPage.class.getName());

    /** Main Dialog instance. */
    private JDialog mJDialogMain = null;

    /** Parent Frame instance. */
    private Frame mJFrameParent = null;

    /** Run button, enabled while a macro is loaded. */
    private JButton mJButtonRun = null;

    /** Jx Browser instance. */
    private Browser mJxBrowser = null;

    /** Jx Document instance. */
    private Document mJxDocument = null;

    /** Jx Element instance of the macro file name input element. */
    private Element mJxMacroFileInputElem = null;

    /** Jx Element instance of the list of the macro's steps. */
    private Element mJxMacroStepsElem = null;

    /** The loaded macro; null while none is loaded. */
    private MacroParameter mMacroParameter = null;

    /**
     * Constructor with parent page.
     */
    public MacroExecutionPage(Frame parent) {
        super();
        mJFrameParent = parent;
    }

    /**
     * Open the page dialog.
     */
    public void openPage(boolean modal) {
        if (mJDialogMain == null) {
            initializeComponents(mJFrameParent, modal);
        }
    }

    /**
     * Close the page dialog, then fire MACRO_PAGE_CLOSED_AND_EXECUTED with the macro or MACRO_PAGE_CLOSED_AND_ABORTED.
     *
     * @param bExecute true to run the loaded macro
     */
    private void closePage(boolean bExecute) {
        if (mJxBrowser != null) {
            mJxBrowser.close();
            mJxBrowser = null;
        }
        if (mJDialogMain != null) {
            mJDialogMain.setVisible(false);
            mJDialogMain.dispose();
            mJDialogMain = null;
        }
        if (bExecute) {
            firePropertyChange("MACRO_PAGE_CLOSED_AND_EXECUTED", null, mMacroParameter);
        } else {
            firePropertyChange("MACRO_PAGE_CLOSED_AND_ABORTED", false, true);
        }
    }

    /**
     * Initialize the contents of the dialog.
     */
    private void initializeComponents(Frame parent, boolean modal) {
        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(MacroExecutionPage.class.getName());

        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> {
            onDocumentLoadFinished(event);
        });

        SwingUtilities.invokeLater(() -> {
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            view.dragAndDrop().disable();

            /*
             * Define Panel Footer, containing the Run and Cancel buttons aligned to the right.
             */
            JPanel jPanelFooter = new JPanel();

            mJButtonRun = new JButton(LRes.getString("MACRO_PAGE_RUN"));
            mJButtonRun.setEnabled(false);
            mJButtonRun.addActionListener(evt -> {
                closePage(true);
            });

            JButton jButtonCancel = new JButton(LRes.getString("MACRO_PAGE_CANCEL"));
            jButtonCancel.addActionListener(evt -> {
                closePage(false);
            });

            GroupLayout jPanel1Layout = new GroupLayout(jPanelFooter);
            jPanelFooter.setLayout(jPanel1Layout);
            jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                     .addGroup(GroupLayout.Alignment.TRAILING,
                                                             jPanel1Layout.createSequentialGroup()
                                                                     .addContainerGap(497, Short.MAX_VALUE)
                                                                     .addComponent(mJButtonRun)
                                                                     .addContainerGap()
                                                                     .addComponent(jButtonCancel)
                                                                     .addContainerGap()));
            jPanel1Layout.setVerticalGroup(jPanel1Layout.createSequentialGroup().addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                   .addGroup(jPanel1Layout.createParallelGroup()
                                                                     .addComponent(mJButtonRun)
                                                                     .addComponent(jButtonCancel))
                                                   .addContainerGap());

            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);

            mJDialogMain = new JDialog(parent, modal);
            mJDialogMain.setTitle(parent.getTitle());
            // The close box cancels, as the Cancel button does.
            mJDialogMain.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            mJDialogMain.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    closePage(false);
                }
            });
            mJDialogMain.add(panelBody, BorderLayout.CENTER);
            mJDialogMain.setSize(640, 420);
            mJDialogMain.setLocationRelativeTo(parent);

            // Loaded once the dialog and its buttons exist, as the load event uses them.
            mJxBrowser.navigation().loadUrl(AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/macro/index.html");
            mJDialogMain.setVisible(true);
        });
    }

    /**
     * Used to localize the HTML form contents (labels).
     */
    private void localizeGUI(Element docElement) {
        docElement.findElementById("btnMacroLoadFile").ifPresent(element -> {
            element.textContent(LRes.getString("MACRO_PAGE_LOAD_FILE"));
        });

        docElement.findElementById("lblMacroSteps").ifPresent(element -> {
            element.textContent(LRes.getString("MACRO_PAGE_STEPS"));
        });
    }

    /**
     * Handle the document loaded finished event: localize the page and wire its elements.
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
        event.frame().document().ifPresent(document -> {
            mJxDocument = document;
            document.documentElement().ifPresent(documentElement -> {
                localizeGUI(documentElement);

                documentElement.findElementById("inputMacroFile").ifPresent(element -> {
                    mJxMacroFileInputElem = element;
                });

                documentElement.findElementById("listMacroSteps").ifPresent(element -> {
                    mJxMacroStepsElem = element;
                });

                documentElement.findElementById("btnMacroLoadFile").ifPresent(element -> {
                    element.addEventListener(EventType.CLICK, eClick -> {
                        loadMacroFile();
                    }, false);
                });
            });
        });
    }

    /**
     * Let the user choose a macro file, read it and show its steps; a file that is no macro is refused with a message.
     */
    private void loadMacroFile() {
        File file = JUtil.getFileOpen(new String[] {"macro"}, "macro", ConfigProps.get().getLastMacroFile());
        if (file == null) {
            return;
        }
        ConfigProps.get().setLastMacroFile(file.getAbsolutePath());

        mMacroParameter = null;
        mJxMacroStepsElem.innerHtml("");
        ((InputElement) mJxMacroFileInputElem).value(file.getName());
        try {
            MacroParameter parameter = new MacroParameter(file);
            int step = 1;
            for (String[] blocks : parameter.getSteps()) {
                Element item = mJxDocument.createElement("li");
                item.textContent(MessageFormat.format(LRes.getString("MACRO_PAGE_STEP"), step++, blocks[0],
                        blocks[1].isEmpty() ? "-" : blocks[1]));
                mJxMacroStepsElem.appendChild(item);
            }
            mMacroParameter = parameter;
        } catch (Exception ex) {
            log.debug("Macro file refused: " + file, ex);
            JOptionPane.showMessageDialog(mJDialogMain,
                    MessageFormat.format(LRes.getString("MACRO_PAGE_BAD_FILE"), file.getName(), ex.getMessage()),
                    LRes.getString("HOME_PAGE_ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
        }
        mJButtonRun.setEnabled(mMacroParameter != null);
    }
}
