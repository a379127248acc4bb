package com.belnozo.model.device;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.data.formating.ULEParameter;
import com.belnozo.utilities.TextUtils;
import com.teamdev.jxbrowser.frame.Frame;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashSet;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.util.HexUtil;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

public class DeviceFRS extends DeviceMuseo {

    static Category log = Category.getInstance(DeviceFRS.class.getName());
    private Object lock = new Object();
    public static final byte HEADER_WRITE = (byte) 0x01;
    public static final byte EXTENDED_HEADER_WRITE = (byte) 0x81;
    public static final byte HEADER_READ = (byte) 0x02;
    public static final byte EXTENDED_HEADER_READ = (byte) 0x82;

    // Commands
    public static final byte[] DEACTIVATE_SERVICEPORT = {0x00, 0x09, 0x02};
    public static final byte[] ACCESS_CONFIGURATION_MARKER = {0x00, (byte) 0x08};
    public static final byte[] WRITE_CONFIGURATION_ITEM = {0x00, 0x10};
    public static final byte[] READ_CONFIGURATION_ITEM = {0x00, 0x11};
    public static final byte[] COPY_CURRENTCONFIGURATION_TO_USERCONFIGURATION = {0x00, 0x12};
    public static final byte[] DISABLE_SCANNING = {0x00, 0x14, 0x00};
    public static final byte[] ENABLE_SCANNING = {0x00, 0x14, 0x01};
    public static final byte[] RESET_SCANNER = {0x00, 0x1A};
    public static final byte[] GET_EVENT_LOG_ENTRY_N = {0x00, (byte) 0x2C};
    public static final byte[] READ_VERSION = {0x01, 0x1B};
    public static final byte[] GET_NUMBER_OF_STATISTICS_ENHANCED = {0x01, 0x31, 0x00};
    public static final byte[] READ_STATISTIC_ENHANCED = {0x01, 0x31, 0x01};
    public static final byte[] READ_MEMORY = {0x01, 0x32};
    public static final byte[] CONFIGURATION_READ = {0x01, 0x46};
    public static final byte[] GET_EVENT_LOG_ENTRY_N_ENHANCED = {0x02, 0x2C};
    public static final byte[] READ_SERIAL = {0x02, 0x40, 0x02};
    public static final byte[] READ_MODEL = {0x02, 0x40, 0x04};
    public static final byte[] READ_BOARD_SERIAL = {0x02, 0x40, 0x06};
    public static final byte[] READ_SCANNER_HWID = {0x02, 0x40, 0x08};
    public static final byte[] READ_SUCCESSIVE_CONFIGURATION_GROUPS = {0x02, 0x46};
    public static final byte[] IMAGE_CAPTURE = {0x02, (byte) 0x91};
    public static final byte[] WRITE_RECORD_BUFFERED = {0x06, 0x00, 0x00};
    public static final byte[] SOFTWARE_UPDATE_START = {0x06, 0x10, 0x00};
    public static final byte[] SOFTWARE_UPDATE_SEND_DATA = {0x06, 0x10, 0x01};
    public static final byte[] SOFTWARE_UPDATE_STATUS = {0x06, 0x10, 0x02};
    public static final byte[] RECLAIM_INTERNALDRIVE = {0x15, 0x01, 0x00};

    // Single byte commands
    public static final byte ACKByte = (byte) 0x06;
    public static final byte BELByte = (byte) 0x07;
    public static final byte DC3Byte = (byte) 0x13;
    public static final byte DC4Byte = (byte) 0x14;
    public static final byte NAKByte = (byte) 0x15;
    public static final byte SYNByte = (byte) 0x16;
    public static final byte CANByte = (byte) 0x18;

    public static final byte[] ACK = {ACKByte};
    public static final byte[] BEL = {BELByte};
    public static final byte[] DC3 = {DC3Byte};
    public static final byte[] DC4 = {DC4Byte};
    public static final byte[] NAK = {NAKByte};
    public static final byte[] SYN = {SYNByte};
    public static final byte[] CAN = {CANByte};
    /**
     * Prefix bytes that may come before a frame. extractDataFromFullResponse strips them and
     * reports them as the header.
     */
    public static final HashSet<Byte> doubleReadHeaders = new HashSet<>(Arrays.asList(SYNByte, DC3Byte, DC4Byte));

    public static final byte[] CI_CONFIGURATION_FILE_ID = {0x00, 0x60};
    public static final byte[] CA_LABEL_EDIT_SCRIPT = {(byte) 0x7F, (byte) 0xF8};

    public static final String CI_INTERFACE_TYPE = "0001";

    //list of restricted commands
    public static final String[] restrictedCommands ={"0270", "00010099", "024001", "024003", "024005", "024007", "024009", "00107FFB46"};

    /**
     * Callers can hold this lock to keep several exchanges together without other threads' traffic
     * in between.
     */
    public Object getSynchronizedLock() {
        return lock;
    }

    /**
     * Deactivates Device's Service port.
     *
     * @throws Exception if an ok was not received when ServicePort was deactivated.
     */
    public void deactivateServicePort() throws Exception {
        // Waits at most 500 ms. A null reply (busy or timed out) also fails the comparison and
        // throws.
        byte[] response = this.sendReceive(DEACTIVATE_SERVICEPORT, 500);
        if (!Arrays.equals(response, ACK)) {
            throw new Exception("Received unexpected response when deactivating ServicePort: " + HexUtil.toHexString(response));
        }
    }

    /**
     * Overridden as no-ops, so entering or leaving configuration sends nothing on this device.
     */
    @Override
    public synchronized void enterConfig() throws Exception {
    }

    @Override
    public synchronized void exitConfig() throws Exception {
    }

    public static byte calculateCheckDigit(byte[] cmd) {
        byte checkSum = (byte) 0;
        for (byte aCmd : cmd) {
            checkSum += aCmd;
        }
        // Returns the two's complement of the byte sum, so all bytes of a frame, including this
        // one, add up to zero modulo 256. For the bytes 81 00 00 00 03 00 1A the sum is 0x9E, so
        // the check digit is 0x62.
        return (byte) ((checkSum ^ (byte) 0xff) + (byte) 1);

    }

    /**
     * Failure means null, empty, or exactly one of the single bytes BEL, NAK or CAN. Any other
     * reply, ACK included, counts as success.
     */
    public static boolean commandSuccess(byte[] response) {
        return (response != null && response.length > 0 && !Arrays.equals(response, BEL) && !Arrays.equals(response, NAK) && !Arrays.equals(response, CAN));
    }

    /**
     * mSynString grows with every message sent or received, each added as hex followed by an HTML
     * line break.
     */
    private void logSend(byte[] cmd) {
        String strCmd = HexUtil.toHexString(cmd);
        log.debug("Sending: " + strCmd);
        mSynString = mSynString + strCmd + "<br>";
    }

    private void logReceive(byte[] out) {
        String strOut = HexUtil.toHexString(out);
        log.debug("Received: " + strOut);
        mSynString = mSynString + strOut + "<br>";
    }

    /**
     * Passes cmd to the superclass unchanged, with none of this class's framing, check digit,
     * lock, header parsing or SYN logging.
     */
    public byte[] sendDirect(byte[] cmd) throws Exception {
        return super.sendReceive(cmd);
    }

    @Override
    public byte[] sendReceive(byte[] cmd) throws Exception {
        return sendReceive(cmd, true); // i.e. Print messages to SYN
    }

    @Override
    public byte[] sendReceive(byte[] cmd, long msecTimeout) throws Exception {
        return sendReceive(cmd, msecTimeout, true);
    }

    @Override
    public byte[] sendReceive(byte[] cmd, boolean logging) throws Exception {
        // The default wait is the retry count times the per-try timeout, used as milliseconds.
        long timeout = (responseTryNumber * responseTryTimeout);
        return sendReceive(cmd, timeout, logging);
    }

    /**
     * Sends and receives cmd to Device with specified msecTimeout and optional SYN logging
     *
     * @param cmd         Command to send to Device
     * @param msecTimeout Timeout in milliseconds
     * @param logging     True for printing response to SYN, false for no print
     * @return Response from Device, or null if the device is busy or no complete response arrived in time
     * @throws Exception if the communication with the device fails
     */
    @Override

    public byte[] sendReceive(byte[] cmd, long msecTimeout, boolean logging) throws Exception {
        byte[] fullResponse;

        // All exchanges share one lock, so the bytes of different threads' requests and responses
        // never interleave. The lock is reentrant, so the resend after SYN, made from inside this
        // block, does not deadlock.
        synchronized (getSynchronizedLock()) {
            // Converted to nanoseconds to match System.nanoTime. For example, 500 ms becomes
            // 500000000 ns.
            long nanoTimeout = msecTimeout * (long) 1000000;
            long startTime = System.nanoTime();
            long timeElapsed = 0;
            byte[] fullMessage = createFullMessageFromCmd(cmd);

            // Send byte array to Device
            if (logging) {
                logSend(fullMessage);
            }
            fullResponse = super.sendReceive(fullMessage, msecTimeout, false);

            ResponseData responseData = extractDataFromFullResponse(fullResponse, null);
            Byte header = responseData.getHeader();
            byte[] formattedResponse = responseData.getResponse();

            // Check for invalid response
            // Return null and print appropriate message if device is busy; resend on error reset
            if (header != null) {
                // DC3 means busy: null is returned at once, without waiting out the timeout and
                // without logging the reply. SYN resends the same command with a fresh timeout,
                // and each further SYN nests another call.
                if (header == DC3Byte) {
                    log.debug("Received DC3 (busy) response.");
                    return null;
                } else if (header == SYNByte) {
                    log.debug("Received SYN (error reset) response.");
                   formattedResponse = sendReceive(cmd, msecTimeout, logging);
                }
            }

            // TODO: We might be able to optimize this re-receive logic
            //while Device has not sent all of the response
            timeElapsed = System.nanoTime() - startTime;
            // Keeps appending chunks until the parser reports a complete frame or the total time
            // since sending passes. Differences of nanoTime are compared with zero rather than
            // comparing raw values, which stays correct if nanoTime wraps. When time runs out,
            // null is returned.
            while (formattedResponse == null && nanoTimeout - timeElapsed > 0) {
                // receive more and save it to fullResponse
                fullResponse = ArrayUtils.addAll(fullResponse, getConnection().receiveFast());
                // extract data from new response
                responseData = extractDataFromFullResponse(fullResponse, header);
                header = responseData.getHeader();
                formattedResponse = responseData.getResponse();
                if (header != null) {
                    // return null and print appropriate message if device is busy; resend on error reset
                    if (header == DC3Byte) {
                        log.debug("Received DC3 (busy) response.");
                        return null;
                    } else if (header == SYNByte) {
                        log.debug("Received SYN (error reset) response.");
                        formattedResponse = sendReceive(cmd, msecTimeout, logging);
                    }
                }
                timeElapsed = System.nanoTime() - startTime;
            }

            // Log the response unless it was a SYN reset (the resend already logged its own)
            if (logging && (header == null || header != SYNByte)) {
                logReceive(fullResponse);
            }
            return formattedResponse;
        }
    }

    /**
     * Sends and receives cmd to Device with specified msgStartMsecTimeout, msgEndMsecTimeout, msecInterval, and optional SYN logging
     *
     * @param cmd                             Command to send to Device
     * @param messageStartMsecTimeout         Maximum time in milliseconds that we should wait for the message to begin.
     * @param messageEndMsecTimeout           Maximum time in milliseconds that we should wait for the message to finish.
     * @param intervalMsec                    Maximum time in milliseconds that we should wait between incoming data.
     * @param logging                         True for printing response to SYN, false for no print
     * @return Response from Device, or null if the device is busy or no complete response arrived in time
     * @throws Exception                      if the communication with the device fails
     */
    public byte[] sendReceive(byte[] cmd, long messageStartMsecTimeout, long messageEndMsecTimeout, long intervalMsec, boolean logging) throws Exception {
        byte[] fullResponse;

        synchronized (getSynchronizedLock()) {
            long messageStartNanoTimeout = messageStartMsecTimeout * (long) 1000000;
            long messageEndNanoTimeout = messageEndMsecTimeout * (long) 1000000;
            long intervalNanosec = intervalMsec * (long) 1000000;
            long startTime = System.nanoTime();
            long timeElapsed = 0;
            long timeSinceReceive = 0;
            boolean receiveStart = false;
            boolean receiveRecent = false;
            byte[] fullMessage = createFullMessageFromCmd(cmd);

            // Send byte array to Device
            if (logging) {
                logSend(fullMessage);
            }
            // Only the start timeout bounds this first read.
            fullResponse = super.sendReceive(fullMessage, messageStartMsecTimeout, false);
            if (fullResponse != null && fullResponse.length > 0) {
                receiveStart = true;
                receiveRecent = true;
            }

            ResponseData responseData = extractDataFromFullResponse(fullResponse, null);
            byte[] formattedResponse = responseData.getResponse();
            Byte header = responseData.getHeader();

            // Check for invalid response
            // Return null and print appropriate message if device is busy; resend on error reset
            if (header != null) {
                if (header == DC3Byte) {
                    log.debug("Received DC3 (busy) response.");
                    return null;
                } else if (header == SYNByte) {
                    log.debug("Received SYN (error reset) response.");
                    formattedResponse = sendReceive(cmd, messageStartMsecTimeout, messageEndMsecTimeout, intervalMsec, logging);
                }
            }

            // TODO: We might be able to optimize this re-receive logic
            timeElapsed = System.nanoTime() - startTime;
            long lastTimeReceived = System.nanoTime();
            // The loop runs while the start timeout has not passed. It also runs while data
            // arrived within the last intervalMsec and the end timeout has not passed. With
            // imageCapture's values, the device has 60 s to begin, may then keep sending with gaps
            // of up to 1 s, and has at most 200 s in total from sending.
            while (formattedResponse == null && ( (messageStartNanoTimeout - timeElapsed > 0) || (receiveRecent && (messageEndNanoTimeout - timeElapsed > 0)) ) ) {
                // receive more and save it to fullResponse
                byte[] received = getConnection().receiveFast();
                if (received != null && received.length > 0) {
                    receiveRecent = true;
                    lastTimeReceived = System.nanoTime();
                    fullResponse = ArrayUtils.addAll(fullResponse, received);
                    // extract data from new response
                    responseData = extractDataFromFullResponse(fullResponse, header);
                    header = responseData.getHeader();
                    formattedResponse = responseData.getResponse();
                    if (header != null) {
                        // return null and print appropriate message if device is busy; resend on error reset
                        if (header == DC3Byte) {
                            log.debug("Received DC3 (busy) response.");
                            return null;
                        } else if (header == SYNByte) {
                            log.debug("Received SYN (error reset) response.");
                            formattedResponse = sendReceive(cmd, messageStartMsecTimeout, messageEndMsecTimeout, intervalMsec, logging);
                        }
                    }
                }
                long currentTime = System.nanoTime();
                timeElapsed = currentTime - startTime;
                timeSinceReceive = currentTime - lastTimeReceived;
                // Once no chunk has arrived for longer than intervalMsec, the end timeout no
                // longer keeps the loop alive; only the start timeout can.
                if (timeSinceReceive - intervalNanosec > 0) {
                    receiveRecent = false;
                }
            }
            // The reason is chosen in this order: end timeout passed, then a gap after data began,
            // otherwise the start timeout. receiveStart is set only when the first read returned
            // data.
            if (formattedResponse == null) {
                if (messageEndNanoTimeout - timeElapsed < 0) {
                    //timed out waiting for end of message
                    long timeElapsedMsec = timeElapsed / (long) 1000000;
                    log.debug("Timeout: waited " + timeElapsedMsec + " milliseconds for end of message.");
                } else if (!receiveRecent && receiveStart) {
                    //timed out waiting for additional data
                    long timeSinceReceiveMsec = timeSinceReceive / (long) 1000000;
                    log.debug("Timeout: waited " + timeSinceReceiveMsec + " milliseconds between data.");
                } else {
                    //timed out waiting for beginning of message
                    long timeElapsedMsec = timeElapsed / (long) 1000000;
                    log.debug("Timeout: waited " + timeElapsedMsec + " milliseconds for beginning of message.");
                }
            }

            // Log the response unless it was a SYN reset (the resend already logged its own)
            if (logging && (header == null || header != SYNByte)) {
                logReceive(fullResponse);
            }
            return formattedResponse;
        }
    }

    public void sendBytes(byte[] cmd) throws Exception {
        synchronized (getSynchronizedLock()) {
            byte[] fullMessage = createFullMessageFromCmd(cmd);
            getConnection().sendBytes(fullMessage);
        }
    }

    /**
     * Reads without sending anything. When nothing is pending, returns the connection's null or
     * empty array unchanged. Unlike sendReceive, a SYN is only logged here, not resent, and the
     * timeout counts from after the first chunk.
     */
    public byte[] receive() throws Exception {
        synchronized (getSynchronizedLock()) {
            byte[] received = getConnection().receiveFast();

            if (received == null || received.length == 0) {
                return received;
            }

            long nanoTimeout = responseTryNumber * responseTryTimeout * (long) 1000000;
            long startTime = System.nanoTime();
            long timeElapsed = 0;

            timeElapsed = System.nanoTime() - startTime;

            ResponseData responseData = extractDataFromFullResponse(received, null);
            byte[] formattedResponse = responseData.getResponse();
            Byte header = responseData.getHeader();

            if (header != null) {
                // return null and print appropriate message if device is busy or has error
                if (header == DC3Byte) {
                    log.debug("Received DC3 (busy) response.");
                    return null;
                } else if (header == SYNByte) {
                    log.debug("Received SYN (error reset) response.");
                }
            }

            while (formattedResponse == null && nanoTimeout - timeElapsed > 0) {
                // receive more and save it to fullResponse
                received = ArrayUtils.addAll(received, getConnection().receiveFast());
                // extract data from new response
                responseData = extractDataFromFullResponse(received, header);
                header = responseData.getHeader();
                formattedResponse = responseData.getResponse();

                if (header != null) {
                    // return null and print appropriate message if device is busy or has error
                    if (header == DC3Byte) {
                        log.debug("Received DC3 (busy) response.");
                        return null;
                    } else if (header == SYNByte) {
                        log.debug("Received SYN (error reset) response.");
                    }
                }
                timeElapsed = System.nanoTime() - startTime;
            }

            return formattedResponse;
        }
    }

    /**
     * Builds a frame from cmd: 0x81, then a 4-byte big-endian length covering cmd plus the check
     * digit, then cmd, then the check digit. RESET_SCANNER {00 1A} becomes 81 00 00 00 03 00 1A
     * 62.
     */
    public static byte[] createFullMessageFromCmd(byte[] cmd){
        byte[] fullMessage = new byte[cmd.length + 6];
        fullMessage[0] = EXTENDED_HEADER_WRITE;

        // The length counts the check digit as well as cmd. A 2-byte command gives 00 00 00 03.
        byte[] lengthArray = ByteBuffer.allocate(4).putInt(cmd.length + 1).array();
        System.arraycopy(lengthArray, 0, fullMessage, 1, 4);

        System.arraycopy(cmd, 0, fullMessage, 5, cmd.length);

        // The check slot must be zero while the bytes are summed, so it adds nothing to the sum.
        // The digit is then written over it.
        fullMessage[fullMessage.length - 1] = (byte) 0x0;
        fullMessage[fullMessage.length - 1] = calculateCheckDigit(fullMessage);

        return fullMessage;
    }

    /**
     * A null response means the frame is not complete yet. The header is the SYN, DC3 or DC4
     * prefix, or null when none was seen.
     */
    final class ResponseData
    {
        private final byte[] response;
        private final Byte header;
        public ResponseData(byte[] response, Byte header)
        {
            this.response = response;
            this.header = header;
        }
        public byte[] getResponse()
        {
            return this.response;
        }
        public Byte getHeader()
        {
            return this.header;
        }
    }

    /**
     * Returns a null response while the frame is still incomplete, and callers read that as "keep
     * reading". A leading SYN, DC3 or DC4 is stripped and returned as the header. Otherwise the
     * header passed in is kept, so a prefix seen earlier is not lost. The frame type byte, the
     * length field and the last byte (the check digit) are left out of the data.
     */
    private ResponseData extractDataFromFullResponse(byte[] fullResponse, Byte header) throws Exception
    {
        if(fullResponse == null || fullResponse.length == 0)
        {
            return new ResponseData(null, header);
        }

        if(doubleReadHeaders.contains(fullResponse[0]))
        {
            header = fullResponse[0];
            fullResponse = Arrays.copyOfRange(fullResponse, 1, fullResponse.length);
        }

        // A prefix byte on its own leaves nothing to parse, so the header comes back with a null
        // response.
        if(fullResponse == null || fullResponse.length == 0)
        {
            return new ResponseData(null, header);
        }

        byte[] dataApplicable;

        if(fullResponse[0] == HEADER_READ)
        {
            if(fullResponse.length < 2)
            {
                return new ResponseData(null, header);
            }

            // Short frame: one unsigned length byte that counts the data plus the check digit. In
            // 02 03 41 42 CS, 3 bytes follow the length, so the frame is complete and yields 41
            // 42.
            int expectedLength = Byte.toUnsignedInt(fullResponse[1]);
            if(fullResponse.length - 2 < expectedLength)
            {
                return new ResponseData(null, header);
            }
            else
            {
                dataApplicable = Arrays.copyOfRange(fullResponse, 2, fullResponse.length - 1);
                return new ResponseData(dataApplicable, header);
            }
        }

        else if(fullResponse[0] == EXTENDED_HEADER_READ)
        {
            if(fullResponse.length < 5)
            {
                return new ResponseData(null, header);
            }

            // Extended frame: a 4-byte big-endian length at offsets 1 to 4. It is masked to
            // unsigned so that values above 0x7FFFFFFF do not turn negative.
            long expectedLength = ((long) ByteBuffer.wrap(fullResponse).getInt(1)) & 0xffffffffL;
            if(fullResponse.length - 5 < expectedLength)
            {
                return new ResponseData(null, header);
            }
            else
            {
                dataApplicable = Arrays.copyOfRange(fullResponse, 5, fullResponse.length - 1);
                return new ResponseData(dataApplicable, header);
            }
        }

        else if(fullResponse.length == 1)
        {
            return new ResponseData(fullResponse, header);
        }

        else
        {
            return new ResponseData(null, header);
        }
    }

    private String readULEFrom7FF8()  throws Exception
    {
        byte[] readULECmd = ArrayUtils.addAll(READ_CONFIGURATION_ITEM, CA_LABEL_EDIT_SCRIPT);
        byte[] response = this.sendReceive(readULECmd);
        // A busy, missing or short failure reply throws. The first 8 characters of the reply are
        // skipped before the script text. Bytes are decoded with the platform default charset.
        if (!commandSuccess(response) || response.length < 8) {
            throw new Exception("Read label edit script failed.");
        }
        return new String(response).substring(8);
    }

    private String readULEScript() throws Exception
    {
        return readULEFrom7FF8();
    }

    public String getConfigurationID() throws Exception {
        byte[] cmd = ArrayUtils.addAll(READ_CONFIGURATION_ITEM, CI_CONFIGURATION_FILE_ID);
        byte[] response = this.sendReceive(cmd);
        if (commandSuccess(response)) {
            return new String(response);
        } else {
            throw new Exception("Get Configuration ID failed.");
        }
    }

    public String getConfigurationMarker() throws Exception {
        byte[] response = this.sendReceive(ACCESS_CONFIGURATION_MARKER);
        if (commandSuccess(response)) {
            byte code = response[0];
            // The reply's first byte is an ASCII letter: 'A', 'H', 'L', 'S', 'f' or 'h'. Unknown
            // codes are printed as signed decimal, so 0x80 prints as -128.
            switch (code) {
                case 0x41:
                    return "Autorun File Change";
                case 0x48:
                    return "POS Host Change";
                case 0x4C:
                    return "Label Programming Change";
                case 0x53:
                    return "Service Port Change";
                case 0x66:
                    return "Factory Settings (No Change)";
                case 0x68:
                    return "Host Download Change";
                default:
                    return String.format("Char Returned: %s", code);
            }
        } else {
            throw new Exception("Get Configuration Marker failed.");
        }
    }

    public String getCompileTime(byte[] compileTimeAddress) throws Exception {
        // The command is READ_MEMORY, then the caller's address bytes, then 01 60.
        byte[] cmd = ArrayUtils.addAll(compileTimeAddress, new byte[] {0x01, 0x60});
        cmd = ArrayUtils.addAll(READ_MEMORY, cmd);
        byte[] response = this.sendReceive(cmd);
        if (commandSuccess(response)) {
            return new String(response);
        } else {
            throw new Exception("Get Compile Time failed.");
        }
    }

    public String getModel() throws Exception {
        byte[] response = this.sendReceive(READ_MODEL);
        if (commandSuccess(response)) {
            return new String(response);
        } else {
            throw new Exception("Get Model failed.");
        }
    }

    public String getSerial() throws Exception {
        byte[] response = this.sendReceive(READ_SERIAL);
        if (commandSuccess(response)) {
            return new String(response);
        } else {
            throw new Exception("Get Serial failed.");
        }
    }

    public String getBoardSerial() throws Exception {
        byte[] response = this.sendReceive(READ_BOARD_SERIAL);
        if (commandSuccess(response)) {
            return new String(response);
        } else {
            throw new Exception("Get Board Serial failed.");
        }
    }

    /**
     * Causes Device to execute an image capture using the given imagerNumber and image format (both hex strings).
     */
    public byte[] imageCapture(String imagerNumber, String format) throws Exception {
        // Both arguments are hex strings, appended as raw bytes after IMAGE_CAPTURE. Logging is
        // off, so the image bytes are not added to the SYN text.
        byte[] data = ArrayUtils.addAll(SmartUtil.hexStringToByteArray(imagerNumber), SmartUtil.hexStringToByteArray(format));
        byte[] fullCmd = ArrayUtils.addAll(IMAGE_CAPTURE, data);
        long messageStartTimeout = 60000;
        long messageEndTimeout = 200000;
        long interval = 1000;
        return sendReceive(fullCmd, messageStartTimeout, messageEndTimeout, interval,false);
    }

    /**
     * Sends CONFIGURATION_READ, then keeps asking for the next group while replies are longer than
     * 3 bytes. The first 2 bytes of each reply are dropped and the rest appended. A reply of 3
     * bytes or fewer ends the requests; no reply (busy or timed out) throws.
     */
    public ByteBuffer readAllConfigFromDevice() throws Exception {

        // Send configuration read command to Device
        byte[] response = this.sendReceive(CONFIGURATION_READ);

        // Keep requesting successive groups while the device returns data
        ByteArrayOutputStream fullResponse = new ByteArrayOutputStream(300);
        while (response != null && response.length > 3) {
            fullResponse.write(response, 2, response.length - 2);
            response = this.sendReceive(READ_SUCCESSIVE_CONFIGURATION_GROUPS);
        }
        // A busy device or a reply that does not come complete in time fails the read.
        if (response == null) {
            throw new Exception("Configuration read failed: no reply from the device.");
        }
        // Drains further replies until the connection returns nothing (or no complete reply) or a
        // reply equal to the bytes 02 46 arrives.
        while (response != null && response.length > 0 && !Arrays.equals(response, READ_SUCCESSIVE_CONFIGURATION_GROUPS)) {
            response = this.receive();
        }
        return ByteBuffer.wrap(fullResponse.toByteArray());
    }

    /**
     * Reads one item, starting with a 2-byte big-endian number. If its top bit is set, the low 15
     * bits are the number and the next unsigned byte gives the value length; otherwise the value
     * is 1 byte. 80 60 02 AB CD gives tag "0060" with 2 value bytes, and 00 60 05 gives "0060"
     * with the single byte 05. Throws BufferUnderflowException if the buffer ends mid-item.
     */
    public AbstractMap.SimpleEntry<String, String> getNextTagFromBuffer(ByteBuffer buffer) {
        int confItemNumber = buffer.getChar();
        int tagSize = 1;
        if ((confItemNumber & 0x8000) > 0) {
            confItemNumber = confItemNumber & 0x7FFF;
            tagSize = Byte.toUnsignedInt(buffer.get());
        }
        byte[] tagValue = new byte[tagSize];
        buffer.get(tagValue, 0, tagSize);
        String tagName = StringUtils.leftPad(Integer.toHexString(confItemNumber), 4, '0').toUpperCase();
        String value = HexUtil.toHexString(tagValue);

        return new AbstractMap.SimpleEntry<String, String>(tagName, value);
    }

    @Override
    public void readAllConfigFromDevice(Frame frame, final JmProgressMonitor monitor) throws Exception {
        long startTime = System.currentTimeMillis();
        ByteBuffer responseBuffer = readAllConfigFromDevice();
        // A buffer of 2 bytes or fewer counts as a failed read. Each tag goes to the browser frame
        // on its own, and a failure on one is printed and skipped so the others still load. The
        // ULE script is read only after all tags.
        if (responseBuffer.remaining() > 2) {

            while (responseBuffer.remaining() > 0)
            {
                AbstractMap.SimpleEntry<String, String> tagPair = getNextTagFromBuffer(responseBuffer);
                String tagName = tagPair.getKey();
                String value = tagPair.getValue();

                System.out.println(String.format("tag: %s, value %s", tagName, value));
                try { // TODO: make error checking better
                    monitor.setCurrent(tagName + " tag is being read ...");
                    String exeScript = "window.productComponent.zone.run(() => { window.productComponent.setCurrentProductParameter('";
                    exeScript = exeScript + tagName;
                    exeScript = exeScript + "','";
                    exeScript = exeScript + value;
                    exeScript = exeScript + "'); });";
                    frame.executeJavaScript(exeScript);
                }
                catch(Exception ex)
                {
                    System.out.println(String.format("Failed to update Aladdin with read tag: %s value: %s",tagName, value));
                }
            }
            readULEFromDevice(frame, monitor);

            long endTime = System.currentTimeMillis();
            System.out.println ("Read config took " + (endTime - startTime) + " milliseconds");
        } else {
            throw new Exception("readAllConfigFromDevice failed");
        }
    }

    /**
     * AF commands are derived from the raw script before control characters are escaped. The
     * escaped form is only for embedding in the JavaScript string literal. Each AF line has "$C"
     * removed, then its first 4 characters are the tag and the rest the value; a line shorter than
     * 4 characters throws.
     */
    @Override
    public void readULEFromDevice(Frame frame, final JmProgressMonitor monitor) throws Exception{

        String ule = readULEScript();

        // AF:
        String afCmds = ULEParameter.makeAFFromULE(ule);

        // ULE:
        ule = TextUtils.escapeULEControlChars(ule);
        final String newLine = ULEParameter.newLine;
        String exeScript = "window.productComponent.zone.run(() => { window.productComponent.setUleScript(";
        exeScript = exeScript + "\"" + ule + "\"";
        exeScript = exeScript + ",true)});";
        frame.executeJavaScript(exeScript);

        if(!afCmds.isEmpty()) {
            // System sync:
            String[] arrAFCmds = afCmds.split(newLine);
            for (String cmd : arrAFCmds) {
                cmd = cmd.replace("$C", "");
                String tagName = cmd.substring(0, 4);
                String value = cmd.substring(4);
                exeScript = "window.productComponent.zone.run(() => { window.productComponent.setCurrentProductParameter('";
                exeScript = exeScript + tagName;
                exeScript = exeScript + "','";
                exeScript = exeScript + value;
                exeScript = exeScript + "',false); });";
                frame.executeJavaScript(exeScript);
            }
        }
    }

    /**
     * A null reply is checked separately so that busy or timeout is reported apart from a wrong
     * reply.
     */
    public void resetScanner() throws Exception {
        byte[] response = this.sendReceive(RESET_SCANNER);
        if (response == null) {
            throw new Exception("Did not receive response when resetting scanner.");
        }
        if (!Arrays.equals(response, ACK)) {
            throw new Exception("Received unexpected response when resetting scanner: " + HexUtil.toHexString(response));
        }

    }

    /**
     * Each entry is hex text: either "$U" followed by ULE data, or a 4-character parameter code
     * followed by its value. Non-superusers skip SECURE parameters, and also any parameter whose
     * protection cannot be looked up. The 2 s pause keeps that notice readable. ULE data is
     * written to the CA_LABEL_EDIT_SCRIPT item. Only ACKed system commands are mirrored into the
     * browser frame. After all writes, the frame's ULE parameters are pushed back as
     * comma-separated tag+value entries. Finally, the current configuration is copied to the user
     * configuration.
     */
    @Override
    public void writeChangedConfigToDevice(Frame frame, final JmProgressMonitor monitor, String[] arrCmds) throws Exception
    {
        byte[] byteCmd, dataCmd, sentCmd;

        boolean superUser = ChromiumEngine.getInstance().IsSuperUserMode();
        for(String cmd: arrCmds) // write all changed commands to device
        {
            // Check for ULE command
            Boolean isUle = false; // is ule boolean
            if(cmd.startsWith("$U")){ //if the command has $U flag it's a ULE command and remove flag
                isUle = true;
                cmd = cmd.substring(2);
            }else // command is a system command
            {
                // Skip SECURE parameters unless in super user mode
                try {
                    Parameter param = this.conf.getParameterByCode(cmd.substring(0,4));
                    String protection = param.getProtection();
                    if(!superUser && "SECURE".equals(protection))
                    {
                        monitor.setCurrent(cmd + " command failed to send. Insuffictient permissions.");
                        Thread.sleep(2000);//Delay to read notification
                        continue;
                    }
                }
                catch(Exception e)
                {
                    log.debug("Exception for command: " + cmd);
                    if(!superUser)
                    {
                        monitor.setCurrent(cmd + " command failed to send. Parameter protection could not be determined.");
                        Thread.sleep(2000);//Delay to read notification
                        continue;
                    }
                }
            }

            byteCmd = SmartUtil.hexStringToByteArray(cmd); //convert command from hex to byte array

            // Add flags to command
            if(isUle){
                // ULE data is written to the label edit script configuration item
                dataCmd = ArrayUtils.addAll(CA_LABEL_EDIT_SCRIPT,byteCmd);
                sentCmd = ArrayUtils.addAll(WRITE_CONFIGURATION_ITEM, dataCmd);
                monitor.setCurrent("ULE command " + cmd + " is being sent ...");
            } else {
                //System sync commands do not need anything appended to the command
                sentCmd = ArrayUtils.addAll(WRITE_CONFIGURATION_ITEM,byteCmd);
                monitor.setCurrent(cmd + " command is being sent ..."); //TODO add command name if it's available from JSON
            }

            // Send command to Device
            byte[] response = this.sendReceive(sentCmd);

            // If ACK is received and command is AF apply the change in Aladdin
            if(Arrays.equals(response, ACK)){

                if(!isUle){
                    String tagName = cmd.substring(0, 4);
                    String value = cmd.substring(4);
                    String exeScript = "window.productComponent.zone.run(() => { window.productComponent.setCurrentProductParameter('";
                    exeScript = exeScript + tagName;
                    exeScript = exeScript + "','";
                    exeScript = exeScript + value;
                    exeScript = exeScript + "'); });";
                    frame.executeJavaScript(exeScript);
                }
            }
            // Each write is followed by a 100 ms pause before the next one.
            Thread.sleep(100);
        }
        // synch ULE
        String jsULEParameters = (String)frame.executeJavaScript("window.productComponent.getCurrentUleParameters()");
        if(jsULEParameters != null && !jsULEParameters.isEmpty()) {
            String[] arrUleCmds = jsULEParameters.split(",");
            for (String cmd : arrUleCmds) {
                String tagName = cmd.substring(0, 4);
                String value = cmd.substring(4);
                String exeScript = "window.productComponent.zone.run(() => { window.productComponent.setCurrentProductParameter('";
                exeScript = exeScript + tagName;
                exeScript = exeScript + "','";
                exeScript = exeScript + value;
                exeScript = exeScript + "'); });";
                frame.executeJavaScript(exeScript);
            }
        }

        //Force global sync
        sendReceive(COPY_CURRENTCONFIGURATION_TO_USERCONFIGURATION);
    }
}
