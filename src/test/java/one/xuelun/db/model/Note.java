/*
 * JPA entity mapped to the note table, with a database-generated id and a text column.
 */
package one.xuelun.db.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "note")
public class Note {
    /**
     * With IDENTITY the id stays null until the insert, when the database fills it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Long id;
    @Column(name = "note_text")
    public String noteText;
}
