/*
 * Holds the remote devices, the state-change listeners and the port forwarders in copy-on-write
 * lists, so each loop works on a snapshot and may remove entries while walking. Adding or removing
 * a device calls each listener; forwarder changes do not. Lookups by identifier or endpoint return
 * the first match, or null.
 */
package daemon.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ADBState implements IADBState {

    private final List<ARDevice> mDevices = new CopyOnWriteArrayList<ARDevice>();
    private final List<ADBStateChange> mListeners = new CopyOnWriteArrayList<ADBStateChange>();
    private final List<DoubleForwarder> mDoubleForwarders = new CopyOnWriteArrayList<DoubleForwarder>();

    public void addDevice(ARDevice device) {
        mDevices.add(device);
        fireOnChange();
    }

    /**
     * Removes the device and its forwarders.
     */
    public void removeDevice(ARDevice device) {
        // Stops and drops the device's forwarders, matched by serial, before the device itself, so
        // none of them outlives its removal.
        for (DoubleForwarder df : mDoubleForwarders) {
            if (device.sameSerial(df.getDeviceSerial())) {
                removeDoubleForwarder(df);
            }
        }
        mDevices.remove(device);
        fireOnChange();
    }

    public void fireOnChange() {
        for (ADBStateChange listener : mListeners) {
            listener.onStateChange();
        }
    }

    @Override
    public Iterable<ARDevice> getDevices() {
        // The list itself is returned; its copy-on-write iterators are snapshots and refuse
        // remove.
        return mDevices;
    }

    @Override
    public int getDevicesCount() {
        return mDevices.size();
    }

    @Override
    public int getOnlineDevicesCount() {
        return (int) mDevices.stream().filter(ARDevice::isOnline).count();
    }

    @Override
    public ARDevice getOneDevice() {
        // null when there is no device.
        return mDevices.stream().findFirst().orElse(null);
    }

    @Override
    public ARDevice getDevice(String identifier) {
        // First device whose hasIdentifier accepts the string, else null; isDeviceOnline turns
        // that null into false.
        return mDevices.stream().filter(d -> d.hasIdentifier(identifier)).findFirst().orElse(null);
    }

    @Override
    public boolean isDeviceOnline(String identifier) {
        ARDevice device = getDevice(identifier);
        return device != null && device.isOnline();
    }

    @Override
    public void addListener(ADBStateChange listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(ADBStateChange listener) {
        mListeners.remove(listener);
    }

    @Override
    public Iterable<DoubleForwarder> getDoubleForwarders() {
        return mDoubleForwarders;
    }

    @Override
    public void addDoubleForwarder(ARDevice device, DoubleForwarder.EndPoint local, DoubleForwarder.EndPoint remote) {
        // Started before it is listed, so if start throws, no forwarder is recorded.
        DoubleForwarder df = new DoubleForwarder(device, local, remote);
        df.start();
        mDoubleForwarders.add(df);
    }

    @Override
    public DoubleForwarder findDoubleForwarder(DoubleForwarder.EndPoint local) {
        // Matches on the local endpoint alone, whatever the device; the two-argument overload also
        // requires the device's serial.
        return mDoubleForwarders.stream().filter(df -> df.same(local)).findFirst().orElse(null);
    }

    @Override
    public DoubleForwarder findDoubleForwarder(ARDevice device, DoubleForwarder.EndPoint local) {
        return mDoubleForwarders.stream().filter(df -> df.same(local) && device.sameSerial(df.getDeviceSerial())).findFirst().orElse(null);
    }

    @Override
    public void removeDoubleForwarder(DoubleForwarder doubleForwarder) {
        // stop runs only when this call removed it, so removing the same forwarder twice stops it
        // once.
        if (mDoubleForwarders.remove(doubleForwarder)) {
            doubleForwarder.stop();
        }
    }

    @Override
    public void removeAllDoubleForwarders() {
        for (DoubleForwarder df : mDoubleForwarders) {
            removeDoubleForwarder(df);
        }
    }
}
