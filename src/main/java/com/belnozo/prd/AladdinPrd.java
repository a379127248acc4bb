/*
 * Parses a production command line into name=value settings with defaults and checks the action
 * and the required parameters. It passes the settings to an AladdinPrdExecution, runs the action
 * named by the first argument and ends the process with the resulting code.
 */
package com.belnozo.prd;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.PropertyConfigurator;

import com.belnozo.model.resource.AppDataProps;

/**
 * Start of the production tool: runs one action of {@link AladdinPrdExecution} and ends the process with its
 * return code; the log goes to &lt;AppDataPath&gt;/prd.log. Besides the codes of AladdinPrdExecution, -1 means the
 * action failed with an exception and -2 a bad command line.
 */
public class AladdinPrd {

    static final String USAGE = "usage: AladdinPrd <action> port=<port> [name=value ...]\n"
            + "  action: testComPort | testCommand | forceConnection | upgradeFw | upgradeAudio\n"
            + "  port: COM<n>, /dev/tty<name>, ETHERNET:<host> (upgradeFw), USBHID/USBCOM (forceConnection, upgradeFw)\n"
            + "  file=<firmware or DFX file> (upgradeFw, upgradeAudio)\n"
            + "  baudrate=9600 databits=8 parity=N stopbits=1\n"
            + "  section=application|boot|BOTH|ALL|ethImage|ethBackup checkpid=true erase=false\n"
            + "  wait=120000 reto=15000 bcto=1000 (ms)\n"
            + "  blocks=<block>[,<block>...] (a block with \"false\" in it skips its PID check) blocksAll=false versionControl=false\n"
            + "  cmd=<device command> (testCommand, forceConnection; repeat for several)";

    public static void main(String[] args) {
        String appData = AppDataProps.get().getAppDataPath() + File.separator;
        // The log file name is set as a system property before log4j is configured from the
        // resource folder, so the property exists when that configuration is read.
        System.setProperty("logfile.name", appData + "prd.log");
        PropertyConfigurator.configure(appData + "resource" + File.separator + "log4j.properties");
        end(run(args));
    }

    /** Runs the action the command line names and returns its code. */
    static int run(String[] args) {
        // Defaults cover the serial settings, section, PID check, erase and blocks. wait, reto,
        // bcto, blocksAll and versionControl have no default and stay null unless given.
        Map<String, String> p = new HashMap<>();
        p.put("baudrate", "9600");
        p.put("databits", "8");
        p.put("parity", "N");
        p.put("stopbits", "1");
        p.put("section", "application");
        p.put("checkpid", "true");
        p.put("erase", "false");
        p.put("blocks", "");
        List<String> cmds = new ArrayList<>();
        String action = args.length > 0 ? args[0] : "";
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // The key is the text before the first '='. An argument with no '=', or one that
            // starts with '=', gets the empty key and is reported as unknown.
            String key = eq > 0 ? args[i].substring(0, eq) : "";
            if (key.equals("cmd")) {
                // cmd may repeat and keeps its order, so cmd=A cmd=B gives {"A","B"}. A repeated
                // other key keeps its last value.
                cmds.add(args[i].substring(eq + 1));
            } else if (key.matches("port|file|baudrate|databits|parity|stopbits|section|checkpid|wait|reto|bcto|erase|blocks"
                    + "|blocksAll|versionControl")) {
                p.put(key, args[i].substring(eq + 1));
            } else {
                return usage("unknown parameter: " + args[i]);
            }
        }
        // Parameters are checked before the action, so a bad parameter is reported even when the
        // action is also unknown.
        if (!action.matches("testComPort|testCommand|forceConnection|upgradeFw|upgradeAudio")) {
            return usage("unknown action: " + action);
        }
        if (p.get("port") == null) {
            return usage("port missing");
        }
        if (p.get("file") == null && action.startsWith("upgrade")) {
            return usage("file missing");
        }
        List<String> blocks = new ArrayList<>();
        // Empty names are dropped, so "APP,,BOOT" gives [APP, BOOT] and the default "" gives an
        // empty list.
        for (String b : p.get("blocks").split(",")) {
            if (!b.isEmpty()) {
                blocks.add(b);
            }
        }
        AladdinPrdExecution execution = new AladdinPrdExecution(action, p.get("port"), p.get("file"), p.get("baudrate"),
                p.get("databits"), p.get("parity"), p.get("stopbits"), p.get("section"), p.get("checkpid"),
                p.get("wait"), p.get("reto"), p.get("bcto"), p.get("erase"), blocks,
                Boolean.parseBoolean(p.get("blocksAll")), Boolean.parseBoolean(p.get("versionControl")));
        String[] commands = cmds.toArray(new String[0]);
        try {
            switch (action) {
            case "testComPort":
                return execution.TestComPort();
            case "testCommand":
                return execution.testCommand(commands);
            case "forceConnection":
                return execution.forceConnection(commands);
            case "upgradeFw":
                return execution.upgradeFw();
            // The action was already checked, so the default branch can only be upgradeAudio.
            default:
                return execution.upgradeAudio();
            }
        } catch (Exception x) {
            // Any exception from the action is logged, printed and turned into code -1.
            AladdinPrdExecution.log.error(action, x);
            PrdRetCode.printMsg(action + " failed: " + x);
            return -1;
        }
    }

    private static int usage(String why) {
        // Usage errors go to standard error, not to the log.
        System.err.println(why);
        System.err.println(USAGE);
        return -2;
    }

    /** Prints the return code and ends the process with it. */
    public static void end(int code) {
        PrdRetCode.printMsg("return code: " + code);
        System.exit(code);
    }
}
