package com.dorvodor.reactor;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Steps through the labels of a LabelPath from the root downward.
 */
public class LabelPathIterator {

    private List labels;
    private int position;

    /**
     * @param path the path whose labels are iterated
     */
    public LabelPathIterator(LabelPath path) {
        labels = path.labels;
    }

    /** @return true if labels remain */
    public boolean hasNext() {
        return position < labels.size();
    }

    /**
     * @return the next label, consuming it
     * @throws NoSuchElementException if no label remains
     */
    public String next() {
        if (!hasNext())
            throw new NoSuchElementException();
        return (String) labels.get(position++);
    }

    /** @return the next label without consuming it, or null if none remains */
    public String peek() {
        return hasNext() ? (String) labels.get(position) : null;
    }

    /** @return the number of labels not yet consumed */
    public int remaining() {
        return labels.size() - position;
    }

    /** @return the labels not yet consumed, for debugging */
    public String toString() {
        return "LabelPathIterator" + labels.subList(position, labels.size());
    }
}
