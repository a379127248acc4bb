/*
 * Runs a caller-supplied Runnable on at most one live background thread at a time. setRunnable
 * must come first. startTerminalThread starts a fresh thread only when none is alive, and
 * stopTerminalThread interrupts it and waits for it to end.
 */
package com.belnozo.controller.terminal;

import org.apache.log4j.Category;

public class TerminalThread {

    @SuppressWarnings("deprecation")
    private static Category log = Category.getInstance(TerminalThread.class.getName());
    private Thread thread = null;
    private Runnable runnable = null;

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @SuppressWarnings("deprecation")
    public void startTerminalThread() {
        // A finished thread is replaced by a new one, because a Java thread can be started only
        // once.
        if (thread == null || !thread.isAlive()) {
            if (null != runnable) {
            	//Creating the thread
                thread = new Thread(runnable);
                //Starting the thread
                thread.start();
                System.out.println(">>>>>> terminalThread START!!! ");
            } else {
                log.debug("No runnable to start terminal thread with.");
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void stopTerminalThread() {
        if (null != thread) {
        	System.out.println("terminalThread != null ");
            //Ask the thread to stop: the reader ends at its next wait
        	thread.interrupt();
        	try {
				// Blocks the caller with no timeout, so this returns only once the runnable exits
				// after the interrupt.
				thread.join(); //wait until the thread terminates
			} catch (InterruptedException ex) {
                log.debug("Terminal thread interrupted.");
			}
            System.out.println("terminalThread STOP! ");
        }
    }

    public boolean hasStarted() {
        return null != thread && thread.isAlive();
    }

}
