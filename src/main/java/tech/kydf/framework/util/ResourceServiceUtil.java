package tech.kydf.framework.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import tech.ixriria.framework.config.ResourceServiceCenterConfig;

/**
 * Talks to the resource service centre. ResourceServiceCenterConfig sets the address, the timeouts,
 * the cache file and the module id.
 */
public class ResourceServiceUtil {

    public static String logCache;
    public static String moudleId;

    private static String address;
    private static int readTimeout;
    private static int connectionTimeout;

    public static void setAddress(String address, Integer readTimeout, Integer connectionTimeout) {
        ResourceServiceUtil.address = address;
        ResourceServiceUtil.readTimeout = readTimeout;
        ResourceServiceUtil.connectionTimeout = connectionTimeout;
    }

    /**
     * Posts one record, with the module id, to {address}/log. A record that cannot be sent goes to
     * the cache file as one line, and the resend thread sends it again later.
     */
    public static void Logger(Map<String, Object> data) {
        Map<String, Object> record = new HashMap<>(data);
        record.put("moudleId", moudleId);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(address + "/log").openConnection();
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(SerializationUtil.serialization(record).getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                if (in != null) in.readAllBytes();
            }
            if (code >= 300) {
                throw new IOException("资源服务中心返回:" + code);
            }
        } catch (IOException ex) {
            if (StringUtils.isBlank(logCache) || "null".equals(logCache)) {
                System.err.println("日志发送失败:" + ex.getMessage());
                return;
            }
            try {
                ResourceServiceCenterConfig.LogCacheUtil.addLogText(SerializationUtil.serialization(data));
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }
    }
}
