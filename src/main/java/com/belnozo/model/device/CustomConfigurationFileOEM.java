/*
 * Produces a command-script configuration file from a connected device by comparing its current
 * settings with the master defaults. getCCF sends device commands in a fixed order: it opens
 * service mode, reads the interface type and the full configuration, erases, reads the defaults,
 * and writes one "$C" line per differing setting. writeParam and getParamReport add a readable
 * comment to each of those lines. Because the erase changes the device, a finally block writes the
 * settings back and commits them. Fixed header and footer text surround the setting lines.
 */
package com.belnozo.model.device;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.util.ARes;
import legacy.smart.util.CharsUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class CustomConfigurationFileOEM {
    static Category log = Category.getInstance(CustomConfigurationFileOEM.class.getName());
    /**
     * Suffix of the erase command; it is used both on the device and in the file header, so the
     * file repeats the same erase.
     */
    private final String codeIdentifier = "HA00";

    /**
     * Returns the items of conf1 not found whole in conf2. Example: "A1,B2"
     * against "A1,B3" gives ["B2"].
     */
    private static List compareConf(String conf1, String conf2) {
        List diffList = new ArrayList();
        //Must be first for the simple indexOf to work correctly
        conf2 = "," + conf2 + ",";
        // StringUtils.split drops empty tokens, so an empty conf1 gives an empty list and doubled
        // commas add nothing.
        String[] confList1 = StringUtils.split(conf1, ",");

        for (int i = 0; i < confList1.length; i++) {
            String item1 = confList1[i];

            // Wrapping conf2 in commas makes the search match whole items only, so "A1" does not
            // match inside "A10".
            if (conf2.indexOf("," + item1 + ",") == -1) {
                diffList.add(item1);
            }
        }

        return diffList;
    }


    /**
     * Reads the current settings, erases the configuration and reads the master defaults, then
     * writes only the differences. Afterwards, even when a step after the erase fails, it restores
     * the interface type and the differing settings (all current ones before the defaults are
     * read) on the device.
     */
    public String getCCF(DeviceManager dm, ProgressMonitorInterface monitor) throws Exception {


        DeviceMuseo device = dm.getDevice();

        device.currentconf = dm.getConf();

        monitor = SafeMonitor.getSafeMonitor(monitor);

        StringBuffer sb = new StringBuffer();

        // Service mode is opened before any value is read.
        device.sendReceive("$S");
        setHeader(sb);

        monitor.setCurrent("Reading all commands...");

        // The interface type reply is kept so the finally block can set it back.
        String currentIFTYPE = device.sendComamnd("$hA");
        String confInterfaceType = device.sendComamnd("$a");

        sb.append(";------< Configuration >-----------------------\n");
        // The empty comparison string matches nothing, so every current item lands in params
        // before the erase.
        List params = compareConf(confInterfaceType, "");
        try {
        device.sendReceive("$" + codeIdentifier);
        // Waits three seconds after the erase, then reopens service mode before reading the
        // defaults.
        Thread.sleep(3000);
        device.sendReceive("$S");

        String confMasterDefault = device.sendComamnd("$a");

        // params is replaced by the current items that do not appear in the configuration read
        // after the erase.
        params = compareConf(confInterfaceType, confMasterDefault);
        Iterator it = params.iterator();

        while (it.hasNext()) {
            String parameter = (String) it.next();
            writeParam(device, sb, parameter);
        }

        setCommitUserAs(sb);
        sb.append(";\n");
        sb.append(";------< End >-----------------------");

        } finally {
        // "$HA" plus the saved reply sets the interface type back; each "$C" line then rewrites
        // one setting, and "$As" commits.
        device.sendReceive("$HA" + currentIFTYPE);
        monitor.setCurrent(LRes.getString("CCF_RESTORE_CONFIG"));

        for (int i = 0; i < params.size(); i++) {
            device.sendReceive("$C" + params.get(i));
        }

        device.sendReceive("$As");
        }

        return sb.toString();
    }


    private void setHeader(StringBuffer sb) throws Exception {
        Date now = new Date();
        // Month, day, hour and minute are written without zero padding.
        String date = new SimpleDateFormat("M d yyyy H:m").format(now);
        String year = new SimpleDateFormat("yyyy").format(now);

        sb.append(";START OF HEADER\n");
        sb.append(";").append(ARes.getCompanyNameShort());
        sb.append(" Scanner Configuration File\n");
        sb.append(";Config File Format: 0001\n");
        sb.append(";Master Config File: \n");
        sb.append(";Copyright ").append(year).append(" by ").append(ARes.getCompanyNameShort()).append("\n");
        sb.append(";Creation Date: ").append(date).append("\n");
        sb.append(";File created by ").append(System.getProperty("user.name")).append("\n");
        sb.append(";").append(ARes.getVersion()).append("\n");
        sb.append(";").append("\n");
        sb.append(";START OF COMMANDS\n");
        sb.append(";-------< Initialize >-----------------------------\n");
        // The file opens with the same erase and service-mode commands that getCCF sends, so
        // replaying it starts from the erased state.
        sb.append("$").append(codeIdentifier).append("                 ; Erase Config Flash\n");
        sb.append("$S                    ; Open Service Mode\n");
        sb.append(";").append("\n");
    }


    /**
     * Writes "$C" and the raw item, then a comment when the code is known. Any exception, such as
     * an item that is too short, leaves the line without a comment, but "\n" still ends it.
     */
    private void writeParam(DeviceMuseo device, StringBuffer sb, String parameter) {
        sb.append("$C").append(parameter);

        try {
            String paramCode = "";
            // Items starting with "IPTA" use a nine-character code and others use four; for
            // example, "ABCD1" splits into code "ABCD" and value "1".
            if (parameter.startsWith("IPTA")) {
                paramCode = parameter.substring(0, 9);
            } else {
                paramCode = parameter.substring(0, 4);
            }

            Parameter p = device.currentconf.getParameterByCode(paramCode);
            if (p != null) {
                String value = "";
                if (parameter.startsWith("IPTA")) {
                    value = parameter.substring(9);
                } else {
                    value = parameter.substring(4);
                }

                // The value is set on the shared Parameter only to render the report and is put
                // back afterwards.
                String oldValue = p.getActualValue();
                p.setActualValue(value);

                String report = getParamReport(p);
                sb.append("  ;");
                sb.append(report);

                p.setActualValue(oldValue);
            }
        } catch (Exception e) {
        }

        sb.append("\n");
    }

    /**
     * The report is a tab, the localized name, ": " and the printable form of the view text, with
     * newlines replaced by spaces so it stays on one file line.
     */
    private String getParamReport(Parameter param) {
        StringBuffer sb = new StringBuffer(150);

        sb.append("\t");
        sb.append(param.getNameLang());
        sb.append(": ");

        ViewValue vv = param.getActualViewValue();
        String view = vv.getView();
        CharsUtil cu = CharsUtil.get(param.museo);
        String viewValue = cu.getPrintableString(view);
        sb.append(viewValue);
        String s = sb.toString();
        s = StringUtils.replace(s, "\n", " ");
        return s;
    }

    // This file always commit settings to user area
    private void setCommitUserAs(StringBuffer sb) {
        sb.append("$As                 ; Commit Interface Class to user\n");
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("CustomConfigurationFile:\n");

        // Lists every field declared on the runtime class through reflection, the static log
        // included, one per line with a ";" prefix. A field that cannot be read prints a stack
        // trace and is skipped.
        Field[] fs = this.getClass().getDeclaredFields();
        for (int i = 0; i < fs.length; i++) {
            Field f = fs[i];
            try {
                sb.append(";" + f.getName()).append(": ").append(f.get(this)).append("\n");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return sb.toString();
    }
}
