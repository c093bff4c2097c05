/*
 * Generic REST endpoints over a JpaRepository with Long keys, for a subclass that supplies the
 * repository and the request mapping. The EntityManager is used only to read and write the
 * entity's id attribute through JPA. An unknown id gives 404, and a create whose body names a
 * stored id gives 409.
 */
package fi.valnotia.basics.spring.http.crud;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.metamodel.SingularAttribute;

import java.util.List;

import org.springframework.beans.DirectFieldAccessor;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * REST create/read/update/delete of one entity type under the subclass's request mapping:
 * GET lists, POST creates, GET/PUT/DELETE /{id} read, replace and delete one entity.
 */
public abstract class CrudController<T> {

    private final JpaRepository<T, Long> repository;

    @PersistenceContext
    private EntityManager entityManager;

    protected CrudController(JpaRepository<T, Long> repository) {
        this.repository = repository;
    }

    @GetMapping
    public List<T> list() {
        return repository.findAll();
    }

    @GetMapping("/{id}")
    public ResponseEntity<T> get(@PathVariable("id") long id) {
        // Gives 200 with the entity, or 404 when the id is unknown.
        return ResponseEntity.of(repository.findById(id));
    }

    @PostMapping
    public ResponseEntity<T> create(@RequestBody T entity) {
        // Reads the id JPA sees on the unsaved body; it is null when the body names none, and the
        // entity is then saved as new.
        Object id = entityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(entity);
        // An id that is set but not stored is saved as given, e.g. id 7 on an empty table. The
        // cast relies on the id being a Long, as the repository's key type is.
        if (id != null && repository.existsById((Long) id)) {
            return ResponseEntity.status(HttpStatus.CONFLICT).build();
        }
        return ResponseEntity.status(HttpStatus.CREATED).body(repository.save(entity));
    }

    /**
     * Replaces the entity with the given id by the body, whatever id the body carries.
     */
    @PutMapping("/{id}")
    public ResponseEntity<T> update(@PathVariable("id") long id, @RequestBody T entity) {
        if (!repository.existsById(id)) {
            return ResponseEntity.notFound().build();
        }
        // The path id overwrites the body's, so save updates the stored row: PUT /5 with id 9 in
        // the body updates row 5.
        setId(entity, id);
        return ResponseEntity.ok(repository.save(entity));
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> delete(@PathVariable("id") long id) {
        if (!repository.existsById(id)) {
            return ResponseEntity.notFound().build();
        }
        repository.deleteById(id);
        return ResponseEntity.noContent().build();
    }

    private void setId(T entity, long id) {
        String idName = entityManager.getMetamodel().entity(entity.getClass()).getSingularAttributes().stream()
                .filter(SingularAttribute::isId)
                .map(SingularAttribute::getName)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No id attribute in %s".formatted(entity.getClass())));
        // Writes the field directly rather than through a setter, so an entity with no id setter
        // still works.
        new DirectFieldAccessor(entity).setPropertyValue(idName, id);
    }
}
