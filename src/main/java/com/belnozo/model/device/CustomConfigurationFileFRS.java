/*
 * Builds a text configuration file from a live device: header lines, a system interface block, one
 * block per other interface, and a trailer that ends with a ULE script. getCCF drives the work
 * and, for each interface, switches the device by writing item 0001. It then reads back all tags
 * and turns each into a hex line whose last byte is a checksum from addChecksum. restore() and
 * commit() choose the command lines that open and close each block, based on the instance fields.
 * Reading interfaces changes the device's active interface, so getCCF switches it back to the
 * given initial one in a finally block.
 */
package com.belnozo.model.device;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.utilities.CharsUtil;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.List;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.parametertype.ParameterIntEnum;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SafeMonitor;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

public class CustomConfigurationFileFRS {
    /**
     * With doRestore and masterRestore both true, as initialised, restore() gives "7FFB", so each
     * interface block opens with Restore from Master Defaults.
     */
    private boolean doRestore = true;
    private boolean masterRestore = true;
    /**
     * Chooses the commit line that commit() writes at the end of each block; getCCF overwrites it
     * only in secure mode.
     */
    private CopyToLevel copyToLevel = CopyToLevel.COPY_TO_USER;
    /**
     * When true, parameter lines get a padded comment holding the parameter context and its
     * display text.
     */
    private boolean addComments = true;

    public enum CopyToLevel {
        COPY_TO_USER("Copy to user"),
        COPY_TO_FACTORY("Copy to factory"),
        COPY_TO_USER_AND_FACTORY("Copy to user and factory");

        private final String text;

        CopyToLevel(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Static and shared by all instances; it supplies parameter details for tags the loaded
     * configuration does not know. getCCF creates it on first use.
     */
    public static Parameter defaultParameter = null;
    protected static Category log = Category.getInstance(CustomConfigurationFileFRS.class.getName());

    /**
     * Output order follows the calls below: setHeader (which also writes the system interface
     * block), then setAllInterfaces, then setTrailer. The whole file is returned as one string.
     */
    public String getCCF(DeviceManager dm, ProgressMonitorInterface monitor, String ule, ViewValue initialInterface, ViewValue activeInterface, List<ViewValue> interfaces, String configName, String customerName, String productName, CopyToLevel copyToLevel) throws Exception {

        DeviceFRS device = (DeviceFRS) dm.getDevice();

        // The later steps look up parameter details through device.currentconf, so it is set
        // before any reading.
        device.currentconf = dm.getConf();

        // Outside secure mode the copyToLevel argument is ignored and the field keeps its earlier
        // value, which is COPY_TO_USER unless an earlier secure call changed it.
        if (ChromiumEngine.getInstance().IsSecureMode()) {
            this.copyToLevel = copyToLevel;
        } else {

        }

        // The wrapped monitor is the one the setCurrent calls below run on.
        monitor = SafeMonitor.getSafeMonitor(monitor);

        StringBuffer sb = new StringBuffer();

        //If there is no default parameter then create one so that there is no null pointer error later
        if (defaultParameter == null) {
            defaultParameter = new SimpleParameter();
            defaultParameter.setContext("Unknown tag");
        }

        // A failure is logged and rethrown after the restore below, so no partial file is returned.
        try {
            setHeader(sb, device, configName, customerName, productName);
            setAllInterfaces(sb, monitor, device, interfaces, activeInterface);
            setTrailer(sb, ule, activeInterface);

        } catch (Exception e) {
            log.debug(e);
            throw e;
        } finally { //Restore to initial interface
            // The payload is WRITE_CONFIGURATION_ITEM, tag bytes 00 01 and the initial interface
            // value, the same switch used for each interface; it runs on both success and failure.
            device.sendReceive(
                    ArrayUtils.addAll(
                            ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, new byte[]{0x00, 0x01}),
                            SmartUtil.hexStringToByteArray(initialInterface.getValue())));
        }

        return sb.toString();
    }

    private void setHeader(StringBuffer sb, DeviceFRS device, String configName, String customerName, String productName) throws Exception {

        Date now = new Date();
        String date = new SimpleDateFormat("MMM d, yyyy").format(now);
        String year = new SimpleDateFormat("yyyy").format(now);

        sb.append("CF0X 0070\n");
        sb.append("Copyright ").append(ARes.getCompanyName()).append(" ").append(year).append("\n");
        sb.append("ID CONFIG,").append(configName).append(",").append(customerName)
                .append(",").append(productName).append(",").append("\n");
        sb.append("FC ").append(date).append("\n");
        sb.append("# File created by ").append(System.getProperty("user.name")).append("\n");
        sb.append("# ").append(ARes.getVersion()).append("\n");
        sb.append("&").append("\n");
        String masterFilepathFull = device.currentconf.xml;
        // Splits on backslashes and slashes to keep only the file name.
        String[] masterFileSplit = masterFilepathFull.split("[\\\\/]");
        // For example, a path ending in "\conf\master.xml" leaves "master.xml"; a name without
        // separators is kept whole.
        String masterFile = masterFileSplit[masterFileSplit.length - 1];
        sb.append("# Master file: ").append(masterFile).append("\n");
        sb.append("#").append("\n");

        // The system interface block is written inside the header, so it comes before every other
        // interface block.
        setSystemInterface(sb, device, configName);
    }

    private void setTrailer(StringBuffer sb, String ule, ViewValue activeInterface) {
        sb.append("#-------< Set active interface to " + activeInterface.getView() + "  and copy to user area >----\n");
        // Tag 0001 with the active interface's value makes the script end on that interface before
        // the final commit and the ULE script.
        sb.append(addChecksum("0001" + activeInterface.getValue()) + "\n");
        sb.append(commit());
        setULE(sb, ule);
        // A single "$" line closes the file.
        sb.append("$\n");
    }

    private void setAllInterfaces(StringBuffer sb, ProgressMonitorInterface monitor, DeviceFRS device, List<ViewValue> interfaces, ViewValue activeInterface) throws Exception {
        //Loop over all interfaces and process them, leaving the active interface until last 
        for (ViewValue inf : interfaces) {
            // This compares by reference, so the active interface is held back here only when the
            // list holds that same object.
            if (activeInterface == inf) {
                //Skip the active interface on first pass
            } else {
                //Skip the system interface, it is written separately
                if (inf.getValue().contentEquals("0046")) {
                    continue;
                }
                // The progress text is a localized label followed by the interface's view name.
                monitor.setCurrent(LRes.getString("WRITE_CCF_IFTYPE") + ": " + (inf.getView()));
                setInterface(sb, device, inf);
            }
        }
        //Now handle the active interface
        setInterface(sb, device, activeInterface);
    }

    /**
     * Block layout: two comment lines, the restore or switch line from generateInterfaceHeader,
     * one line per kept tag, then the commit line and "#".
     */
    private void setInterface(StringBuffer sb, DeviceFRS device, ViewValue currentInterface) throws Exception {
        //For User Defaults
        sb.append("# Interface Block The Following Interfaces:\n");
        sb.append("#-----<" + currentInterface.getView() + ">-----\n");
        sb.append(generateInterfaceHeader(currentInterface));
        //Switch the selected interface
        device.sendReceive(
                ArrayUtils.addAll(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, new byte[]{0x00, 0x01}),
                    SmartUtil.hexStringToByteArray(currentInterface.getValue())));
        //Read the configuration from the device
        ByteBuffer responseBuffer = device.readAllConfigFromDevice();
        //If there are configuration items loop through them and process them
        if (responseBuffer.remaining() > 2) {
            // A response of two bytes or fewer is taken as holding no tags; otherwise
            // getNextTagFromBuffer consumes the buffer until nothing remains.
            while (responseBuffer.remaining() > 0) {
                // Each entry is a hex tag name paired with its hex value.
                AbstractMap.SimpleEntry<String, String> tagPair = device.getNextTagFromBuffer(responseBuffer);
                String tagName = tagPair.getKey();
                String value = tagPair.getValue();
                //Get the parameter and get its details from xml
                Parameter currentParam = device.currentconf.getParameterByCode(tagName);

                String line = null;

                if (currentParam != null) { //The tag was found in XML
                    // Centralized tags belong to the system block written by setSystemInterface,
                    // so they are left out here; SECURE tags are left out here in every mode.
                    if (currentParam.isCentralized()) {
                        log.debug("Skipping Centralized Tag Item: " + tagName + " with value: " + value);
                    } else if (currentParam.getProtection().contentEquals("SECURE")) {
                        log.debug("Skipping Secure Tag Item: " + tagName + " with value: " + value);
                    } else {
                        line = generateConfigFileLine(tagName, value, currentParam);
                    }
                } else { //Tag was not found in XML
                    log.debug("Unknown Tag Item: " + tagName + " with value: " + value);
                    // Unknown tags are still passed on, with the shared defaultParameter, so
                    // whether they are written depends on its send-to-device flag and its default
                    // value.
                    line = generateConfigFileLine(tagName, value, defaultParameter);
                }

                if (line != null) {
                    sb.append(line);
                }
            }
        }
        //Commit the changes
        sb.append(commit());
        sb.append("#\n");
    }

    /**
     * Switches the device to interface 0046 before reading, so the tags read back are the system
     * ones. It writes a switch-to-0046 line and a config-name line (tag 0060) before the tags.
     */
    private void setSystemInterface(StringBuffer sb, DeviceFRS device, String configName) throws Exception {

        // Read once, so the same mode applies to every tag in the block.
        boolean secureUser = ChromiumEngine.getInstance().IsSecureMode();

        //Switch the selected interface to centralized
        device.sendReceive(
                ArrayUtils.addAll(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, new byte[]{0x00, 0x01}),
                    new byte[]{0x00, 0x46}));
        //For User Defaults
        sb.append("#-------< System Interface >-------------------------------\n");
        // For "00010046" the bytes 00 01 00 46 sum to 0x47, so addChecksum appends the byte 0xB9.
        sb.append(formatLine(addChecksum("00010046"), "INTERFACE TYPE: " + "System"));
        //Correct config name length if needed
        if (configName.length() != 10) {
            // The name is padded with spaces and then cut, so it is always 10 characters: "ABC"
            // gains seven spaces, and a 12-character name loses its last two.
            configName = String.format("%-10s", configName);
            configName = configName.substring(0, 10);
        }
        // Each character of the name becomes its hex code, which forms the value of tag 0060.
        String configIDHex = CharsUtil.asciiStringToHexString(configName);
        //Set the config name
        sb.append(addChecksum("0060" + configIDHex) + "\n");
        //Read the configuration from the device
        ByteBuffer responseBuffer = device.readAllConfigFromDevice();
        //If there are configuration items loop through them and process them
        if (responseBuffer.remaining() > 2) {
            while (responseBuffer.remaining() > 0) {
                AbstractMap.SimpleEntry<String, String> tagPair = device.getNextTagFromBuffer(responseBuffer);
                String tagName = tagPair.getKey();
                String value = tagPair.getValue();
                //Get the parameter and get its details from xml
                Parameter currentParam = device.currentconf.getParameterByCode(tagName);

                String line = null;

                // Only known centralized tags are written here; non-centralized ones appear in the
                // interface blocks instead.
                if (currentParam != null && currentParam.isCentralized()) { //A centralized tag found in XML
                    // Unlike setInterface, this keeps SECURE centralized tags when the user is in
                    // secure mode.
                    if (!secureUser && currentParam.getProtection().contentEquals("SECURE")) {
                        log.debug("Skipping Secure Tag Item: " + tagName + " with value: " + value);
                    } else {
                        line = generateConfigFileLine(tagName, value, currentParam);
                    }
                } else { //Tag was not found in XML or is not centralized
                    log.debug("Unknown Tag Item: " + tagName + " with value: " + value);
                }

                if (line != null) {
                    sb.append(line);
                }
            }
        }

        sb.append(commit());
        sb.append("#\n");
    }

    /**
     * Wraps the ULE command list in BEGIN and END comment lines.
     */
    private void setULE(StringBuffer sb, String ule) {
        sb.append("#-------< BEGIN ULE SCRIPT >-------------------------------\n");
        //Turn the ULE into a script list
        String[] cmdList = UleParameter.getUleCmdList(ule).toArray(new String[0]);
        //For each ULE script command add to sb
        for (String cmd : cmdList) {
            //Strip the first two characters off the front
            cmd = cmd.substring(2);
            //Add the label edit script prefix
            cmd = SmartUtil.byteArrayToHexString(DeviceFRS.CA_LABEL_EDIT_SCRIPT) + cmd;
            // Each line is the label-edit script prefix in hex, then the command without its first
            // two characters, then a checksum byte.
            sb.append(addChecksum(cmd) + "\n");
        }
        sb.append("#-------< END ULE SCRIPT >-------------------------------\n");
    }

    private String generateConfigFileLine(String tagName, String value, Parameter paramDetails) {
        // Returns null when nothing should be written. Tags 0001 and 0060 always give null,
        // because the interface switch and the config name are written by their own code.
        String returnValue = null;

        //Skip the interface type and config name tags
        if (tagName.contentEquals("0001") || tagName.contentEquals("0060")) {
            //Skip
        } else if (paramDetails == null) { //There is no details so try default
            String tagItem = tagName + value;
            returnValue = addChecksum(tagItem);
            returnValue = returnValue + "\n";
        } else { //This was found in the xml
            if (paramDetails.isSendToDevice() == true) { //Only parameters meant to be sent to the device

                //Default value may be null
                if (paramDetails.getDefaultValue() == null || !value.contentEquals(paramDetails.getDefaultValue())) {
                    // A value equal to the parameter's default is omitted; when the default is
                    // null, every value is written.
                    String tagItem = tagName + value;
                    returnValue = addChecksum(tagItem);
                    if (addComments) {
                        // The comment text is the parameter context followed by its display text
                        // from getDisplayText.
                        returnValue = formatLine(returnValue, paramDetails.getContext(), getDisplayText(value, paramDetails));
                    } else {
                        returnValue = returnValue + "\n";
                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * Builds the block's opening line: the restore() code followed by the interface value, with a
     * checksum and a comment naming the restore type. A code not in the switch leaves the comment
     * empty.
     */
    private String generateInterfaceHeader(ViewValue currentInterface) {
        //Determine the restore type
        String restoreCommand = restore() + currentInterface.getValue();
        String comment = "";
        switch (restore()) {
            case "7FFB":
                comment = "Restore from Master Defaults";
                break;
            case "7FFC":
                comment = "Restore from Factory Settings";
                break;
            case "0001":
                comment = "Switch Interface Without Restore";
                break;
        }
        return formatLine(addChecksum(restoreCommand), comment);
    }

    /**
     * Adds up all bytes with byte overflow and appends the negated sum, so the bytes including the
     * checksum add to zero modulo 256.
     */
    private String addChecksum(String s) {
        byte[] bytes = SmartUtil.hexStringToByteArray(s);
        byte chk_sum = 0;
        for (byte b : bytes) {
            chk_sum += b;
        }
        chk_sum = (byte) (0 - chk_sum);
        //Add the checksum to the end
        bytes = ArrayUtils.add(bytes, chk_sum);
        return SmartUtil.byteArrayToHexString(bytes);
    }

    private String formatLine(String command, String comment) {
        // Pads the command to 30 characters so the comments line up.
        return String.format("%-30s # %s\n", command, comment);
    }

    private String formatLine(String command, String comment, String displayText) {
        // Pads the comment to 40 characters and right-aligns the display text in 10.
        return String.format("%-30s # %-40s : %10s\n", command, comment, displayText);
    }

    /**
     * Maps the two restore flags to a tag code: "7FFB" for master defaults, "7FFC" for factory
     * settings, "0001" for a plain switch.
     */
    private String restore() {
        if (doRestore) {
            if (masterRestore) {
                return "7FFB";
            } else {
                return "7FFC";
            }
        } else {
            return "0001";
        }
    }

    /**
     * Each level maps to tag 7FFD, 7FFE or 7FFF with value 01; COPY_TO_USER and any other value
     * give the user-area save.
     */
    private String commit() {
        switch (copyToLevel) {
            case COPY_TO_FACTORY:
                return formatLine(addChecksum("7FFE01"), "Commit interface to factory");
            case COPY_TO_USER_AND_FACTORY:
                return formatLine(addChecksum("7FFF01"), "Commit interface to user AND factory");
            case COPY_TO_USER:
            default:
                return formatLine(addChecksum("7FFD01"), "Save interface to user area");
        }
    }

    /**
     * Produces the text shown after the colon on a commented line; it returns "" for null input,
     * or whatever was built before a failure.
     */
    private String getDisplayText(String value, Parameter paramDetails) {
        String returnValue = "";
        try {
            if (value != null && paramDetails != null) {
                ParameterIntEnum paramEnum;
                ViewValue viewValue;

                switch (paramDetails.getParamType()) {
                    case Parameter.TYPE_ENUM: //Enumerated parameter
                        paramEnum = (ParameterIntEnum) paramDetails;
                        // A value missing from the enum's view map gives a null ViewValue; reading
                        // it throws, the catch below handles that, and the result stays "".
                        viewValue = paramEnum.listForView.get(value);
                        returnValue = viewValue.getView();
                        break;
                    case Parameter.TYPE_DECIMAL: //Hex value shown as decimal
                        // For example, "00FF" gives "255".
                        returnValue = String.valueOf(Integer.parseInt(value, 16));
                        break;
                    default:
                        // Strips "00" pairs from both ends; for example, "00414200" gives "4142".
                        returnValue = value;
                        //Trim leading 00
                        while (returnValue.startsWith("00")) {
                            returnValue = returnValue.substring(2);
                        }
                        //Trim trailing 00
                        while (returnValue.endsWith("00")) {
                            returnValue = returnValue.substring(0, returnValue.length() - 2);
                        }
                        break;
                }
            } 
        } catch (Exception e) {
            // Exceptions are logged with the parameter name; other throwables are ignored, and in
            // both cases the text gathered so far is returned.
            log.debug("Failed to find display text for param: " + paramDetails.getName() + " " + e.toString());
        } catch (Throwable e) {
            //Return what was found so far
        }
        return returnValue;
    }
}
