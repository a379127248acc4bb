/*
 * Adapts the generic S37 upgrade to a DeviceFRS scanner. The constructor reuses or creates the
 * device, reads its version reply, and takes a hardware id from it to look up timeouts; it throws
 * if the reply is missing or is not 56 bytes long. checkPid checks the firmware pid against that
 * hardware id. setup first asks the device to reclaim storage, and each record is sent behind the
 * buffered write command.
 */
package com.belnozo.model.firmware;

import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.FRSScannerTypes;

import java.util.Arrays;

import legacy.smart.hhr.device.DeviceId;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.ArrayUtils;

public class UpgradeFirmwareS37FRS extends UpgradeFirmwareS37 {

	private DeviceFRS device = null;
	/**
	 * Byte at index 1 of the version reply. It is the key into the FRSScannerTypes maps used for
	 * the timeouts and the pid check.
	 */
	private byte hwid;
	
	public UpgradeFirmwareS37FRS(DeviceId devId, S37FirmwareData firmwareData) throws Exception{
		
		super(firmwareData);
		device = (DeviceFRS) devId.getDevice();
		if (device == null) {
			device = new DeviceFRS();
			device.setId(devId);
		}
		
		// These are 60000 ms defaults; a hardware id missing from a timeout map also gets 60000.
		HDLTimeout = 60000;
		HDLFinalLineTimeout = 60000;
	
		byte[] response = device.sendReceive(DeviceFRS.READ_VERSION);
		
		//if response is correct length
		if (response != null && response.length == 56) {
			hwid = response[1];
			HDLTimeout = FRSScannerTypes.scannerTypeToHDLTimeout.getOrDefault(hwid, 60000);
			HDLFinalLineTimeout = FRSScannerTypes.scannerTypeToHDLFinalLineTimeout.getOrDefault(hwid, 60000);			
		} else {
			throw new SmartException(LRes.getString("FIRMWARE_UPDATE_S37_PID_NOT_FOUND"));
		}
	}
	
	
	@Override
	protected void checkPid() throws Exception {
		
		String[] expectedPids = FRSScannerTypes.scannerTypeToPid.get(hwid);
		// Fails when the hardware id has no pid list or the firmware pid is not in that list.
		if(expectedPids==null || !Arrays.asList(expectedPids).contains(firmwareData.pid)){
			throw new SmartException(LRes.getString("FIRMWARE_UPDATE_S37_ERROR_PID_NOT_MATCH"));
		}
		if(!(firmwareData.hhsPassthroughPid==null)){
			// When a passthrough pid is given, its second character must be '2'.
			if(firmwareData.hhsPassthroughPid.charAt(1)!='2'){
				throw new SmartException(LRes.getString("FIRMWARE_UPDATE_S37_UNKNOWN_PRODUCT_TYPE"));
			}
		}
		return;
	}
	
	@Override
	protected void resetScanner() throws Exception {
		device.resetScanner();
	}
		

	@Override
	protected void setup(ProgressMonitorInterface monitor) throws Exception{
		log.debug("Upgrading "+device.getNameAndConn() + " to " + firmwareData.release);
		monitor.setCurrent(LRes.getString("FIRMWARE_UPDATE_S37_SECTOR_RECLAIM"));
		// The reclaim may take up to 120000 ms. A reply other than ACK is not fatal and only
		// shortens the following wait from 10 s to 2 s.
		byte[] response = device.sendReceive(DeviceFRS.RECLAIM_INTERNALDRIVE,120000L);
		if(Arrays.equals(response,DeviceFRS.ACK)){
			monitor.setCurrent(LRes.getString("FIRMWARE_UPDATE_S37_SECTOR_RECLAIM_SUCCESS"));
			Thread.sleep(10000);
		}else{
			monitor.setCurrent(LRes.getString("FIRMWARE_UPDATE_S37_SECTOR_RECLAIM_SKIP"));
			Thread.sleep(2000);
		}
	}
	
	
	@Override
	protected byte[] writeRecord(byte[] line, boolean extendedTimeout) throws Exception {
		
		// The command prefix comes first, followed by the raw record bytes. The result is kept in
		// lastCommand so a failure can log it.
		byte[] cmdArray = ArrayUtils.addAll(DeviceFRS.WRITE_RECORD_BUFFERED,line);
		lastCommand = cmdArray;
		if(extendedTimeout){
			return device.sendReceive(cmdArray,HDLFinalLineTimeout,false);
		}else{
			return device.sendReceive(cmdArray,HDLTimeout,false);
		}
			
	}
	
	

}
