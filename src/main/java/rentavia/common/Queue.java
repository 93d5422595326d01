package rentavia.common;

/**
 * Generic queue interface.
 *
 * @param <T> Type of element in the queue.
 */
public interface Queue<T> {

    /**
     * @return Next element in the queue, without removing it.
     */
    T peek();

    /**
     *
     * Removes the next element from the queue.
     * @return The removed element.
     */
    T remove();

    /**
     * Inserts the specified element into the queue.
     * @param element The element to add.
     */
    void add(T element);

    /**
     * @return true if the queue is empty, false otherwise.
     */
    boolean isEmpty();
}
