/*
 * Uploads an S37 firmware file to a device one line at a time and leaves the device-specific steps
 * to subclasses. upgrade may call checkPid, then calls setup, then sends each file line through
 * writeRecord and checks the reply against the DeviceFRS control codes, stopping after the first
 * failing line. The last line is sent with the extended timeout, and there a SYN or no reply is
 * not counted as a failure. After the loop, resetScanner is always tried, a failure is shown in a
 * warning dialog and logged, and the result says whether every line was accepted.
 */
package com.belnozo.model.firmware;

import com.belnozo.model.device.DeviceFRS;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import legacy.smart.util.HexUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;

import org.apache.log4j.Category;

public abstract class UpgradeFirmwareS37 {

	public static final byte ACK = 0x06;
	protected S37FirmwareData firmwareData;
	/**
	 * Timeout for each line's reply. Subclasses set it, and their writeRecord passes it to the
	 * device.
	 */
	protected long HDLTimeout;
	/**
	 * Timeout used only when sending the final line of the file.
	 */
	protected long HDLFinalLineTimeout;
	/**
	 * Bytes most recently sent by writeRecord, logged in hex when the upgrade fails.
	 */
	protected byte[] lastCommand = null;
	
	protected static Category log = Category.getInstance(UpgradeFirmwareS37.class.getName());
	
	public UpgradeFirmwareS37(S37FirmwareData firmwareData){
		
		this.firmwareData = firmwareData;
	
	}
	
	/**
	 * Exceptions from checkPid, setup or the line count are thrown before the try block, so the
	 * scanner is not reset in those cases.
	 */
	public boolean upgrade(ProgressMonitorInterface monitor, JDialog mainDialog) throws Exception{
		
		
		if(firmwareData.checkPid){
			checkPid();
		}
		
		setup(monitor);
		
		long startTime = System.currentTimeMillis();
		long numOfLines;
		// This first pass counts the lines so the loop can find the final line and compute
		// percentages; the file is then read a second time.
		try (Stream<String> lines = Files.lines(firmwareData.fileS37.toPath(), Charset.defaultCharset())) {
			numOfLines = lines.count();
		}
		long previousPercent = -1;
		boolean failed = false;
		String errorType = "";
		int errorLineNum = -1;
		
		try (BufferedReader br = new BufferedReader(new FileReader(firmwareData.fileS37))) {
		    String line;
		    int i = 0;
		    byte[] response;
		    // The !failed check ends the loop at the next read, so the progress for the failing
		    // line is still reported.
		    while ((line = br.readLine()) != null && !failed) {

		    	//the last line gets the extended timeout
		    	if(i!=numOfLines-1){
		    	    response = writeRecord(line.getBytes(StandardCharsets.US_ASCII),false);		    		
		    	}else{
		    		monitor.setCurrent(LRes.getString("FIRMWARE_UPDATE_ALMOST_COMPLETE"));
		    	    response = writeRecord(line.getBytes(StandardCharsets.US_ASCII),true);
		    	}

		    	if(!Arrays.equals(response,DeviceFRS.ACK)){
		    		if(Arrays.equals(response,DeviceFRS.NAK)){
		    			failed = true;
		    			errorLineNum = i;
		    			errorType = "NAK";
		    		}else if(Arrays.equals(response,DeviceFRS.BEL)){
		    			failed = true;
		    			errorLineNum = i;
		    			errorType = "BEL";
		    		}else if(Arrays.equals(response,DeviceFRS.CAN)){
		    			failed = true;
		    			errorLineNum = i;
		    			errorType = "CAN";
		    		}else if(Arrays.equals(response,DeviceFRS.SYN)){
		    			// A SYN is accepted only on the last line and fails on any other line.
		    			if(i!=numOfLines-1){
		    				failed = true;
		    				errorLineNum = i;
		    				errorType = "SYN";
		    			}
		    		}else if (response==null){
		    			if(i!=numOfLines-1){
		    				failed = true;
		    				errorLineNum = i;
		    				errorType = "no response";
		    			}
		    		}else{
		    			failed = true;
		    			errorLineNum = i;
		    			errorType = "unknown response";
		    		}
		    	};
		        
		        // This is the share of lines sent before the current one. For example, index 50 of
		        // 200 gives 25. Integer division keeps it below 100, and the monitor is updated
		        // only when the value rises.
		        long percent = (i*100)/numOfLines;
		        if(percent > previousPercent){
		        	previousPercent = percent;
		        	MessageFormat mfPercent = new MessageFormat(LRes.getString("FIRMWARE_UPDATE_PERCENT_COMPLETE"));
					Object [] objPercent = {percent};
					String percentMessage = mfPercent.format(objPercent);
					monitor.setCurrent(percentMessage,(int) percent);
		        }   	
		        
			    i++;
		    }

		} catch(Throwable e){
			System.out.println(e);
			errorType = "error";
			failed = true;
			
		} finally {
			long endTime = System.currentTimeMillis();
			System.out.println("Update took "+Long.toString(endTime-startTime)+" milliseconds");
			// If the first reset throws, the code waits 120000 ms and tries once more; a second
			// failure is only printed.
			try{
				resetScanner();
			}catch(Exception e){
				System.out.println("Encountered Exception when resetting scanner.");
				System.out.println("Wait 2 minute. Then reset again");
				Thread.sleep(120000);
				try{
					resetScanner();
				}catch (Exception ex){System.out.println("Encountered Exception when resetting scanner.");}
			}
			if(failed){
				MessageFormat mfErr = new MessageFormat(LRes.getString("FIRMWARE_UPDATE_FAILED_LINE"));
				// The line number shown to the user is one-based.
				Object [] objErr = {errorType,errorLineNum+1};
				String errorMessage = mfErr.format(objErr);
				JOptionPane.showMessageDialog(mainDialog,errorMessage,mainDialog.getTitle(),JOptionPane.WARNING_MESSAGE);
				log.debug(errorMessage);
				if(lastCommand!=null){
					log.debug("Last message sent: "+HexUtil.byteArrayToHexString(lastCommand));
				}
			}
			// Because this return is in the finally block, the result is returned after the reset
			// and the reporting.
			return !failed;
		}
	}
	
	protected abstract void checkPid() throws Exception;
	
	protected abstract void resetScanner() throws Exception;
	
	protected abstract byte[] writeRecord(byte[] line, boolean extendedTimeout) throws Exception;
	
	protected abstract void setup(ProgressMonitorInterface monitor) throws Exception;
	
}
