package daemon;

import com.experitest.cloudagent.api.AgentManagementClientFactory;

import java.net.URI;

/**
 * Forwards one device of a remote agent to this machine, for as long as the daemon's client asks.
 */
public interface ForwarderHandler {

    void start(String udid, String remoteAddress, int remotePort, String remotePath, boolean isSecured);

    void stop();

    /**
     * @return the agent's service serviceName, reached at http[s]://address:port/path/serviceName
     */
    static <T> T createServiceExporter(String address, int port, String path, int timeoutMs, boolean secured, String serviceName, Class<T> serviceClass) {
        String servicePath = (path.startsWith("/") ? path : "/" + path) + "/" + serviceName;
        URI uri = URI.create((secured ? "https://" : "http://") + address + ":" + port + servicePath);
        return AgentManagementClientFactory.createService(uri, timeoutMs, secured, serviceClass);
    }
}
