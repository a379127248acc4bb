/*
 * Opens the macro page and, when the page reports that it closed with a macro parameter, runs that
 * parameter's executors one after another. openMacroPage attaches handlers for the page's executed
 * and aborted close events before showing it. The executed handler stores the parameter and hands
 * it to executeMacro. executeMacro runs the steps in a SwingWorker's construct() and posts a
 * success or error dialog through invokeLater.
 */
package com.belnozo.controller.macro;

import com.belnozo.model.macro.IMacroExecutor;
import com.belnozo.model.macro.MacroParameter;
import com.belnozo.view.jxbrowser.swing.MacroExecutionPage;
import com.jgoodies.binding.beans.Model;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.apache.log4j.Category;

public class MacroController extends Model
{
    public static final String MACRO_EXECUTION_COMPLETED    = "MACRO_EXECUTION_COMPLETED";

    private static Category log = Category.getInstance(MacroController.class.getName());

    private Frame mJFrameParent = null;
    /**
     * Parameter from the last executed-close event; each such event overwrites it, null included.
     */
    private MacroParameter mMacroParameter   = null;

    public MacroController(Frame parent)
    {
        mJFrameParent = parent;
    }

    /*
     * openMacroPage: Open Macro page and register its close handlers
     *
     *  return true : page has been opened
     *  return false: page cannot be opened
     */
    public boolean openMacroPage()
    {
        boolean bIsOpened = false;

        try
        {
            MacroExecutionPage macroPage = new MacroExecutionPage(mJFrameParent);

            // A handler is added only when the page has no listener for that property name yet, so
            // a page that already registers one gets no second handler from here.
            PropertyChangeListener[] aPcl = macroPage.getPropertyChangeListeners("MACRO_PAGE_CLOSED_AND_EXECUTED");
            if (aPcl.length <= 0)
            {
                macroPage.addPropertyChangeListener("MACRO_PAGE_CLOSED_AND_EXECUTED",
                    new PropertyChangeListener()
                    {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt)
                        {
                            System.out.println("MacroExecutionPage.MACRO_PAGE_CLOSED_AND_EXECUTED is handled !!!");

                            // A null new value is stored but starts nothing; a value of any other
                            // type throws ClassCastException inside the listener.
                            mMacroParameter = (MacroParameter)evt.getNewValue();
                            if (mMacroParameter != null)
                            {
                                executeMacro(mMacroParameter);
                            }
                        }
                    });
            }

            aPcl = macroPage.getPropertyChangeListeners("MACRO_PAGE_CLOSED_AND_ABORTED");
            if (aPcl.length <= 0)
            {
                macroPage.addPropertyChangeListener("MACRO_PAGE_CLOSED_AND_ABORTED",
                    new PropertyChangeListener()
                    {
                        @Override
                        public void propertyChange(PropertyChangeEvent evt)
                        {
                            System.out.println("MacroExecutionPage closed");
                        }
                    });
            }

            // True is returned once openPage(true) returns; any exception from building, wiring or
            // opening the page is printed and yields false.
            macroPage.openPage(true);

            bIsOpened = true;
        }
        catch (Exception ex)
        {
            bIsOpened = false;
            ex.printStackTrace();
        }

        return bIsOpened;
    }

    private void executeMacro(MacroParameter parameter)
    {
        // The worker's result is always null, because the finally block returns null whether the
        // steps finished, aborted or threw.
        SwingWorker worker = new SwingWorker()
        {
            @Override
            public Object construct()
            {
                try
                {
                    // A null parameter shows no dialog; an empty executor list skips the loop and
                    // goes straight to the success message.
                    if (parameter != null)
                    {
                        int totalSteps   = parameter.getMacroExecutorList().size();
                        // Steps count from 1, so for three executors the title pattern is
                        // formatted with {1, 3}, {2, 3} and {3, 3}.
                        int currentSteps = 1;

                        MessageFormat mfTitleMsg = new MessageFormat(LRes.getString("MACRO_CONTROLLER_EXECUTION_MSG"));
                        Object[] objMsg = { };

                        for (IMacroExecutor exe : parameter.getMacroExecutorList())
                        {
                            objMsg  = new Object[] {currentSteps, totalSteps};
                            String sTitle = mfTitleMsg.format(objMsg);
                            System.out.println("MACRO CONTROLLER :: " + sTitle);

                            // When runMacro returns STATUS_INPROGRESS, the loop below checks
                            // getStatus once a second until the executor reports another state.
                            IMacroExecutor.EXECUTION_STATUS status = exe.runMacro(mJFrameParent, sTitle);

                            // Poll the executor until the step is no longer running
                            while (status == IMacroExecutor.EXECUTION_STATUS.STATUS_INPROGRESS)
                            {
                                Thread.sleep(1000);
                                status = exe.getStatus();
                            }

                            // An aborted step ends the run and the remaining executors are never
                            // started; any status other than in-progress or aborted moves on to
                            // the next executor.
                            if (status == IMacroExecutor.EXECUTION_STATUS.STATUS_ABORTED)
                            {
                                String errMsg = LRes.getString("MACRO_CONTROLLER_ABORT_MSG");
                                // invokeLater builds the dialog on the Swing event dispatch
                                // thread, not on the thread running construct().
                                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(mJFrameParent, errMsg, ARes.getApplicationName(), JOptionPane.ERROR_MESSAGE));

                                return null;
                            }

                            currentSteps++;
                        }

                        String okMsg = LRes.getString("MACRO_CONTROLLER_OK_MSG");
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(mJFrameParent, okMsg, ARes.getApplicationName(), JOptionPane.INFORMATION_MESSAGE));
                    }
                }
                catch (Exception ex)
                {
                    // Exceptions from an executor, the message format or an interrupted sleep end
                    // the run here with the same abort message as an aborted step.
                    ex.printStackTrace();
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(mJFrameParent, LRes.getString("MACRO_CONTROLLER_ABORT_MSG"), ARes.getApplicationName(), JOptionPane.ERROR_MESSAGE));
                }
                finally
                {
                    return null;
                }
            }
        };

        worker.start();
    }

}
