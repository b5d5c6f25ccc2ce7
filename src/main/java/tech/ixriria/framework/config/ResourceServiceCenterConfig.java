/*
 * Loads the resource-service settings from rsc.properties, fills in defaults for the two timeouts,
 * and passes the address, timeouts, module id and cache path to static fields of
 * ResourceServiceUtil. With logging enabled it first prepares a local cache file and opens an
 * appending writer on it for LogCacheUtil.addLogText. It then starts two endless threads: one
 * drops the oldest lines once the file passes a size limit, the other empties the file and replays
 * each line through ResourceServiceUtil.Logger. The static file is both the shared path and the
 * monitor that addLogText, the trimmer and the resender synchronize on. It must therefore be
 * assigned in afterPropertiesSet before the streams open and the threads start.
 */
package tech.ixriria.framework.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

import tech.kydf.framework.util.DateUtil;
import tech.kydf.framework.util.ResourceServiceUtil;
import tech.kydf.framework.util.SerializationUtil;

/**
 * 资源服务中心配置
 */
@Configuration
@PropertySource(value = {"classpath:rsc.properties"}, ignoreResourceNotFound = true)
public class ResourceServiceCenterConfig implements InitializingBean {



    // Holds the reader and the appending writer that afterPropertiesSet opens on the cache file;
    // both stay null unless logging is enabled, so addLogText depends on that setup having run.
    public static class LogCacheUtil {
      private static BufferedReader br;
      private static BufferedWriter bw;
        /**
         * Writes one record per line under the file lock, so an append never lands in the middle
         * of the trimmer or the resender rewriting the file; an IOException is printed and not
         * rethrown.
         */
        public static void addLogText(String parmsJson) {
            synchronized (file) {
                try {
                    bw.write(parmsJson);
                    bw.newLine();
                    // Flushing before the lock is released puts the line on disk, where the
                    // trimmer's length check and the resender's read will see it.
                    bw.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * Closes the reader first and then the writer, both opened in afterPropertiesSet.
         */
        public static void closeIo(){
            try {
                br.close();
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 资源中心服务地址
     */
    @Value("${rsc.address:null}")
    private String address = null;
    /**
     * 读取超时：
     * 该值表示为服务端返回的响应流读取的超时时间.
     */
    @Value("${rsc.read.timeout:-1}")
    private Integer readTimeout = null;
    /**
     * 连接超时：
     * 该值表示为与服务端建立连接的超时时间.
     */
    @Value("${rsc.connection.timeout:-1}")
    private Integer connectionTimeout = null;
    /**
     * 日志通讯错误时，本地保存的文件路径(该参数需要保证运行项目的用户在该目录下有文件写入权限)
     */
    @Value("${rsc.log.connectionerror.cache.filepath:null}")
    private String logCache = null;
    /**
     * 日志缓存文件大小
     */
    @Value("${rsc.log.connectionerror.cache.filesize:-1}")
    private Long logCacheSize;
    /**
     * 重启系统后是否删除日志缓留文件
     */
    @Value("${rsc.log.connectionerror.cache.deleteonrestart:false}")
    private boolean deleteonrestart;
    /**
     * id，日志接口返回值片段
     */
    @Value("${rsc.log.system.id:null}")
    private String terminalId = null;

    /**
     * 是否开启日志
     */
    @Value("${rsc.log.enable:false}")
    private boolean logEnable;


    private  String fileOtherNode;
    /**
     * 文件检查间隔
     */
    private long checkFileSizeInterval = 60000;
    /**
     * 日志重发间隔
     */
    private long reSendLogInterval = 60000;

    // Static, so it is shared by every instance and by LogCacheUtil; it is also the lock object,
    // which keeps appends, trimming and resending from overlapping.
    private static File file;

    /**
     * 定期检查日志缓存文件大小，超出上限时逐行删除文件开头的记录
     */

    public void CheckFileSize() {
        //多线程操作
        new Thread(() -> {
            // Runs for the life of the process; the sleep sits in finally, so the next check comes
            // checkFileSizeInterval (60000 ms) later even after an IOException.
            while (true) {
                try {
                    synchronized (file) {
                        // The configured size is used unless it is null or the -1 default; with
                        // rsc.log.connectionerror.cache.filesize absent, the limit is 20480 bytes.
                        long maxSize = logCacheSize != null && logCacheSize != -1 ? logCacheSize : 20480;
                        long nowSize = file.length();
                        if (nowSize > maxSize) {
                            FileInputStream is = null;
                            InputStreamReader input = null;
                            BufferedReader reader = null;
                            // line is never changed, so each pass drops the first line of the
                            // file, which is the oldest record because writes only append.
                            int line = 1;

                            // Each pass rereads the whole file, drops one line, rewrites the rest
                            // and measures again; a 25000-byte file of 100-byte lines needs about
                            // 46 passes to fall to 20480 or below.
                            while (nowSize > maxSize) {
                                is = new FileInputStream(file);
                                input = new InputStreamReader(is);
                                reader = new BufferedReader(input);
                                String str = null;
                                List<String> list = new ArrayList<>();
                                int num=0;
                                try {
                                    while ((str = reader.readLine()) != null) {
                                        // num counts the lines read, and the line whose count
                                        // equals line (the first one) is skipped.
                                        if(++num==line) continue;
                                        list.add(str);
                                    }
                                } finally {
                                    // Each pass closes what it opened, also when a read fails.
                                    reader.close();
                                    input.close();
                                    is.close();
                                }

                                // FileWriter without the append flag truncates the file, so it is
                                // replaced by exactly the kept lines.
                                BufferedWriter bc = new BufferedWriter(new FileWriter(file));
                                for(int i=0;i<list.size();i++){
                                    bc.write(list.get(i));
                                    bc.newLine();
                                }

                                bc.flush();
                                bc.close();
                                // The new length decides whether another line must go.
                                nowSize = file.length();
                            }
                        }
                    }
                } catch (IOException e) {
                    // The error is reported and the loop carries on after the sleep.
                    System.err.println(e.getMessage());
                } finally {
                    try {
                        // An interrupt during the sleep is only printed and the loop goes on.
                        Thread.sleep(checkFileSizeInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    // Starts a thread that every reSendLogInterval ms reads all cached lines under the file lock,
    // empties the file and hands each line to ResourceServiceUtil.Logger; callers of addLogText
    // wait until the whole batch has been handled.
    public void startLogResend() {
        //多线程操作
        new Thread(() -> {
            while (true) {
                try {
                    synchronized (file) {
                        if (file == null) {
                            file = new File(logCache);
                        }
                        FileInputStream is = null;
                        InputStreamReader input = null;
                        BufferedReader reader = null;
                        try {
                            is = new FileInputStream(file);
                            input = new InputStreamReader(is);
                            reader = new BufferedReader(input);
                            List<String> addLine = new ArrayList<>();
                            // The whole file is collected into memory first, so truncating it
                            // afterwards loses nothing that was read.
                            while (reader.ready()) {
                                addLine.add(reader.readLine());
                            }
                            //清空文件
                            new FileWriter(file).close();
                            //重新记录该表项
                            addLine.forEach(logLine -> {
                                try {
                                    // Each line is turned back into a Map with SerializationUtil
                                    // and logged again; a line whose parse or send throws is
                                    // reported on stderr and is not written back here.
                                    Map<String, Object> data = SerializationUtil.deserialization(logLine, Map.class);
                                    ResourceServiceUtil.Logger(data);
                                } catch (Exception ex) {
                                    // The failure message carries the current time so that stderr
                                    // entries can be dated.
                                    String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtil.getNowTimestamp());
                                    System.err.println(currentTime + ":日志与服务器同步失败");
                                }
                            });
                        } catch (IOException e) {
                            System.err.println(e.getMessage());
                        } finally {
                            // Each stream is null-checked because opening can fail before all
                            // three are assigned, and they are closed outermost-first.
                            if (reader != null) {
                                reader.close();
                            }
                            if (input != null) {
                                input.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                        }

                    }
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                } finally {
                    try {
                        // The pause between batches applies after failures too, because it sits in
                        // finally.
                        Thread.sleep(reSendLogInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    // Replaces the -1 timeout defaults with 6000 (e.g. an absent rsc.read.timeout becomes 6000),
    // sets up the cache file and the threads when logging is on, and then configures
    // ResourceServiceUtil.
    @Override
    public void afterPropertiesSet() throws Exception {
        //读取超时配置
        if (null == readTimeout || readTimeout == -1) readTimeout = 6000;
        //连接超时配置
        if (null == connectionTimeout || connectionTimeout == -1) connectionTimeout = 6000;

        //日志接口相关
        if (logEnable) {
            //日志通讯错误时，本地保存的文件路径
            if (StringUtils.isBlank(logCache) || "null".equals(logCache)) {
                // With logging on, a blank path or the literal "null" placeholder from the @Value
                // default stops bean creation with this exception.
                throw new FileNotFoundException("必须配置{rsc.log.connectionerror.cache.filepath}属性，" +
                        "该属性保证了与日志平台连接失败时代替存储的文件路径（默认文件大小上限是10MB）");
            }

            // Assigned before the streams open and the threads start, because all of them lock on
            // this object.
            file = new File(logCache);

            //重启是否删除日志文件
            if(file.exists()&&deleteonrestart){
                // Deleting here discards records cached by an earlier run before the resender can
                // send them.
                file.delete();
            }

            if (!file.exists()) {
                // The absolute form is needed because a bare relative name such as "cache.log" has
                // no parent; mkdirs then createNewFile ensure the streams below open on an
                // existing file.
                file.getAbsoluteFile().getParentFile().mkdirs();
                file.createNewFile();
            }


            try {
               // The reader is opened first, and the writer then opens in append mode (true), so
               // records left from an earlier run are kept.
               LogCacheUtil.br = new BufferedReader(new FileReader(file));
              LogCacheUtil.bw = new BufferedWriter(new FileWriter(file,true));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // The exception is rethrown after printing, so a file that cannot be opened fails
                // bean initialization.
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }


            //检查文件大小
            CheckFileSize();
            //开始拉起重发线程
            startLogResend();

        }
        // The module id is passed on even when logging is off and may hold the literal "null"
        // placeholder. The cache path is passed only with logging on, when its file is open.
        ResourceServiceUtil.logCache = logEnable ? logCache : null;
        ResourceServiceUtil.moudleId = terminalId;

        //设置资源服务地址与超时参数
        ResourceServiceUtil.setAddress(address, readTimeout, connectionTimeout);
    }

}
