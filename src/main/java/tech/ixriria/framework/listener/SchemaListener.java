/*
 * Brings up to ten databases, indexes 0 to 9, to their latest schema on start by running numbered
 * SQL scripts from /WEB-INF/schema. For each index with dbN.url set and the meta step on,
 * getMaxVersion reads or creates the version table. Then executeSql runs each following script in
 * turn and records its version, stopping at the first missing or failing file. Beans named
 * jdbcTemplateN and dataSourceN must exist for each such index. Failures inside the loop are
 * printed, not thrown.
 */
package tech.ixriria.framework.listener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import tech.ixriria.framework.base.BaseListener;

// As a component it is a configuration class too, so its property sources are read.
@Component
@PropertySource(value = {
        "classpath:db.properties",
        "classpath:config.properties"
}, ignoreResourceNotFound = true)
public class SchemaListener extends BaseListener {
    @Autowired
    private Environment cfg;
    // Set at the beginning of start and used by getMaxVersion and executeSql to look up the
    // per-database beans.
    private ApplicationContext context = null;

    @Override
    public void start(ApplicationContext context) {
        this.context = context;
        ServletContext servletContext = context.getBean(ServletContext.class);
        try {
            for (int i = 0; i < 10; i++) {
                // Unset means true; otherwise Boolean.valueOf gives true only for "true" in any
                // case, so "yes" turns the meta step off.
                boolean meta = StringUtils.isEmpty(cfg.getProperty("db" + i + ".meta")) ? true : Boolean.valueOf(cfg.getProperty("db" + i + ".meta"));
                if (StringUtils.isNotBlank(cfg.getProperty("db" + i + ".url")) && meta) {
                    int j = 0;
                    try {
                        // Example: for index 1, a stored version of 3 starts the scan at
                        // db1_0004.sql.
                        j = getMaxVersion(i) + 1;
                    } catch (Exception ex) {
                        System.out.println("自动初始化db" + i + "异常:" + ex.getMessage());
                        continue;
                    }
                    for (; j <= 1000; j++) {
                        // %04d pads the version to four digits, so version 7 reads db0_0007.sql;
                        // versions above 1000 are never tried.
                        InputStream is = servletContext.getResourceAsStream("/WEB-INF/schema/db" + i + "_" + String.format("%04d", j) + ".sql");
                        if (is == null) {
                            break;
                        }
                        // A failed script stops this database at the version before it.
                        if (!executeSql(is, i, j)) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("自动初始化数据库程序异常退出:" + ex.getMessage());
        }
    }

    private Integer getMaxVersion(int dbIndex) throws Exception {
        int maxId = -1;
        JdbcTemplate jdbc = (JdbcTemplate) context.getBean("jdbcTemplate" + dbIndex);
        try {
            String currId = jdbc.queryForObject("select max(schema_version) from zz_schema_info", String.class);
            if (StringUtils.isEmpty(currId)) {
                // max over an empty table returns null, so a 0 row is seeded and the later update
                // has a row to change.
                jdbc.execute("insert into zz_schema_info values(0)");
                maxId = 0;
            } else {
                maxId = Integer.valueOf(currId);
            }
        } catch (Exception ex) {
            // Any failed query, such as one on a missing table, leads to creating the table seeded
            // at 0; if that fails too, start skips this database.
            try {
                jdbc.execute("create table zz_schema_info(schema_version integer not null)");
                jdbc.execute("insert into zz_schema_info values(0)");
                maxId = 0;
            } catch (Exception ex2) {
                throw new Exception("无法执行创建方案meta表,错误:" + ex2.getMessage());
            }
        }
        return maxId;
    }

    private boolean executeSql(InputStream is, int dbIndex, int version) {
        JdbcTemplate jdbc = (JdbcTemplate) context.getBean("jdbcTemplate" + dbIndex);
        DataSource ds = (DataSource) context.getBean("dataSource" + dbIndex);
        ScriptRunner runner = null;
        InputStreamReader isr = null;
        Reader read = null;
        try {
            isr = new InputStreamReader(is, "UTF-8");
            read = new BufferedReader(isr);
            runner = new ScriptRunner(ds.getConnection());
            runner.setStopOnError(true);
            runner.runScript(read);
            // Runs only after the whole script has succeeded; the update has no where clause, so
            // every row takes the new version.
            jdbc.execute("update zz_schema_info set schema_version=" + version);
            System.out.println("成功执行db" + dbIndex + ",版本:" + version);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // Closing errors are swallowed so they cannot change the returned result.
            try {
                read.close();
                isr.close();
                runner.closeConnection();
            } catch (Exception ex) {
            }
        }
    }
}
