/*
 * Spring Data JPA repository of Note by Long id, with a finder derived from its method name.
 */
package one.xuelun.db.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import one.xuelun.db.model.Note;

public interface NoteRepository extends JpaRepository<Note, Long> {
    List<Note> findByNoteText(String noteText);
}
