/*
 * MyBatis mapper over the note table: it lists notes in id order, runs a one-second PostgreSQL
 * sleep, and inserts one text.
 */
package one.xuelun.db.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;

import one.xuelun.db.model.Note;

public interface NoteMapper {
    @Select("select id, note_text from note order by id")
    List<Note> findAll();

    /**
     * pg_sleep(1) keeps this read open for about a second, so DatabaseTest can start a write while
     * it runs.
     */
    @Select("select 1 from pg_sleep(1)")
    Integer findSlowly();

    @Insert("insert into note(note_text) values(#{text})")
    int insert(String text);
}
