package com.belnozo.model.macro;

import java.awt.Frame;

/**
 * One step of a macro: started with runMacro, then polled with getStatus until it leaves STATUS_INPROGRESS.
 */
public interface IMacroExecutor {

    enum EXECUTION_STATUS {
        STATUS_INPROGRESS,
        STATUS_COMPLETED,
        STATUS_ABORTED
    }

    EXECUTION_STATUS runMacro(Frame parent, String title);

    EXECUTION_STATUS getStatus();
}
