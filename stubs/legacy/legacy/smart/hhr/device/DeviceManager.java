/*
 * Stand-in for the maker's legacy.smart.hhr.device.DeviceManager: an opened device (a product
 * tab): its id, device object, connection and product configuration from the ConfigRepository.
 * Creating one registers it in DeviceManagerList.
 */
package legacy.smart.hhr.device;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.connection.Connection;

public class DeviceManager {
    private final DeviceId deviceId;
    private final DeviceMuseo device;
    private final Configuration conf;

    public DeviceManager(DeviceId deviceId) throws Exception {
        this.deviceId = deviceId;
        this.device = deviceId.getDevice();
        this.conf = ConfigRepository.get().getConfiguration(deviceId.getModel(), deviceId.getSwRelease());
        device.conf = conf;
        device.currentconf = conf;
        DeviceManagerList.get().add(this);
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    public DeviceMuseo getDevice() {
        return device;
    }

    /** The product configuration (never null: empty when the repository has no file for it). */
    public Configuration getConf() {
        return conf;
    }

    public Connection getConnection() {
        return device.getConnection();
    }

    public boolean isFRS() {
        return deviceId.isFRS();
    }

    public boolean isOemScanEngine() {
        return deviceId.isOemScanEngine();
    }

    /** A museo device: one that speaks the museo text protocol (not FRS). */
    public boolean isMuseo() {
        return !deviceId.isFRS();
    }
}
