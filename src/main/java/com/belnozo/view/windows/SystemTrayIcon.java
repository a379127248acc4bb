/*
 * Shows an update-status icon in the system tray with a popup menu holding Status and Exit items,
 * when the platform supports a tray. Callers feed it text through setTooltip and
 * setCurrentUpdatePackage, and the Status item combines these two values into an information
 * dialog. addTray clears the stopUpdate flag and removeTray (also run by Exit) sets it, so a
 * caller polling isStopped learns when the user has dismissed the icon. removeTray also passes
 * false to the ResourceUpdater's installer-downloading value.
 */
package com.belnozo.view.windows;

import com.belnozo.controller.upgrade.ResourceUpdater;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

public class SystemTrayIcon {

    private PopupMenu popup = new PopupMenu();
    private Image imageIcon = new ImageIcon(JUtil.getTrayIcon(), "tray icon").getImage();
    /**
     * trayIcon and tray are null only when the platform has no system tray; every method that
     * touches them checks for null first.
     */
    private TrayIcon trayIcon = SystemTray.isSupported() ? new TrayIcon(imageIcon) : null;
    private SystemTray tray = (trayIcon != null) ? SystemTray.getSystemTray() : null;
    /**
     * False after addTray succeeds, true after removeTray.
     */
    private boolean stopUpdate = false;
    private String currentUpdatePackage = "";

    public SystemTrayIcon() {
        if (!SystemTray.isSupported()) {
            System.out.println("SystemTray is not supported");
            return;
        }

        // A null tooltip means "no tooltip" here; the Status handler treats null and empty alike.
        trayIcon.setToolTip(null);

        MenuItem statusItem = new MenuItem("Status");
        MenuItem exitItem = new MenuItem("Exit");
        popup.add(statusItem);
        popup.addSeparator();
        popup.add(exitItem);

        trayIcon.setPopupMenu(popup);

        trayIcon.setImageAutoSize(true);

        // Handle Tray mouse click (just notify the application name)
        trayIcon.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(null, "Datalogic Aladdin Package Updater", LRes.getString("ALADDIN_UPDATER_NOTIFICATION"), JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // Handle Status popup menu item click
        statusItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String content = "";
                String tooltipContent = trayIcon.getToolTip();
                // For example, package "pkgA" with tooltip "50%" gives "pkgA - 50%"; no package
                // and no tooltip gives the fixed in-progress text.
                if (currentUpdatePackage.isEmpty()) {
                    if((tooltipContent == null) || (tooltipContent.isEmpty())){
                        content = "The update is currently in progress";
                    } else {
                        content = tooltipContent;
                    }
                } else {
                    if((tooltipContent == null) || (tooltipContent.isEmpty())){
                        content = currentUpdatePackage;
                    } else {
                        content = currentUpdatePackage + " - " + trayIcon.getToolTip();
                    }
                }
                JOptionPane.showMessageDialog(null, content, LRes.getString("ALADDIN_UPDATER_NOTIFICATION"), JOptionPane.INFORMATION_MESSAGE);
            }
        });

        // Handle Exit popup menu item click
        exitItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeTray();
            }
        });
    }

    public void setTooltip(String tooltip) {
        if (trayIcon == null) {
            return;
        }
        // Empty text is stored as null, so the tray shows no tooltip instead of an empty one.
        if ((tooltip != null) && (!tooltip.isEmpty())) {
            trayIcon.setToolTip(tooltip);
        } else {
            trayIcon.setToolTip(null);
        }

    }

    public void setCurrentUpdatePackage(String packageName) {
        // Null is stored as "", so the Status handler's isEmpty check never meets null.
        if (packageName != null) {
            currentUpdatePackage = packageName;
        } else {
            currentUpdatePackage = "";
        }
    }

    public boolean isStopped() {
        return this.stopUpdate;
    }

    public void addTray() {
        try {
            // Without tray support nothing is added, but stopUpdate is still cleared; if add
            // throws, the method returns with stopUpdate unchanged.
            if (tray != null) {
                tray.add(trayIcon);
            }
        } catch (AWTException e) {
            System.out.println("TrayIcon could not be added.");
            return;
        }

        this.stopUpdate = false;
    }

    public void removeTray() {
        if (tray != null) {
            tray.remove(trayIcon);
        }
        this.stopUpdate = true;
        ResourceUpdater.getInstance().setValueOfNewInstallerDownloading(false);
    }

    public void notifyInformation(String title, String content) {
        // With a null parent the dialog has no owner window, so it works whether or not the tray
        // exists.
        JOptionPane.showMessageDialog(null, content, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
