package daemon.android;

/**
 * Forwards a local end point to an end point of a remote device, through the device's agent.
 */
public interface IDoubleForwarder<T, V> {

    interface IEndPoint<T, V> {

        T getType();

        V getValue();
    }

    void start();

    void stop();

    IEndPoint<T, V> getLocalEndPoint();

    IEndPoint<T, V> getRemoteEndPoint();

    String getDeviceSerial();
}
