/*
 * Adapts the generic S37 upgrade to a DeviceMuseo device that takes string commands. checkPid
 * reads an id in config mode and compares it with the firmware's hhsSwid. setup sends "D" before
 * the records, each record is sent with a trailing carriage return, and the reset sends "R".
 */
package com.belnozo.model.firmware;

import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.ArrayUtils;

public class UpgradeFirmwareS37HHS extends UpgradeFirmwareS37 {

	private DeviceMuseo device = null;
	
	
	public UpgradeFirmwareS37HHS(DeviceId devId, S37FirmwareData firmwareData){
		
		super(firmwareData);
		device = devId.getDevice();
		if (device == null) {
			device = new DeviceMuseo();
			device.setId(devId);
		}
		
		// Both timeouts stay at 60000 ms, so the final line gets no longer wait than the other
		// lines.
		HDLTimeout = 60000;
		HDLFinalLineTimeout = 60000;
		
	}
	
	
	@Override
	protected void checkPid() throws Exception {

		device.enterConfig();
				
		try{
			String response = device.sendReceive("$yD");
			// The reply must be longer than two characters. The first two are dropped, and the
			// rest is the pid compared with hhsSwid.
			if(response==null || response.length()<=2){
				throw new SmartException(LRes.getString("FIRMWARE_UPDATE_S37_PID_NOT_FOUND"));
			}
			String pid = response.substring(2);
			if(firmwareData.hhsSwid==null || !pid.contentEquals(firmwareData.hhsSwid)){
				throw new SmartException(LRes.getString("FIRMWARE_UPDATE_S37_ERROR_PID_NOT_MATCH"));
			}
			device.exitConfigLight();
		}
		catch (Exception e){
			device.exitConfigLight();
			throw e;
		}
		
		return;
	}
	
	
	@Override
	protected void resetScanner() throws Exception {
		device.send("R");
	}
		

	@Override
	protected void setup(ProgressMonitorInterface monitor) throws Exception{
		log.debug("Upgrading "+device.getNameAndConn() + " to " + firmwareData.release);
		device.send("D");
	}
	
	
	@Override
	protected byte[] writeRecord(byte[] line, boolean extendedTimeout) throws Exception {
	
		// 0x0D is the ASCII carriage return that ends each record.
		byte[] cmdArray = ArrayUtils.addAll(line,new byte[]{0x0D});
		lastCommand = cmdArray;
		if(extendedTimeout){
			return device.sendReceive(cmdArray,HDLFinalLineTimeout,false);
		}else{
			return device.sendReceive(cmdArray,HDLTimeout,false);
		}
			
	}
	
	

}
