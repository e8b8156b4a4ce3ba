/*
 * parse maps each raw request to the policy that answers it, and the policy then receives that
 * same raw request and the state, as in ADBMuxHandler's
 * parser.parse(rawMessage).execute(rawMessage, state). The protected factories, one per request
 * kind, let a subclass for one protocol version supply its own policies.
 */
package daemon.android;

/**
 * Parses ADB host requests into the policies that answer them; a protocol version gives each policy.
 */
public abstract class ADBProtocolParser<RAW, STATE, MSG> {

    /**
     * @return the policy that answers rawMessage
     */
    public abstract ADBPolicy<RAW, STATE, MSG> parse(RAW rawMessage);

    protected abstract ADBPolicy<RAW, STATE, MSG> newVersionPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newDevicesPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newDevicesLPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newTrackDevicesPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newKillServerPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newEmulatorLaunchedPolicy();

    /**
     * Named for the same four targets that ADBRequestPolicy dispatches on, device, emulator,
     * serial and any, as are the four wait-for factories.
     */
    protected abstract ADBPolicy<RAW, STATE, MSG> newTransportToDevicePolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newTransportToEmulatorPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newTransportToSerialPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newTransportToAnyPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newForwardListPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newForwardRemovePolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newForwardRemoveAllPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newForwardAddPolicy();

    /**
     * In ADB, a no-rebind forward fails when the local socket is already forwarded, instead of
     * replacing the old forward.
     */
    protected abstract ADBPolicy<RAW, STATE, MSG> newForwardAddNoRebindPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newGetSerialnoPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newGetStatePolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newGetDevPathPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newWaitForDeviceToAnyPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newWaitForDeviceToDevicePolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newWaitForDeviceToEmulatorPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newWaitForDeviceToSerialPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newCheckFeaturePolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newFeaturesPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newConnectPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newDisconnectPolicy();

    protected abstract ADBPolicy<RAW, STATE, MSG> newDefaultPolicy();
}
