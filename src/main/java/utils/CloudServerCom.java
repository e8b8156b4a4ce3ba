/*
 * Wraps the cloud server's REST API under /api/v1/: each query is one GET carrying a precomputed
 * Basic Authorization header and, when a project is set, a project parameter, and its JSON answer
 * is parsed with Gson. Device lookups fetch the whole device list and pick the entry by UDID, and
 * the reservation check joins that lookup with the entry's current user and status.
 */
package utils;

import com.experitest.cloudserver.api.CloudServerDeviceInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * Talks to the SeeTest cloud server's REST API (http, or https when secured) with the user's credentials.
 */
public class CloudServerCom {

    private static Logger _log = Logger.getLogger(CloudServerCom.class);
    private static final Gson GSON = new Gson();
    private static final int TIMEOUT_MS = 30 * 1000;

    private final String baseUrl;
    private final String userName;
    private final String authorization;
    private final String projectName;

    public CloudServerCom(String ip, int port, String userName, String password, String projectName, boolean secured) {
        this.baseUrl = (secured ? "https" : "http") + "://" + ip + ":" + port + "/api/v1/";
        this.userName = userName;
        // Computed once: user:password in UTF-8, Base64-encoded under the Basic scheme, sent
        // unchanged with every request.
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.projectName = projectName;
    }

    /**
     * Checks that the server answers and takes the credentials (and the project, when one is given).
     * @throws IOException with the server's answer when it refuses
     */
    public void initConnectionToServer() throws IOException {
        get("projects");
        // Reached only when get did not throw, that is, when the server answered 200.
        _log.info("Connected to cloud server " + baseUrl + " as " + userName);
    }

    public List<String> getProjects() throws IOException {
        return Arrays.asList(GSON.fromJson(get("projects"), String[].class));
    }

    public Optional<CloudServerDeviceInfo> getCloudServerDeviceInfo(String udid) throws IOException {
        CloudServerDeviceInfo[] devices = GSON.fromJson(get("devices"), CloudServerDeviceInfo[].class);
        // Fetches every device and keeps the first whose UDID equals udid; no match gives an empty
        // Optional, and a null udid throws NullPointerException.
        return Arrays.stream(devices).filter(device -> udid.equals(device.getUdid())).findFirst();
    }

    public boolean isReservedForMe(CloudServerDeviceInfo info) {
        // Exact, case-sensitive comparison of the account name with the device's current user; a
        // null current user gives false.
        return userName.equals(info.getCurrentUser());
    }

    public static boolean isStatusOnLine(CloudServerDeviceInfo info) {
        // Case-insensitive, so "Online" or "ONLINE" also count; a null status gives false.
        return "online".equalsIgnoreCase(info.getStatus());
    }

    public boolean isReservedForUserFromCloudAndStatusIsOnLine(String udid) {
        try {
            Optional<CloudServerDeviceInfo> info = getCloudServerDeviceInfo(udid);
            return info.isPresent() && isReservedForMe(info.get()) && isStatusOnLine(info.get());
        } catch (IOException e) {
            _log.warn("Failed to get the status of device " + udid + " from the cloud server", e);
            return false;
        }
    }

    private String get(String resource) throws IOException {
        // The project is URL-encoded into the query string, so "My Project" becomes
        // ?project=My+Project; null or empty adds nothing.
        String query = projectName == null || projectName.isEmpty() ? ""
                : "?project=" + URLEncoder.encode(projectName, StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + resource + query).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Authorization", authorization);
        int code = connection.getResponseCode();
        // From 400 up the body comes from the error stream and ends up in the exception message; a
        // null stream is read as an empty answer.
        InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String answer = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
        // Only 200 passes; other codes below 400, such as 204 or a 3xx, still throw.
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("The cloud server refused " + resource + " (" + code + "): " + answer);
        }
        return answer;
    }
}
