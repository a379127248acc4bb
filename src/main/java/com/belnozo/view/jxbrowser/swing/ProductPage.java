package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.data.configuration.JSonProductParameter;
import com.belnozo.model.device.CustomConfigurationFileFRS;
import com.belnozo.model.device.CustomConfigurationFileFRS.CopyToLevel;
import com.belnozo.model.device.CustomConfigurationFileOEM;
import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.resource.ConfigProps;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.EventType;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.configuration.parametertype.ParameterIntEnum;
import legacy.smart.hhr.device.DeviceId;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.util.HexUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

/**
 * The product tabs of the home page: one tab under #prod-tabs for each opened device, and the
 * product panel of the selected one (configuration read from the device, changed items written,
 * custom configuration file saved). Also the home action that adds a product from its XML file.
 */
public class ProductPage {
    private static Category log = Category.getInstance(ProductPage.class.getName());

    /** A product tab's href is this followed by the port name. */
    private static final String PRODUCT_HREF = "#/configuration/product/";

    /** Element id and LRes key of each text of the view. */
    private static final String[][] TEXTS = { { "btnAddProduct", "HOME_PAGE_ADD_PRODUCT" },
            { "labelProductChangedItems", "PRODUCT_PAGE_CHANGED_ITEMS" }, { "btnProductWrite", "PRODUCT_PAGE_WRITE" },
            { "labelProductCcf", "PRODUCT_PAGE_CCF" }, { "btnProductSave", "PRODUCT_PAGE_SAVE_CCF" } };

    private interface Task {
        void run(JmProgressMonitor monitor) throws Exception;
    }

    private final HomePage home;

    public ProductPage(HomePage home) {
        this.home = home;
    }

    /** Localizes the product view and joins its buttons and the add-product action. */
    public void addButtonListeners(Element docElement) {
        for (String[] text : TEXTS) {
            docElement.findElementById(text[0]).ifPresent(element -> element.textContent(LRes.getString(text[1])));
        }
        // The copy level is taken from the user only in secure mode (CustomConfigurationFileFRS).
        if (!ChromiumEngine.getInstance().IsSecureMode()) {
            docElement.findElementById("ccfCopyLevel").ifPresent(element -> element.putAttribute("disabled", ""));
        }
        onClick(docElement, "btnAddProduct", this::addProduct);
        onClick(docElement, "btnProductWrite", this::write);
        onClick(docElement, "btnProductSave", this::save);
    }

    /** Opens the device's tab, or shows it when it is open already, and reads its configuration. */
    public void open(DeviceId deviceId) {
        String href = PRODUCT_HREF + deviceId.getPortName();
        if (!home.mProductTabMap.containsKey(href)) {
            DeviceManager dm = DeviceManagerList.get().getDeviceManager(deviceId);
            try {
                if (dm == null) {
                    dm = new DeviceManager(deviceId);
                }
            } catch (Exception e) {
                log.error("Cannot open " + deviceId, e);
                message(e.getMessage(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            home.mProductTabMap.put(href, dm);
            addTab(href, deviceId.getName() + " [" + deviceId.getPortName() + "]");
        }
        show(href);
    }

    /** A nav-item holding the tab link and, beside it, its close button. */
    private void addTab(String href, String text) {
        Element item = home.mJxDocument.createElement("li");
        item.putAttribute("class", "nav-item");
        Element link = home.mJxDocument.createElement("a");
        link.putAttribute("class", "nav-link");
        link.putAttribute("href", href);
        link.textContent(text);
        Element close = home.mJxDocument.createElement("button");
        close.putAttribute("class", "close");
        close.textContent("\u00D7");
        item.appendChild(link);
        item.appendChild(close);
        // The href is read at click time: it loses its port when the device goes offline.
        link.addEventListener(EventType.CLICK, event -> show(link.attributeValue("href")), false);
        close.addEventListener(EventType.CLICK, event -> close(item, link.attributeValue("href")), false);
        home.mJxDocElement.findElementById("prod-tabs").ifPresent(tabs -> tabs.appendChild(item));
    }

    /** Shows the tab's device in the product panel and reads its configuration; an offline tab has none. */
    private void show(String href) {
        DeviceManager dm = home.mProductTabMap.get(href);
        if (dm == null) {
            return;
        }
        DeviceManagerList.get().setDeviceManagerSelected(dm);
        home.beingProductPage = true;
        element("productTitle").textContent(dm.getDeviceId().getNameAndConnection());
        element("productInfo").innerHtml("");
        element("productValues").innerHtml("");
        element("product-panel").removeAttribute("hidden");
        run(monitor -> {
            dm.getDevice().readAllConfigFromDevice(home.mJxFrame, monitor);
            showValues(dm);
        });
    }

    /** The tab's close button: removes the tab and gives its device back. */
    private void close(Element item, String href) {
        DeviceManager dm = home.mProductTabMap.remove(href);
        item.parent().ifPresent(tabs -> tabs.removeChild(item));
        DeviceManager selected = DeviceManagerList.get().getDeviceManagerSelected();
        if (selected == null || selected == dm) {
            DeviceManagerList.get().setDeviceManagerSelected(null);
            home.beingProductPage = false;
            element("product-panel").putAttribute("hidden", "");
        }
        if (dm != null) {
            run(monitor -> {
                if (dm.getDevice() instanceof DeviceFRS) {
                    ((DeviceFRS) dm.getDevice()).deactivateServicePort();
                }
                DeviceManagerList.get().removeDeviceManger(dm);
            });
        }
    }

    /** Writes the items typed in the panel (TTTTvalue hex items, $U items of the label edit script). */
    private void write() {
        DeviceManager dm = selected();
        InputElement input = (InputElement) element("productChangedItems");
        String[] cmds = StringUtils.split(input.value(), ", ");
        if (dm == null || cmds.length == 0) {
            return;
        }
        run(monitor -> {
            dm.getDevice().writeChangedConfigToDevice(home.mJxFrame, monitor, cmds);
            input.value("");
            showValues(dm);
        });
    }

    /** Builds the custom configuration file of the selected device and writes it where the user chooses. */
    private void save() {
        DeviceManager dm = selected();
        String configName = ((InputElement) element("ccfConfigName")).value();
        String customerName = ((InputElement) element("ccfCustomerName")).value();
        String productName = ((InputElement) element("ccfProductName")).value();
        CopyToLevel level = CopyToLevel.COPY_TO_USER;
        for (OptionElement option : ((SelectElement) element("ccfCopyLevel")).options()) {
            level = option.isSelected() ? CopyToLevel.valueOf(option.attributeValue("value")) : level;
        }
        File file = dm == null ? null : chooseSaveFile((configName.isEmpty() ? dm.getDeviceId().getModel() : configName) + ".txt");
        if (file == null) {
            return;
        }
        CopyToLevel copyToLevel = level;
        run(monitor -> {
            String ccf;
            if (dm.getDevice() instanceof DeviceFRS) {
                ccf = getCCF(dm, monitor, configName, customerName, productName, copyToLevel);
            } else {
                ccf = new CustomConfigurationFileOEM().getCCF(dm, monitor);
            }
            Files.write(file.toPath(), ccf.getBytes(StandardCharsets.ISO_8859_1));
            monitor.stop();
            message(MessageFormat.format(LRes.getString("PRODUCT_PAGE_CCF_SAVED"), file.getPath()), JOptionPane.INFORMATION_MESSAGE);
        });
    }

    /**
     * The file of an FRS device: its ULE script and current interface read from it, every interface
     * of the product's interface-type item in the repository, the active one being the current one.
     */
    private String getCCF(DeviceManager dm, JmProgressMonitor monitor, String configName, String customerName,
            String productName, CopyToLevel level) throws Exception {
        DeviceFRS device = (DeviceFRS) dm.getDevice();
        byte[] ule = device.sendReceive(ArrayUtils.addAll(DeviceFRS.READ_CONFIGURATION_ITEM, DeviceFRS.CA_LABEL_EDIT_SCRIPT));
        if (!DeviceFRS.commandSuccess(ule) || ule.length < 8) {
            throw new Exception("Read label edit script failed.");
        }
        String current = HexUtil.toHexString(device.sendReceive(ArrayUtils.addAll(DeviceFRS.READ_CONFIGURATION_ITEM,
                SmartUtil.hexStringToByteArray(DeviceFRS.CI_INTERFACE_TYPE))));
        Parameter interfaceType = dm.getConf().getParameterByCode(DeviceFRS.CI_INTERFACE_TYPE);
        List<ViewValue> interfaces = new ArrayList<>();
        if (interfaceType instanceof ParameterIntEnum) {
            interfaces.addAll(((ParameterIntEnum) interfaceType).listForView.values());
        }
        ViewValue active = interfaces.stream().filter(v -> v.getValue().equals(current)).findFirst().orElse(null);
        if (active == null) {
            active = new ViewValue(current, current);
            interfaces.add(active);
        }
        return new CustomConfigurationFileFRS().getCCF(dm, monitor, new String(ule, StandardCharsets.ISO_8859_1).substring(8),
                active, active, interfaces, configName, customerName, productName, level);
    }

    /** Home action: a product configuration XML file goes into the repository and productsUser.json. */
    private void addProduct() {
        String[] last = ConfigProps.get_PreDirectoryPath_ExtensionFile(".xml");
        File xml = JUtil.getFileOpen(new String[] { last[1] }, "XML", last[0]);
        if (xml == null) {
            return;
        }
        ConfigProps.saveLastPath(last[1], xml.getParent());
        ConfigProps.get().Save();
        try {
            // Reading the product lists makes the user list when there is none yet.
            JSonProductParameter.getInstance();
            String product = JSonProductParameter.generateNewProductInJsonFile(xml.getPath().replace('\\', '/'));
            message(MessageFormat.format(LRes.getString("HOME_PAGE_PRODUCT_ADDED"), product), JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            log.debug(e);
            message(e.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Shows the device's items (read from it) and, for an FRS device, what its readers give, while it is the selected one. */
    private void showValues(DeviceManager dm) throws Exception {
        StringBuilder rows = new StringBuilder();
        for (Map.Entry<String, String> item : readValues(dm.getDevice()).entrySet()) {
            Parameter p = dm.getConf().getParameterByCode(item.getKey());
            ViewValue view = p instanceof ParameterIntEnum ? ((ParameterIntEnum) p).listForView.get(item.getValue()) : null;
            rows.append("<tr><td>").append(item.getKey()).append("</td><td>").append(p == null ? "" : escape(p.getNameLang()))
                    .append("</td><td>").append(escape(item.getValue())).append(view == null ? "" : " (" + escape(view.getView()) + ")")
                    .append("</td></tr>");
        }
        StringBuilder info = new StringBuilder();
        if (dm.getDevice() instanceof DeviceFRS) {
            DeviceFRS device = (DeviceFRS) dm.getDevice();
            String[] keys = { "PRODUCT_PAGE_MODEL", "PRODUCT_PAGE_SERIAL", "PRODUCT_PAGE_BOARD_SERIAL",
                    "PRODUCT_PAGE_CONFIGURATION_ID", "PRODUCT_PAGE_CONFIGURATION_MARKER" };
            List<Callable<String>> readers = List.of(device::getModel, device::getSerial, device::getBoardSerial,
                    device::getConfigurationID, device::getConfigurationMarker);
            for (int i = 0; i < keys.length; i++) {
                String value;
                try {
                    value = readers.get(i).call();
                } catch (Exception e) {
                    value = e.getMessage();
                }
                info.append(LRes.getString(keys[i])).append(": ").append(escape(value)).append("<br>");
            }
        }
        // A read that ends after the user has moved to another device leaves the panel to that device.
        if (DeviceManagerList.get().getDeviceManagerSelected() == dm) {
            element("productValues").innerHtml(rows.toString());
            element("productInfo").innerHtml(info.toString());
        }
    }

    /** The device's configuration items, code to value, as the device gives them. */
    private static Map<String, String> readValues(DeviceMuseo device) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        if (device instanceof DeviceFRS) {
            DeviceFRS frs = (DeviceFRS) device;
            ByteBuffer buffer = frs.readAllConfigFromDevice();
            while (buffer.remaining() > 0) {
                Map.Entry<String, String> item = frs.getNextTagFromBuffer(buffer);
                values.put(item.getKey(), item.getValue());
            }
        } else {
            device.enterConfig();
            try {
                for (String item : device.sendComamnd("$a").split(",")) {
                    if (item.length() >= 4) {
                        values.put(item.substring(0, 4), item.substring(4));
                    }
                }
            } finally {
                device.exitConfigLight();
            }
        }
        return values;
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml(text == null ? "" : text.replace('\0', ' ').trim());
    }

    private DeviceManager selected() {
        DeviceManager dm = DeviceManagerList.get().getDeviceManagerSelected();
        if (dm == null) {
            message(LRes.getString("PRODUCT_PAGE_NO_DEVICE"), JOptionPane.ERROR_MESSAGE);
        }
        return dm;
    }

    /** The file the user chooses to save to, starting where the last one of its type went. */
    private File chooseSaveFile(String name) {
        String[] last = ConfigProps.get_PreDirectoryPath_ExtensionFile(name);
        AtomicReference<File> chosen = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                JFileChooser chooser = new JFileChooser(last[0]);
                chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), name));
                if (chooser.showSaveDialog(home.mJFrameMain) == JFileChooser.APPROVE_OPTION) {
                    chosen.set(chooser.getSelectedFile());
                }
            });
        } catch (Exception e) {
            log.debug(e);
        }
        if (chosen.get() != null) {
            ConfigProps.saveLastPath(last[1], chosen.get().getParent());
            ConfigProps.get().Save();
        }
        return chosen.get();
    }

    /**
     * Runs the device work on a worker under a progress monitor, one work at a time; errors are shown.
     * The device search pauses meanwhile (it shares and closes the connections it probes), and a probe
     * under way ends first.
     */
    private void run(Task task) {
        new SwingWorker() {
            @Override
            public Object construct() {
                synchronized (ProductPage.this) {
                    JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(home.mJFrameMain, true, false);
                    home.mDeviceMonitor.pauseDeviceDetection = true;
                    try {
                        for (int i = 0; i < 50 && home.mDeviceMonitor.communicationChannelBusy; i++) {
                            Thread.sleep(100);
                        }
                        task.run(monitor);
                    } catch (Exception e) {
                        log.error("Product page", e);
                        monitor.stop();
                        message(e.getMessage(), JOptionPane.ERROR_MESSAGE);
                    } finally {
                        home.mDeviceMonitor.pauseDeviceDetection = false;
                        monitor.stop();
                    }
                }
                return null;
            }
        }.start();
    }

    private void message(String text, int type) {
        JOptionPane.showMessageDialog(home.mJFrameMain, text,
                LRes.getString(type == JOptionPane.ERROR_MESSAGE ? "HOME_PAGE_ERROR_TITLE" : "HOME_PAGE_INFORMATION_TITLE"), type);
    }

    private Element element(String id) {
        return home.mJxDocElement.findElementById(id).get();
    }

    private void onClick(Element docElement, String id, Runnable action) {
        docElement.findElementById(id).ifPresent(element -> element.addEventListener(EventType.CLICK, event -> action.run(), false));
    }
}
