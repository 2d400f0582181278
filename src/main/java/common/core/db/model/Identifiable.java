package common.core.db.model;

/**
 * Marks an entity that carries a database id.
 */
public interface Identifiable {
}
