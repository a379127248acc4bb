/*
 * Finds devices on serial ports and on the network, shows each one as an item in the home page's
 * "detected devices" list, offers a firmware upgrade when a newer release exists for a device's
 * model, and keeps checking that detected devices are still reachable. A search starts in
 * startDeviceSearchWorker, which waits for any GUI refresh and any earlier search, clears the
 * list, then runs searchDeviceOnAllPorts (threaded probing of every serial port plus TCP, UDP and
 * mDNS discovery) or searchDeviceOnPorts (sequential probing of given lines). Both routes end in
 * newDeviceNode, the static detectedDevIdList and searchNewProductFirmware for each device found.
 * startCheckDeviceConnectionAlive separately runs checkDeviceConnectionAlive once a second; it
 * prunes that same list, removes list items and marks open product tabs offline. The threads
 * coordinate through shared boolean flags and atomic counters held by the instance.
 */
package com.belnozo.model.connection;

import com.belnozo.controller.upgrade.ResourceUpdater;
import com.belnozo.model.data.configuration.JSonProductParameter;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.view.jxbrowser.swing.FirmwareUpgradePage;
import com.belnozo.view.jxbrowser.swing.HomePage;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.event.EventType;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import jssc.SerialPortList;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.connection.socket.NP40ProtocolParameter;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.LRes;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Binds detection, list rendering, upgrade prompts and liveness checks to one home page; every
 * method reaches the page's DOM, browser frame, main window and product tab map through homePage.
 */
public class DeviceConnectionDetectAndMonitor {

	/**
	 * Source of the page document, the browser frame used for scripts, the Swing main frame used
	 * as dialog owner, and the product tab map.
	 */
	private HomePage homePage = null;

	/**
	 * Set by a waiting search to ask the running one to stop; updateDetectedDevicesList clears it
	 * on entry and stops probing lines once it is set, and the Ethernet thread then skips UDP and
	 * mDNS discovery.
	 */
	public boolean stopDeviceDetection = false;

	/**
	 * Counts search workers from their request to their end, including one waiting for the previous
	 * search.
	 */
	private AtomicInteger checkNumberDeviceDetectionStarting = new AtomicInteger();

	// This variable is used to check that NONE application thread that update
	// the home page GUI is running before starting a new Device Detection.
	private boolean updatingGUIDeviceDetection = false;

	/**
	 * True while a search worker owns the search; a second worker loops until it goes false, and
	 * updateGUIForDeviceSearchWorker uses it to show or hide the checking indicator.
	 */
	private boolean searchDevice = false;

	/**
	 * Replaced by each search; each alive check pass removes from it the devices that have gone.
	 */
	public static List<DeviceId> detectedDevIdList = null;

	/**
	 * Number of RS232 port threads still probing; each is counted before its thread starts and
	 * uncounted when its probing returns.
	 */
	private AtomicInteger checkNumberDeviceDetected = new AtomicInteger();
	/**
	 * Counts the Ethernet discovery thread itself plus each per-address TCP thread and each UDP
	 * thread it starts; the search ends only when this falls to zero.
	 */
	private AtomicInteger checkNumberEthernetSocket = new AtomicInteger();

	/**
	 * Raised while a connection line is being probed and while the firmware upgrade page is open,
	 * lowered after each probe and when that page closes.
	 */
	public boolean communicationChannelBusy = false;

	/**
	 * Non-null while an upgrade page is open; while it is set no further upgrade prompt is shown,
	 * and the page's close listener resets it.
	 */
	private FirmwareUpgradePage mFwUpgradePage = null;

	/**
	 * Keys "model_release" already checked for newer firmware, e.g. model "M1" with release "2.0"
	 * gives "M1_2.0"; each key is checked once for the life of this instance.
	 */
	private List<String> firmwareChecked = new ArrayList<String>();

	/**
	 * While true, updateDetectedDevicesList sleeps in 500 ms steps before probing its next line.
	 */
	public boolean pauseDeviceDetection = false;

	/**
	 * Per-item flag for removeDeviceNode, held in a field because the inner lambda must set it and
	 * a captured local cannot be reassigned.
	 */
	private boolean willBeDeleted = false;
	
	/**
	 * Maps a port name to the number of alive passes in which a non-FRS device on it looked gone;
	 * values go 1, 2, 3, 4 and the fifth such pass (value 4 > 3) drops the device. Entries are
	 * removed only when an RS232 port is seen present again.
	 */
	private Map retryCheckNumber = new LinkedHashMap();

	/**
	 * Only stores the page; neither searching nor the alive loop starts until their start methods
	 * are called.
	 */
	public DeviceConnectionDetectAndMonitor(HomePage _homePage) {
		this.homePage = _homePage;
	}

	/**
	 * A null map searches everything; otherwise keys are port names and values lists of connection
	 * lines. The counter caps workers at two, one running and one waiting: with two already
	 * counted, incrementAndGet gives 3, which is undone and the request dropped.
	 */
	public void startDeviceSearchWorker(final Map mapPorts) {
		if (this.checkNumberDeviceDetectionStarting.incrementAndGet() > 2) {
			this.checkNumberDeviceDetectionStarting.decrementAndGet();
			return;
		}
		// The work is done in construct once start is called; the counter is released in its
		// finally whatever happens inside.
		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				try {
				// Without a main frame the block is skipped and no search happens, but the finally
				// below still releases the count.
				homePage.mJxBrowser.mainFrame().ifPresent(frame -> {
					try {
						// Polls every 500 ms until no GUI refresh is rebuilding or trimming the
						// device list, so clearing below does not race it.
						while (true) {
							if (updatingGUIDeviceDetection) {
								Thread.sleep(500);
								continue;
							} else {
								break;
							}
						}
						// Keeps asking the running search to stop every 700 ms until it releases
						// the search. updateDetectedDevicesList clears the stop flag on each call,
						// so the request only ends the line list being probed at that moment.
						while (true) {
							if (searchDevice) {
								stopDeviceDetection = true;
								Thread.sleep(700);
							} else {
								break;
							}
						}
						// Claims the search before touching the list; the finally below releases
						// it even if probing throws.
						searchDevice = true;

						// Removes every previous list item so the list shows only what this search
						// finds.
						if (homePage.mJxDocElement != null) {
							homePage.mJxDocElement.findElementById("detectedDevices")
								.ifPresent(detectedDevices -> {
									detectedDevices.findElementByClassName("card-body")
										.ifPresent(cardBody -> {
											cardBody.findElementByClassName("list-group list-group-flush")
												.ifPresent(listGroup -> {
													listGroup.findElementsByClassName("list-group-item")
														.forEach((item) -> {
															listGroup.removeChild(item);
														});
												});
										});
								});
						}
						// Turns the page's checking indicator on, run inside the component's zone
						// as the page script expects.
						String exeScript = "window.homeComponent.zone.run(() => { window.homeComponent.setIsCheckingDevices(true); });";
						frame.executeJavaScript(exeScript);
						if (mapPorts == null) {
							searchDeviceOnAllPorts();
						} else {
							searchDeviceOnPorts(mapPorts);
						}
						String exeScript2 = "window.homeComponent.zone.run(() => { window.homeComponent.setIsCheckingDevices(false); });";
						frame.executeJavaScript(exeScript2);
						searchDevice = false;
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						searchDevice = false;
					}
				});
				} finally {
				// Decremented even when no main frame exists, nothing was searched or the search failed.
				checkNumberDeviceDetectionStarting.decrementAndGet();
				}
				return null;
			}
		};
		worker.start();
	}

	/**
	 * Rebuilds the device list from detectedDevIdList and sets the checking indicator from
	 * searchDevice; the GUI flag makes a starting search wait until the rebuild finishes, and the
	 * finally lowers it even on failure.
	 */
	public void updateGUIForDeviceSearchWorker() {
		updatingGUIDeviceDetection = true;
		try {
		if (homePage.mJxDocElement != null) {
			homePage.mJxDocElement.findElementById("detectedDevices")
				.ifPresent(detectedDevices -> {
					detectedDevices.findElementByClassName("card-body")
						.ifPresent(cardBody -> {
							cardBody.findElementByClassName("list-group list-group-flush")
								.ifPresent(listGroup -> {
									listGroup.findElementsByClassName("list-group-item")
										.forEach((item) -> {
											listGroup.removeChild(item);
										});
								});
						});
				});
		}

		homePage.mJxBrowser.mainFrame().ifPresent(frame -> {
			// The list is null until the first search has run, in which case only the indicator is
			// set.
			if (detectedDevIdList != null) {
				for (DeviceId device : detectedDevIdList) {
					newDeviceNode(device);
				}
			}
			if (!searchDevice) {
				String exeScript = "window.homeComponent.zone.run(() => { window.homeComponent.setIsCheckingDevices(false); });";
				frame.executeJavaScript(exeScript);
			} else {
				String exeScript = "window.homeComponent.zone.run(() => { window.homeComponent.setIsCheckingDevices(true); });";
				frame.executeJavaScript(exeScript);
			}
		});
		} finally {
		updatingGUIDeviceDetection = false;
		}
	}

	/**
	 * Probes each serial port on its own thread and the network on one parent thread, then blocks
	 * the caller until every counter reaches zero.
	 */
	@SuppressWarnings({ "rawtypes", "unused", "static-access" })
	private void searchDeviceOnAllPorts() {

		// A new list replaces the static one; probe threads add to it concurrently and the alive
		// check may iterate it meanwhile, which the copy-on-write list allows.
		detectedDevIdList = new CopyOnWriteArrayList();

		// Empties the address-to-MAC map that newDeviceNode reads when adding a MAC line to
		// Ethernet devices.
		HHRSocket.mapIPpAndMacAddress.clear();
		try {
			// ---- RS232
			Thread.sleep(1500);
			HHRSerialUtility.clearPortList();
			Runnable runnableComPort = null;
			ConnectionLine.readParamList();
			// ConnectionLine.portNames is read after readParamList refreshes the port list; each
			// port gets its own probing thread.
			for (int i = 0; i < ConnectionLine.portNames.length; i++) {
				final String runnablePortName = ConnectionLine.portNames[i];
				runnableComPort = () -> {
					List connectionLines = new ArrayList();
					// Builds 2 × 2 × 3 × 8 = 96 candidate lines per port with the baud rate
					// varying fastest: for port COM3 the first is "RS232:COM3:115200:N:8:1", the
					// second "RS232:COM3:9600:N:8:1", and the ninth "RS232:COM3:115200:E:8:1".
					String[] baudrateArr = { "115200", "9600", "19200", "57600", "38400", "4800", "2400", "1200" };
					String[] parityArr = { "N", "E", "O" };
					String[] dataBitsArr = { "8", "7" };
					String[] stopBitsArr = { "1", "2" };
					for (int k = 0; k < stopBitsArr.length; k++) {
						for (int l = 0; l < dataBitsArr.length; l++) {
							for (int m = 0; m < parityArr.length; m++) {
								for (int n = 0; n < baudrateArr.length; n++) {
										String line = "";
										line = "RS232" + ":";
										line += runnablePortName + ":";
										line += baudrateArr[n] + ":";
										line += parityArr[m] + ":";
										line += dataBitsArr[l] + ":";
										line += stopBitsArr[k];
										connectionLines.add(line);
								}
							}
						}
					}

					// Tries the lines in that order and stops at the first one whose
					// identification answer is non-empty.
					updateDetectedDevicesList(runnablePortName, connectionLines);

					checkNumberDeviceDetected.decrementAndGet();

				};

				checkNumberDeviceDetected.incrementAndGet();
				Thread threadComPort = new Thread(runnableComPort);
				threadComPort.start();
			}

			// ---- Ethernet TCP/IP Socket
			Runnable runnableEthernetSocket = () -> {
				// Runs TCP discovery, then after its child threads finish, UDP and mDNS discovery,
				// releasing its own count on every path.
				try {
					// ----- ETHERNET : Search by TCP Socket
					List<String> ipList = new ArrayList<String>();
					HHRSocket.searchSyncByTCPSocket(ipList);
					if (!ipList.isEmpty()) {
						for (String ip : ipList) {
							final String runnableIp = ip;
							// Each address found by TCP is probed on its own thread, counted
							// before start and released in its finally.
							Runnable runnableTCPSocket = () -> {
								try {
								System.out.println("==> IP::" + runnableIp);
								List connectionLines = new ArrayList();
								String runnableIpTemp = HHRSocket.getIp(runnableIp);
								String line = HHRSocket.getConnectionLineByIp(runnableIpTemp);
								System.out.println("==> LINE::" + line);
								connectionLines.add(line);
					
								// The port name "ETHERNET:" plus the address selects the Ethernet
								// branch in updateDetectedDevicesList.
								updateDetectedDevicesList("ETHERNET" + ":" + runnableIpTemp, connectionLines);
					
								} finally {
								checkNumberEthernetSocket.decrementAndGet();
								}
					
							};
					
							checkNumberEthernetSocket.incrementAndGet();
							Thread threadTCPSocket = new Thread(runnableTCPSocket);
							threadTCPSocket.start();
						}
					
					} else {
						System.out.println("-- DEVICE IS NOT FOUND ON TCP --");
					}
					// ----- ETHERNET : Search by UDP Socket - NP40 protocol (UDP)
					Thread.sleep(500);
					while (true) {
						// The counter includes this Ethernet thread itself, so "> 1" waits only
						// for the per-IP child threads. Each child is counted before its thread
						// starts and released when it ends, even when it fails.
						if (checkNumberEthernetSocket.get() > 1) {
							Thread.sleep(500);
						} else {
							break;
						}
					}
					// A stop request skips UDP and mDNS; only this thread's own count is released
					// because the TCP children have already finished.
					if (stopDeviceDetection) {
						checkNumberEthernetSocket.decrementAndGet();
					} else {
						List<String> udpInfoList = new ArrayList<String>();
						HHRSocket.searchSyncByUDPSocket(udpInfoList);
						if (udpInfoList.isEmpty()) {
							System.out.println("-- DEVICE IS NOT FOUND ON UDP --");
						} else {
							for (String info : udpInfoList) {
								final String runnableInfo = info;
								Runnable runnableUDPInfo = () -> {
									try {
									List connectionLines = new ArrayList();
									// The first ':' field picks the subservice: for one kind the
									// second field is an address, probed like a TCP result; for
									// the other the whole string describes a module, its second
									// field becomes the connection line, and the port name is
									// "NP40:" plus the module's MAC.
									String[] params = runnableInfo.split(":");
									if (params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice1)) {
										String ip = HHRSocket.getIp(params[1]);
										String line = HHRSocket.getConnectionLineByIp(ip);
										System.out.println("==> LINE::" + line);
										connectionLines.add(line);
										updateDetectedDevicesList("ETHERNET" + ":" + ip, connectionLines);
									} else if (params[0].equalsIgnoreCase(NP40ProtocolParameter.constSubservice2)) {
										NP40ProtocolParameter module = new NP40ProtocolParameter(runnableInfo);
										connectionLines.add(params[1]);
										System.out.println("NP40" + ":" + module.MACaddr + " :: " + params[1]);
										updateDetectedDevicesList("NP40" + ":" + module.MACaddr, connectionLines);
									}
									} finally {
									checkNumberEthernetSocket.decrementAndGet();
									}

								};

								checkNumberEthernetSocket.incrementAndGet();
								Thread threadUDPInfo = new Thread(runnableUDPInfo);
								threadUDPInfo.start();
							}
						}

						// ----- ETHERNET : Search by mDNS - by .ssh or datalogicscanner
						List<String> mDNSInfoList = new ArrayList<String>();
						// mDNS fills two lists: addresses still to probe, and DeviceIds that are
						// ready to show without a probe.
						List<DeviceId> mDNSInfoListUpdated = new ArrayList<DeviceId>();
						HHRSocket.searchDeviceByMDNS(mDNSInfoList, mDNSInfoListUpdated);
						if (mDNSInfoList.isEmpty()) {
							System.out.println("-- DEVICE IS NOT FOUND WITH mDNS on ssh --");
						} else {
							for (String info : mDNSInfoList) {
								List connectionLines = new ArrayList();
								String ip = HHRSocket.getIp(info);
								String line = HHRSocket.getConnectionLineByIp(ip);
								System.out.println("==> LINE::" + line);
								connectionLines.add(line);
								// Probed one after another on this thread, with the FRS-only
								// search.
								updateDetectedDevicesList("ETHERNET" + ":" + ip, connectionLines, true);
							}
						}
						if (mDNSInfoListUpdated.isEmpty()) {
							System.out.println("-- DEVICE IS NOT FOUND WITH mDNS on datalogicscanner --");
						} else {
							// Ready-made ids skip probing and go straight to display, the list and
							// the firmware check.
							addDevIdsToDetected(mDNSInfoListUpdated);
						}
						Thread.sleep(500);
						// Waits for the UDP threads before releasing this thread's count, so the
						// final wait below covers all network probing.
						while (true) {
							if (checkNumberEthernetSocket.get() > 1) {
								Thread.sleep(500);
							} else {
								break;
							}
						}
						checkNumberEthernetSocket.decrementAndGet();
					}

				} catch (Exception ex) {
					// A failure before the thread's own release above still releases it.
					checkNumberEthernetSocket.decrementAndGet();
					ex.printStackTrace();
				}
			};
			// Thread for ethernet search
			checkNumberEthernetSocket.incrementAndGet();
			Thread threadEthernetSocket = new Thread(runnableEthernetSocket);
			threadEthernetSocket.start();

			// Each worker thread is counted before it starts, so the loop cannot see both counters
			// at zero before probing has started.
			Thread.sleep(500);
			// Blocks the search worker in 500 ms steps until all serial and network threads are
			// done, so the checking indicator is cleared only after every probe.
			while (true) {
				if (checkNumberDeviceDetected.get() > 0 || checkNumberEthernetSocket.get() > 0 ) {
					Thread.sleep(500);
				} else {
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Ids are shown, recorded and checked for firmware only while the page document exists;
	 * otherwise each is skipped entirely.
	 */
	public void addDevIdsToDetected(List<DeviceId> ids) {
		for (DeviceId devId : ids) {
			if (homePage.mJxDocElement != null) {
				newDeviceNode(devId);
				DeviceConnectionDetectAndMonitor.detectedDevIdList.add(devId);
				searchNewProductFirmware(devId);
			}
		}
	}

	/**
	 * Probes the given lines on the caller's thread without honoring the stop or pause flags; a
	 * serial port stops at its first answering line, while an Ethernet entry tries all of its
	 * lines and may yield several devices.
	 */
	private void searchDeviceOnPorts(Map mapPorts) {
		detectedDevIdList = new CopyOnWriteArrayList();

		HHRSocket.mapIPpAndMacAddress.clear();

		this.communicationChannelBusy = true;

		if (mapPorts != null) {
			Iterator entry = mapPorts.entrySet().iterator();
			while (entry.hasNext()) {
				Map.Entry m = (Map.Entry) entry.next();
				String portName = (String) m.getKey();
				List connectionLines = (List) m.getValue();
				try {
					Iterator it = connectionLines.iterator();
					while (it.hasNext()) {
						// Get element
						String connectionLine = (String) it.next();
							try {
								// Port names holding "COM" or starting with "/dev/tty", such as
								// COM3 or /dev/ttyUSB0, are probed as serial lines.
								if (portName.matches(".*COM.*|/dev/tty.*")) {
									Connection connectionMuseo = Connection.get(connectionLine);
									connectionMuseo.setMuseo(true);
									String ids;
									// The connection is closed in finally so the port is released
									// even when identification throws.
									try {
										ids = Connection.readIdentification(connectionMuseo);
									} finally {
										connectionMuseo.close();
									}
									if (StringUtils.isNotEmpty(ids)) {
										DeviceId deviceId = new DeviceId(ids);
										deviceId.setConnectionLine(connectionMuseo.getConnectionLine());
										if (homePage.mJxDocElement != null) {
											newDeviceNode(deviceId);
											DeviceConnectionDetectAndMonitor.detectedDevIdList.add(deviceId);
											searchNewProductFirmware(deviceId);
										}
										// One identified device per serial port; the remaining
										// lines for that port are not tried.
										break;
									}
								} else if (portName.contains("ETHERNET")) {
									System.out.println("-- ON ETHERNET PORT >> " + portName);
									System.out.println("-- ON ETHERNET LINE >> " + connectionLine);
									List listDeviceId = Connection.searchDevice(connectionLine);
									for (Iterator devIt = listDeviceId.iterator(); devIt.hasNext();) {
										DeviceId devId = (DeviceId) devIt.next();
										System.out.println("-- ON ETHERNET >> " + devId.getName());
										 if (homePage.mJxDocElement != null) {
											newDeviceNode(devId);
											DeviceConnectionDetectAndMonitor.detectedDevIdList.add(devId);
											searchNewProductFirmware(devId);
										}
									}
								}

							} catch (Exception ex) {
								this.communicationChannelBusy = false;
								ex.printStackTrace();
							}
						}

				} catch (Exception e) {
					this.communicationChannelBusy = false;
				}
			}
		}
		this.communicationChannelBusy = false;
	}

	/**
	 * Uses the normal Ethernet search rather than the FRS-only one.
	 */
	private boolean updateDetectedDevicesList(String portName, List connectionLines) {
		return this.updateDetectedDevicesList(portName, connectionLines, false);
	}
	
	/**
	 * Returns true only if at least one device was added to the page; false also when nothing
	 * answered, the document is absent or probing was stopped. It clears the stop flag on entry,
	 * so only a request made during this call ends it.
	 */
	private boolean updateDetectedDevicesList(String portName, List connectionLines, boolean frsOnly) {
		this.stopDeviceDetection = false;
		boolean bIsDeviceDetected = false;
		DeviceId deviceId = null;
		try {
			Iterator it = connectionLines.iterator();
			while (it.hasNext() && !this.stopDeviceDetection) {
				while (this.pauseDeviceDetection) {
					Thread.sleep(500);
				}
				this.communicationChannelBusy = true;
				// Get element
				String connectionLine = (String) it.next();
				try {
					// Serial branch: the first line giving a non-empty identification creates the
					// device and ends the loop.
					if (portName.matches(".*COM.*|/dev/tty.*")) {
						Connection connectionMuseo = Connection.get(connectionLine);
						connectionMuseo.setMuseo(true);
						System.out.println("---------- Scan on port line = " + connectionMuseo.getConnectionLine());
						String ids;
						try {
							ids = Connection.readIdentification(connectionMuseo);
						} finally {
							connectionMuseo.close();
						}
						System.out.println("---------- ids >> " + ids);
						if (StringUtils.isNotEmpty(ids)) {
							deviceId = new DeviceId(ids);
							deviceId.setConnectionLine(connectionMuseo.getConnectionLine());
							if (homePage.mJxDocElement != null) {
								newDeviceNode(deviceId);
								bIsDeviceDetected = true;
								DeviceConnectionDetectAndMonitor.detectedDevIdList.add(deviceId);
								searchNewProductFirmware(deviceId);
							}
							System.out.println("1");
							break;
						}
					} else if (portName.contains("ETHERNET")) {
						System.out.println("-- ON ETHERNET PORT >> " + portName);
						System.out.println("-- ON ETHERNET LINE >> " + connectionLine);
						List listDeviceId = null;
						// frsOnly selects the FRS-specific network search, used for mDNS results.
						if (frsOnly) {
							listDeviceId = Connection.searchDeviceFRS(connectionLine);
						} else {
							listDeviceId = Connection.searchDevice(connectionLine);
						}
						for (Iterator devIt = listDeviceId.iterator(); devIt.hasNext();) {
							DeviceId devId = (DeviceId) devIt.next();
							System.out.println("-- ON ETHERNET >> " + devId.getName());
							if (homePage.mJxDocElement != null) {
								newDeviceNode(devId);
								bIsDeviceDetected = true;
								DeviceConnectionDetectAndMonitor.detectedDevIdList.add(devId);
								searchNewProductFirmware(devId);
							}
						}
					} else if (portName.contains("NP40")) {
						// The device is built from the module's model name, and its connection
						// line starts with "NP40", so the alive check keeps it untested as long as
						// that line holds neither RS232 nor ETHERNET.
						NP40ProtocolParameter mod = new NP40ProtocolParameter(connectionLine);
						DeviceId devId = new DeviceId(mod.modelName,"" , null);
						devId.setConnectionLine("NP40" + ":" + mod.getModuleDescription());
						if (homePage.mJxDocElement != null) {
							newDeviceNode(devId);
							bIsDeviceDetected = true;
							DeviceConnectionDetectAndMonitor.detectedDevIdList.add(devId);
							searchNewProductFirmware(devId);
						}
					}
				} catch (Exception ex) {
					this.communicationChannelBusy = false;
					ex.printStackTrace();
				}
				// Lowered after every line so the channel appears free between probes.
				this.communicationChannelBusy = false;
			}

		} catch (Exception e) {
			this.communicationChannelBusy = false;
		}
		this.communicationChannelBusy = false;

		return bIsDeviceDetected;
	}

	/**
	 * Splits the line on ':' and takes field 1 as the port, e.g. "RS232:COM3:9600:N:8:1" gives
	 * COM3. Serial ports are opened and must return a non-empty identification; any other line,
	 * including one with two or fewer fields, yields true without contact; any exception yields
	 * false.
	 */
	public static boolean checkDetectedDeviceConnection(String connectionLine) {
		boolean bIsDeviceDetected = false;
		
		try {
			String portName = "";
			String[] lineFields = connectionLine.split(":");
			if(lineFields.length > 2) {
				portName = lineFields[1];
			}
			if (portName.matches(".*COM.*|/dev/tty.*")) {
				Connection connectionMuseo = Connection.get(connectionLine);
				connectionMuseo.setMuseo(true);
				System.out.println("---------- Scan on port line = " + connectionMuseo.getConnectionLine());
				String ids;
				try {
					ids = Connection.readIdentification(connectionMuseo);
				} finally {
					connectionMuseo.close();
				}
				System.out.println("---------- ids >> " + ids);
				if (StringUtils.isNotEmpty(ids)) {
					bIsDeviceDetected = true;
				}
			}else {
				bIsDeviceDetected = true;
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return bIsDeviceDetected;
	}

	/**
	 * Removes every list item whose small text holds the port as a whole word: "Detected on COM3"
	 * splits into three words and matches COM3 but not COM31. The GUI flag makes a starting search
	 * wait meanwhile.
	 */
	private void removeDeviceNode(String comPort) {
		updatingGUIDeviceDetection = true;
		try {
		if (homePage.mJxDocElement != null) {
			homePage.mJxDocElement.findElementById("detectedDevices")
				.ifPresent(detectedDevices -> {
					detectedDevices.findElementByClassName("card-body")
						.ifPresent(cardBody -> {
							cardBody.findElementByClassName("list-group list-group-flush")
								.ifPresent(listGroup -> {
									listGroup.findElementsByClassName("list-group-item")
										.forEach((item) -> {
											willBeDeleted = false;
											item.findElementByTagName("small")
												.ifPresent(detectedSmall -> {
													// Items are matched when their "detected on" text
													// holds the port name as a whole word.
													if (ArrayUtils.contains(detectedSmall.innerText().split("\\s+"), comPort)) {
														willBeDeleted = true;
													}
												});
											if (willBeDeleted) {
												listGroup.removeChild(item);
											}
										});
								});
						});
				});
		}
		} finally {
		updatingGUIDeviceDetection = false;
		}
	}

	/**
	 * Appends one list item with image, name, detection text and a click handler that opens the
	 * device; returns false only for a null id. Callers must have checked that the page document
	 * exists, since it is used without a check.
	 */
	private boolean newDeviceNode(DeviceId deviceId) {
		if (deviceId == null)
			return false;

		homePage.mJxDocElement.findElementById("detectedDevices")
			.ifPresent(detectedDevices -> {
				detectedDevices.findElementByClassName("card-body")
					.ifPresent(cardBody -> {
						cardBody.findElementByClassName("list-group list-group-flush")
							.ifPresent(listGroup -> {
								String deviceName = deviceId.getName();
								String comPort = deviceId.getPortName();
								Element elmLi = homePage.mJxDocument.createElement("li");
								elmLi.putAttribute("class", "list-group-item");
								elmLi.putAttribute("role", "button");
								Element elmDiv = homePage.mJxDocument.createElement("div");
								elmDiv.putAttribute("class", "float-xl-left d-xl-inline mr-3");
								Element elmImg = homePage.mJxDocument.createElement("img");
								String imgSrc = deviceId.getImage();
								// With no device image, the newest release for the model is used:
								// the releases are sorted by natural order and reversed so get(0)
								// is the greatest, e.g. strings "1.0", "1.10", "1.2" give "1.2".
								if (imgSrc.isEmpty()) {
									String deviceModel = deviceId.getModel();
									List listModel = JSonProductParameter.getInstance().getModelList();
									if(listModel.contains(deviceModel)) {
										List listSwRelease = JSonProductParameter.getInstance().getSwReleaseList(deviceModel);
										Collections.sort(listSwRelease);
										Collections.reverse(listSwRelease);
										String deviceSwRelease = listSwRelease.get(0).toString();
										imgSrc = "../datalogic-aladdin/assets/data/ConfigRepository/" + 
												 deviceModel + "_" + deviceSwRelease + "/device.png";
									}
								}
								if (imgSrc.isEmpty()) {
									imgSrc = "assets/images/unknown_device.png";
								}
								elmImg.putAttribute("src", imgSrc);
								// A path that fails to load swaps itself for the unknown-device
								// image, and clearing onerror keeps that swap from repeating.
								if (!imgSrc.equals("assets/images/unknown_device.png")) {
									elmImg.putAttribute("onerror",
											"this.onerror=null;this.src='assets/images/unknown_device.png';");
								}
								elmImg.putAttribute("class", "img-fluid");
								elmDiv.appendChild(elmImg);
								Element elmH6 = homePage.mJxDocument.createElement("h6");
								elmH6.textContent(deviceName);
								Element elmP = homePage.mJxDocument.createElement("p");
								Element elmSmall = homePage.mJxDocument.createElement("small");
								String detectedOnStr = LRes.getString("DETECTED_ON_LABEL");
								// device supplied values are escaped because the text is set as HTML
								String textContentConnection = detectedOnStr + " " + StringEscapeUtils.escapeHtml(comPort);
								homePage.mJxDocument.createElement("small");
								// Serial number and unique id lines are added only when both are
								// non-empty.
								if (deviceId.getUniqueDeviceId().length() > 0 && deviceId.getSerialNo().length() > 0) {
									textContentConnection += "<br>" + LRes.getString("IP_CONFIG_DIALOG_SERIAL_NAME") + ": " +
									        StringEscapeUtils.escapeHtml(deviceId.getSerialNo()) + "<br>" + LRes.getString("IP_CONFIG_DIALOG_MAC_NAME") + ": " + 
									        StringEscapeUtils.escapeHtml(deviceId.getUniqueDeviceId());
								}
								// MAC address
	                            if (deviceId.getConnectionLine().startsWith("ETHERNET") && 
		                                HHRSocket.mapIPpAndMacAddress != null && 
		                                !HHRSocket.mapIPpAndMacAddress.isEmpty()) {
		                            
		                            // Matches map keys against the part of the port name before
		                            // its first ':', so a "host:port" name is looked up by host.
		                            Set keyMapIp  = HHRSocket.mapIPpAndMacAddress.keySet();
		                            for (Iterator it2 = keyMapIp.iterator(); it2.hasNext();) {
		                                // Get key
		                                String ipKey = (String) it2.next();
		                                if (ipKey.equals(comPort.split(":")[0])) {
		                                    String macAddress = HHRSocket.mapIPpAndMacAddress.get(ipKey);
		                                    if (macAddress != null && !macAddress.isEmpty()) {
		                                        textContentConnection += "<br>MAC Address "  + StringEscapeUtils.escapeHtml(macAddress);
		                                    }
		                                }
		                            }
	                            }
	                            // Set as HTML so the line breaks render, which is why every
	                            // device-supplied value above is escaped.
	                            elmSmall.innerHtml(textContentConnection);
	                            elmP.appendChild(elmSmall);
	                            elmLi.appendChild(elmDiv);
	                            elmLi.appendChild(elmH6);
	                            elmLi.appendChild(elmP);
								elmLi.addEventListener(EventType.CLICK, clickEvent -> {
									homePage.onClickOnDevice(deviceId);
								}, false);
								listGroup.appendChild(elmLi);
							});
					});
			});
		return true;
	}

	/**
	 * Offers at most one upgrade prompt per model and release; the key is recorded before the
	 * check, so a failed check is not repeated.
	 */
	@SuppressWarnings({ "unused", "static-access" })
	private void searchNewProductFirmware(final DeviceId devId) {
		if (firmwareChecked != null && !firmwareChecked.isEmpty() &&
			firmwareChecked.contains(devId.getModel() + "_" + devId.getSwRelease()))
		{
			return;
		}
		firmwareChecked.add(devId.getModel() + "_" + devId.getSwRelease());
		SwingWorker worker = new SwingWorker() {
			
			@Override
			public Object construct() {
				try {
					// A release that differs, ignoring case, from the device's own release
					// triggers the prompt, but only when no upgrade page is open.
					String sNewSwRelease = ResourceUpdater.getInstance().
							checkProductFirmware(null, devId.getModel(), devId.getSwRelease());
					if (!sNewSwRelease.equalsIgnoreCase(devId.getSwRelease()) && mFwUpgradePage == null) {
						String sNewProductName = "";
						sNewProductName = devId.getModel() + "_" + sNewSwRelease;
						System.out.println("[SWDetection] New Software: " + sNewProductName);
						String sRepositoryPath = AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/assets/data/ConfigRepository/" +
								 devId.getModel() + "_" + sNewSwRelease;
						File dir = new File(sRepositoryPath);
						// Release notes are PDF files in the new release's repository folder whose
						// names start with the fixed prefix, ignoring case; listFiles returns null
						// when the folder does not exist.
						File[] fileRelNoteList = dir.listFiles(new FilenameFilter() {
						    public boolean accept(File dir, String name) {
						        if (name.toUpperCase().startsWith("DR93") && name.toLowerCase().endsWith(".pdf"))
									return true;
								else
									return false;
						    }
						});
						JLabel jlReleaseNote = new JLabel("");
						jlReleaseNote.setCursor(new Cursor(Cursor.HAND_CURSOR));
						// A click opens the first matching note with the desktop's default
						// application; with no note, an error dialog names the new release.
						jlReleaseNote.addMouseListener(new MouseAdapter() {
				            @Override
				            public void mouseClicked(MouseEvent e) {
				                try {
				                	if (fileRelNoteList == null || fileRelNoteList.length <= 0)
				                		throw new Exception("The release note does not exist.");
				                	Desktop.getDesktop().open(fileRelNoteList[0]);
				                } catch (Exception e1) {
				            		MessageFormat mfErr = new MessageFormat(LRes.getString("HTTP_FIRMWARE_RELEASE_NOTE_NOT_FOUND"));
				            		Object[] objErr = {sNewSwRelease};
				            		String errMsg = mfErr.format(objErr);
				                    JOptionPane.showMessageDialog(homePage.mJFrameMain, errMsg, 
				                    		LRes.getString("HOME_PAGE_ERROR_TITLE"), JOptionPane.ERROR_MESSAGE);
				                    e1.printStackTrace();
				                }
				            }
				            
				            @Override
				            public void mouseExited(MouseEvent e) {
				                jlReleaseNote.setText("");
				            }

				            @Override
				            public void mouseEntered(MouseEvent e) {
				                jlReleaseNote.setText("");
				            }
						});
						// Prefers "<release>.DFW" and otherwise uses "<release>_z.DFW" in the same
						// folder, without checking that the second one exists.
						String sNewFwFile = AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/assets/data/ConfigRepository/" +
								   devId.getModel() + "_" + sNewSwRelease + "/" + sNewSwRelease + ".DFW";
						if (!new File(sNewFwFile).exists()) {
							sNewFwFile = AppDataProps.get().getAppDataPath() + "/datalogic-aladdin/assets/data/ConfigRepository/" +
									   devId.getModel() + "_" + sNewSwRelease + "/" + sNewSwRelease + "_z.DFW";
						}
						// Fills {0} with the new release and {1} with the model.
						MessageFormat mf = new MessageFormat(LRes.getString("HTTP_UPGRADE_CONFIRM_MSG"));
						Object[] objArray = {sNewSwRelease, devId.getModel()};
						String msgConfirm = mf.format(objArray);
						Object[] params = { msgConfirm , jlReleaseNote, new JLabel("<html></br></html>") };
						int iOptVal = JOptionPane.showConfirmDialog(homePage.mJFrameMain, params, 
				                LRes.getString("HTTP_UPGRADE_CONFIRM_TITLE"), JOptionPane.YES_NO_OPTION);
						if (iOptVal == JOptionPane.YES_OPTION) {
							// THE USER HAS SELECTED 'YES BUTTON'
							DeviceManager deviceManager = DeviceManagerList.get().getDeviceManager(devId);
							if (deviceManager != null && deviceManager.isMuseo()) {
								DeviceMuseo deviceMuseo = deviceManager.getDevice();
								if (deviceMuseo.isServiceMode()) {
									try {
										deviceMuseo.exitConfig();
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
							// The channel stays busy for the whole upgrade; the close listener
							// frees it, closes the device's product tab and clears the page
							// reference so later prompts can appear.
							communicationChannelBusy = true;
							mFwUpgradePage = new FirmwareUpgradePage(homePage.mJFrameMain, sNewFwFile );
							// The listener is registered only if the new page has none for this
							// property yet.
							if (mFwUpgradePage.getPropertyChangeListeners("FIRMWARE_UPGRADE_PAGE_CLOSED").length <= 0) {
								mFwUpgradePage.addPropertyChangeListener("FIRMWARE_UPGRADE_PAGE_CLOSED", 
										new PropertyChangeListener() {
									@Override
									public void propertyChange(PropertyChangeEvent evt) {
										closeTabItem(deviceManager);
										communicationChannelBusy = false;
										mFwUpgradePage = null;
									}
								});
							}
							mFwUpgradePage.openPage(true, detectedDevIdList);
						}
					}
				}catch(Exception ex) {
					ex.printStackTrace();
				}catch(Throwable ex) {
					// ignored
				}
				return null;
			}
		};
		worker.start();
	}

	/**
	 * Finds the tab map entry holding this exact manager instance and clicks the close control of
	 * every tab whose href is contained in that entry's key; it does nothing without a document or
	 * manager, and handles only the first matching entry.
	 */
	private void closeTabItem(DeviceManager deviceManager) {
		if (homePage.mJxDocElement == null || deviceManager == null)
			return;

		if (homePage.mProductTabMap != null) {
			Iterator it = homePage.mProductTabMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry m = (Map.Entry) it.next();
				String sKey = (String) m.getKey();
				DeviceManager dm = (DeviceManager) m.getValue();
				if (dm == deviceManager) {
					final String sUrl = sKey;
					System.out.println("CLOSE TAB >>>> " + sUrl);
					homePage.mJxDocElement.findElementById("prod-tabs")
						.ifPresent(elmTabs -> {
							elmTabs.findElementsByClassName("nav-item")
								.forEach((elmNavItem) -> {
									elmNavItem.findElementByTagName("a")
										.ifPresent(elmA -> {
											System.out.println("ELEMENT FOUND: " + elmA.attributeValue("href"));
											if (sUrl.contains(elmA.attributeValue("href"))) {
												elmNavItem.findElementByClassName("close")
													.ifPresent(elmClose -> {
														// DO CLICK
														System.out.println("DO CLOSE.CLICK");
														elmClose.click();
													});
											}
										});
								});
						});
					break;
				}
			}
		}
	}

	/**
	 * Returns the product tab link whose href contains "configuration/product" and ends with the
	 * port name, provided some tab map key also ends with it. The last matching link wins, and
	 * null is returned when none match or a lookup throws.
	 */
	private Element findTabForConnection(String portName) {
		Element foundTab = null;
		try {
			if (homePage.mProductTabMap != null && !homePage.mProductTabMap.isEmpty()) {
				Iterator it = homePage.mProductTabMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry m = (Map.Entry) it.next();
					String sKey = (String) m.getKey();
					if (sKey.endsWith(portName)) {
						Optional<Element> elmTabs = homePage.mJxDocElement.findElementById("prod-tabs");
						if (elmTabs.isPresent()) {
							List<Element> elmNavItems = elmTabs.get().findElementsByClassName("nav-item");
							for (Element elmNavItem : elmNavItems) {
								Optional<Element> elmTabOption = elmNavItem.findElementByTagName("a");
								if (elmTabOption.isPresent()) {
									Element elmTab = elmTabOption.get();
									if (elmTab.attributeValue("href").contains("configuration/product") &&
										elmTab.attributeValue("href").endsWith(portName))
									{
										foundTab = elmTab;
									}
								}
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			// ignored, the tab found so far is returned
		}

		return foundTab;
	}

	/**
	 * Checks a copy of the detected list taken at the start, collects the devices judged alive,
	 * and removes only the rest from the list it copied.
	 */
	@SuppressWarnings("static-access")
	private void checkDeviceConnectionAlive() {
		// This method is called in a loop with a sleep time over the detected DeviceConnectionList.
		// The check consists to assess if the detected connection of the device is still valid.
		// If it becames no longer valid the device is considered disconnected and removed from
		// the device connection pool list of the application.
		// The check differs by the type of connection:
		// - for a serial connection with FRS it consist in assessing if the serial port
		//   still exists
		// - for an ethernet connection the assessment is done on the basis of the parameter
		//   detectedDisconnect of the Connection object; a connection not FRS is considered
		//   disconnected after some retries.

		List<DeviceId> tmpDetectedDevIdList = new CopyOnWriteArrayList();
		// The list as this pass finds it, and the devices it checks: a search may replace the list
		// or add to it meanwhile.
		List<DeviceId> devIdList = detectedDevIdList;
		// The copy fixes which devices this pass judges; devices added during the pass are left
		// for the next one.
		List<DeviceId> checkedDevIdList = devIdList == null ? null : new ArrayList<DeviceId>(devIdList);

		// Read once per pass; only the FRS wait loop below refreshes it.
		String[] portNames = SerialPortList.getPortNames();

		if (checkedDevIdList != null && !checkedDevIdList.isEmpty()) {
			for (DeviceId device : checkedDevIdList) {
				// Lines that are neither RS232 nor ETHERNET, such as NP40 entries, are always kept
				// without any liveness test.
				if (!device.getConnectionLine().contains("RS232") && !device.getConnectionLine().contains("ETHERNET")) {
					tmpDetectedDevIdList.add(device);
					continue;
				} else {
					boolean deviceDisconnected = false;
					String[] splitConnectionLine = device.getConnectionLine().split(":");
					// Serial lines give field 1, e.g. COM3; Ethernet lines with three or more
					// fields give fields 1 and 2 joined by ':', matching the "host:port" form used
					// for tabs.
					String currentPortName = splitConnectionLine[1];
					if (device.getConnectionLine().contains("ETHERNET") && splitConnectionLine.length >= 3) {
						currentPortName += ":" + splitConnectionLine[2];
					}
					// A serial device whose port is still listed counts as alive and resets its
					// retry count.
					if (device.getConnectionLine().contains("RS232") &&
						ArrayUtils.contains(portNames, currentPortName))
					{
						tmpDetectedDevIdList.add(device);
						// It is better to test and delete the key
						if(retryCheckNumber != null && retryCheckNumber.containsKey(currentPortName)) {
							retryCheckNumber.remove(currentPortName);          
						}
						continue;
					} else if (device.getConnectionLine().contains("ETHERNET")) {
						// An Ethernet device with no open product tab is kept untested; with a tab
						// it is kept unless its connection reports a detected disconnect.
						Element tab = this.findTabForConnection(currentPortName);
						if (tab == null) {
							tmpDetectedDevIdList.add(device);
							continue;
						} else if (!device.getDevice().getConnection().getDetectedDisconnect()) {
							tmpDetectedDevIdList.add(device);
							continue;
						}
					}

					// Reached for a serial device whose port vanished or a tabbed Ethernet device
					// that reports a disconnect; away from the product page the list item is
					// removed at once.
					if (!this.homePage.beingProductPage) {
						this.removeDeviceNode(currentPortName);
						deviceDisconnected = true;
					} else if (device.isFRS()) {
						if (device.getConnectionLine().contains("RS232")) {
							if (homePage.mProductTabMap != null && !homePage.mProductTabMap.isEmpty()) {
								Iterator it = homePage.mProductTabMap.entrySet().iterator();
								while (it.hasNext()) {
									Map.Entry m = (Map.Entry) it.next();
									String sKey = (String) m.getKey();
									if (sKey.endsWith(currentPortName)) {
										JmProgressMonitor monitor = ProgressUtil
												.createModalProgressMonitor(homePage.mJFrameMain, true, false);
										monitor.setCurrent(LRes.getString("PRODUCT_PAGE_DEVICE_DISCONNECT"));
										boolean waitingForReconnection = true;
										while (waitingForReconnection) {
											if (monitor.isStopped()) {
												monitor.stop();
												waitingForReconnection = false;
												deviceDisconnected = true;
											} else {
												portNames = SerialPortList.getPortNames();
												if (ArrayUtils.contains(portNames, currentPortName)) {
													monitor.stop();
													tmpDetectedDevIdList.add(device);
													waitingForReconnection = false;
												}
											}
										}
									}
								}
							}
						} else {
							// ethernet connection with FRS
							deviceDisconnected = true;
						}
					}
					else // not FRS
					{
						// Non-FRS devices are kept through four failing passes and marked
						// disconnected on the fifth, as the counts in retryCheckNumber show.
						if (retryCheckNumber != null) {
							if (!retryCheckNumber.containsKey(currentPortName))
			            	{
			            		retryCheckNumber.put(currentPortName,1);
			            		tmpDetectedDevIdList.add(device);
			            	}
			                else
			                {
			                	int retryValue = (int)retryCheckNumber.get(currentPortName);
			                	if (retryValue > 3) // 3 retry
			                	{
			                		deviceDisconnected = true;
			                	}
			                	else
			                	{
			                		tmpDetectedDevIdList.add(device);
			                		retryCheckNumber.put(currentPortName,retryValue+1);
			                	}
			                }
						}
						
					}
					// Marks each matching product tab offline: link text "Name [COM3]" becomes
					// "Name [OFFLINE]". If it is the selected manager the page is switched
					// offline. The selection is cleared, a dialog names the port, the manager and
					// tab entry are removed, and the last href segment is dropped so the tab no
					// longer matches this port.
					if (deviceDisconnected && homePage.mProductTabMap != null && !homePage.mProductTabMap.isEmpty()) {
						Iterator it = homePage.mProductTabMap.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry m = (Map.Entry) it.next();
							String sKey = (String) m.getKey();
							DeviceManager dm = (DeviceManager) m.getValue();
							if (sKey.endsWith(currentPortName)) {
								Optional<Element> elmTabs = homePage.mJxDocElement.findElementById("prod-tabs");
								if (elmTabs.isPresent()) {
									List<Element> elmNavItems = elmTabs.get().findElementsByClassName("nav-item");
									for (Element elmNavItem : elmNavItems) {
										Optional<Element> elmTabOption = elmNavItem.findElementByTagName("a");
										if (elmTabOption.isPresent()) {
											Element elmA = elmTabOption.get();
											if (elmA.attributeValue("href").contains("configuration/product") &&
												elmA.attributeValue("href").endsWith(currentPortName))
											{
												String hrefSegments[] = elmA.attributeValue("href").split("/");
												if (hrefSegments.length > 0) {
													String[] arrayElmA = elmA.textContent().split("\\[");
													String txtContent = "[OFFLINE]";
													elmA.textContent(arrayElmA[0] + txtContent);
													DeviceManager deviceManagerSelected = DeviceManagerList.get()
															.getDeviceManagerSelected();
													if (dm == deviceManagerSelected) {
														String exeScript = "window.productComponent.zone.run(() => { window.productComponent.setProductPageOffline(); });";
														homePage.mJxFrame.executeJavaScript(exeScript);
													}
													DeviceManagerList.get().setDeviceManagerSelected(null);
													MessageFormat msgComDisconnect = new MessageFormat(LRes.getString("PRODUCT_PAGE_DEVICE_DISCONNECT_ON_COM_PORT"));
													Object[] objMsgComDisconnect = { currentPortName };
													String resMsgComDisconnect = msgComDisconnect
															.format(objMsgComDisconnect);
													JOptionPane.showMessageDialog(homePage.mJFrameMain,
															resMsgComDisconnect,
															LRes.getString("HOME_PAGE_INFORMATION_TITLE"),
															JOptionPane.ERROR_MESSAGE);
													DeviceManagerList.get().removeDeviceManger(dm);
													if (homePage.mProductTabMap.containsKey(m.getKey())) {
														homePage.mProductTabMap.remove(m.getKey());
													}
													elmA.putAttribute("href",
															String.join("/", Arrays.copyOf(hrefSegments, hrefSegments.length - 1)));
												}
											}
										}
									}
								}
							}
						}
					}

				}
			}
		}
		// Only the checked devices not judged alive in this pass leave the list, in place, so the
		// devices a search adds meanwhile, or a new search's list, stay.
		if (checkedDevIdList != null) {
			// E.g. checked [A, B] with only A alive leaves [B], so B is removed, while a device C
			// added meanwhile stays.
			checkedDevIdList.removeAll(tmpDetectedDevIdList);
			devIdList.removeAll(checkedDevIdList);
		}

	}

	/**
	 * Starts a worker that runs a check, sleeps one second and repeats until something throws; an
	 * exception is printed and ends the loop, and any other Throwable ends it silently. Each call
	 * starts an independent loop.
	 */
	public void startCheckDeviceConnectionAlive() {
		SwingWorker worker = new SwingWorker() {
			@Override
			public Object construct() {
				try {
					while (true) {
						checkDeviceConnectionAlive();
						Thread.sleep(1000);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} catch (Throwable e) {
					// ignored
				}
				return null;
			}
		};
		worker.start();
	}
}
