/*
 * Supplier whose get may throw the checked exception type E.
 */
package rentavia.map.tile.model;

@FunctionalInterface
public interface CheckedSupplier<T, E extends Exception> {
    T get() throws E;
}
