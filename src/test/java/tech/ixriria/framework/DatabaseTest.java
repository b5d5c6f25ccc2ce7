/*
 * Starts the web app against MariaDB as db0 and PostgreSQL as db1, and checks the schema scripts
 * under WEB-INF/schema, JPA and MyBatis access, the db1 lock, Redis and the scheduler size. The
 * single test restarts the app three times over one settings folder. The first start uses
 * config.properties, the second db.properties plus a new script, and the third settings that break
 * db0 together with a failing db1 script. Both databases and Redis must be running locally.
 */
package tech.ixriria.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import one.xuelun.db.mapper.NoteMapper;
import one.xuelun.db.model.Note;
import one.xuelun.db.repository.NoteRepository;
import one.xuelun.demo.WebApp;
import tech.ixriria.framework.config.SpringContextHolder;

/** db0 on MariaDB with JPA, db1 on PostgreSQL with MyBatis and the single-thread lock, and Redis. */
class DatabaseTest {
    static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/test";
    static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/test";
    /**
     * Keys are grouped by the prefixes db0 and db1; db1 turns on single_thread, and maxThreads
     * later shows up as the scheduler's core size.
     */
    static final String SETTINGS = String.join("\n",
            "db0.driver=org.mariadb.jdbc.Driver", "db0.url=" + MARIADB, "db0.user=root", "db0.pass=",
            "db0.jpa.dialect=org.hibernate.dialect.MariaDB103Dialect", "db0.jpa.model=one.xuelun.db.model",
            "db0.jpa.mapper=one.xuelun.db.repository",
            "db1.driver=org.postgresql.Driver", "db1.url=" + POSTGRES, "db1.user=postgres", "db1.pass=",
            "db1.mybatis.mapper=one.xuelun.db.mapper", "db1.single_thread=true",
            "redis.url=127.0.0.1:6379", "maxThreads=3");

    /**
     * Dropping both the note table and the version table zz_schema_info makes every script run
     * again on the next start.
     */
    static void reset(String url, String user) throws Exception {
        try (Connection c = DriverManager.getConnection(url, user, ""); Statement s = c.createStatement()) {
            s.execute("drop table if exists note");
            s.execute("drop table if exists zz_schema_info");
        }
    }

    static List<String> texts(List<Note> notes) {
        return notes.stream().map(n -> n.noteText).collect(Collectors.toList());
    }

    @Test
    void databasesMigrationsLockAndRedis() throws Exception {
        reset(MARIADB, "root");
        reset(POSTGRES, "postgres");
        Path web = Files.createTempDirectory("webapp"), settings = Files.createTempDirectory("settings");
        Path schema = Files.createDirectories(web.resolve("WEB-INF/schema"));
        // Script names are the database prefix plus a number; this one creates note and inserts
        // v1.
        Files.writeString(schema.resolve("db0_0001.sql"), "create table note(id bigint auto_increment primary key, note_text varchar(50));\ninsert into note(note_text) values('v1');\n");
        Files.writeString(schema.resolve("db1_0001.sql"), "create table note(id serial primary key, note_text varchar(50));\ninsert into note(note_text) values('pg');\n");
        Files.writeString(settings.resolve("config.properties"), SETTINGS);

        WebApp app = new WebApp(web.toString(), settings.toString());
        // SpringContextHolder now holds the context of the app just started, so beans are taken
        // from it.
        NoteRepository repository = SpringContextHolder.getBean(NoteRepository.class);
        Note note = new Note();
        note.noteText = "saved";
        repository.save(note);
        assertEquals(List.of("saved"), texts(repository.findByNoteText("saved")));
        NoteMapper mapper = SpringContextHolder.getBean(NoteMapper.class);
        // Only 'pg' comes back, so db1 ran its own script and its rows are kept apart from db0's.
        assertEquals(List.of("pg"), texts(mapper.findAll()));

        // A write waits for the find that holds the read lock.
        CompletableFuture<Long> find = CompletableFuture.supplyAsync(() -> { mapper.findSlowly(); return System.nanoTime(); });
        // The pause lets the slow find take the lock before the insert begins; the find itself
        // lasts about a second.
        Thread.sleep(300);
        mapper.insert("after");
        // System.nanoTime() is read before find.get(), so this holds only if the insert returned
        // after the find finished.
        assertTrue(System.nanoTime() >= find.get());

        RedisTemplate<String, Object> redis = SpringContextHolder.getBean(RedisTemplate.class);
        redis.opsForValue().set("framework-test", "值");
        assertEquals("值", redis.opsForValue().get("framework-test"));
        // maxThreads=3 from the settings becomes the scheduler's core pool size.
        assertEquals(3, SpringContextHolder.getBean(ThreadPoolTaskScheduler.class).getScheduledThreadPoolExecutor().getCorePoolSize());
        app.server.stop();

        // The second start reads db.properties and runs only the new script.
        Files.writeString(schema.resolve("db0_0002.sql"), "insert into note(note_text) values('v2');\n");
        // With config.properties gone, the second start can only take its settings from
        // db.properties.
        Files.delete(settings.resolve("config.properties"));
        Files.writeString(settings.resolve("db.properties"), SETTINGS);
        app = new WebApp(web.toString(), settings.toString());
        repository = SpringContextHolder.getBean(NoteRepository.class);
        // v1 is still there exactly once, so db0_0001 did not run again, while db0_0002 added v2.
        assertEquals(1, repository.findByNoteText("v1").size());
        assertEquals(1, repository.findByNoteText("v2").size());
        // The row inserted during the lock test survives the restart and follows 'pg' in id order.
        assertEquals(List.of("pg", "after"), texts(SpringContextHolder.getBean(NoteMapper.class).findAll()));
        app.server.stop();

        // A database whose version table can't be made is passed over; a failed script stops its database.
        Files.writeString(settings.resolve("db.properties"), String.join("\n",
                "db0.driver=org.mariadb.jdbc.Driver", "db0.url=jdbc:mariadb://127.0.0.1:3306/information_schema", "db0.user=root",
                "db1.driver=org.postgresql.Driver", "db1.url=" + POSTGRES, "db1.user=postgres"));
        Files.writeString(schema.resolve("db1_0002.sql"), "insert into note(note_text) values('pg2');\n");
        // This script inserts into a table that does not exist, so it fails between two scripts
        // that would succeed.
        Files.writeString(schema.resolve("db1_0003.sql"), "insert into no_table values(1);\n");
        Files.writeString(schema.resolve("db1_0004.sql"), "insert into note(note_text) values('pg4');\n");
        new WebApp(web.toString(), settings.toString()).server.stop();
        try (Connection c = DriverManager.getConnection(POSTGRES, "postgres", ""); Statement s = c.createStatement()) {
            // The cross join with zz_schema_info only serves to read the highest recorded version
            // next to the texts.
            ResultSet notes = s.executeQuery("select string_agg(note_text, ',' order by id), max(schema_version) from note, zz_schema_info");
            notes.next();
            // pg2 from script 2 is present, and neither the failed script 3 nor script 4 after it
            // added anything.
            assertEquals("pg,after,pg2", notes.getString(1));
            // Version 2 is the last one recorded, so the failed script is not counted.
            assertEquals(2, notes.getInt(2));
        }
    }
}
