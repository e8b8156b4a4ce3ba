package daemon.android;

/**
 * The remote devices the ADB server offers, and their forwards.
 */
public interface IADBState {

    Iterable<ARDevice> getDevices();

    int getDevicesCount();

    int getOnlineDevicesCount();

    /**
     * @return a device, the only one when there is one; null when there is none
     */
    ARDevice getOneDevice();

    /**
     * @return the device that has this serial or qualifier, or null
     */
    ARDevice getDevice(String identifier);

    boolean isDeviceOnline(String identifier);

    void addListener(ADBStateChange listener);

    void removeListener(ADBStateChange listener);

    Iterable<DoubleForwarder> getDoubleForwarders();

    void addDoubleForwarder(ARDevice device, DoubleForwarder.EndPoint local, DoubleForwarder.EndPoint remote);

    DoubleForwarder findDoubleForwarder(DoubleForwarder.EndPoint local);

    DoubleForwarder findDoubleForwarder(ARDevice device, DoubleForwarder.EndPoint local);

    void removeDoubleForwarder(DoubleForwarder doubleForwarder);

    void removeAllDoubleForwarders();
}
