package com.dorvodor.reactor.processMediation;

/**
 * A data item of a process: a short, searchable index value and a large
 * value of any length.
 */
public class Operand extends ProcessAssociatedObject {

    /** The longest index value: the length of the indexValue column. */
    public static final int MAX_INDEX_VALUE_LENGTH = 255;

    private String scope;
    private String indexValue;
    private String largeValue;

    /** @return the scope */
    public String getScope() {
        return scope;
    }

    /** @param scope the scope */
    public void setScope(String scope) {
        this.scope = scope;
    }

    /** @return the index value */
    public String getIndexValue() {
        return indexValue;
    }

    /**
     * @param indexValue the index value, or null
     * @throws OperandLengthException if it is longer than MAX_INDEX_VALUE_LENGTH
     */
    public void setIndexValue(String indexValue) throws OperandLengthException {
        if (indexValue != null && indexValue.length() > MAX_INDEX_VALUE_LENGTH)
            throw new OperandLengthException("Operand index value of " + indexValue.length()
                + " characters is longer than " + MAX_INDEX_VALUE_LENGTH);
        this.indexValue = indexValue;
    }

    /** @return the large value */
    public String getLargeValue() {
        return largeValue;
    }

    /** @param largeValue the large value */
    public void setLargeValue(String largeValue) {
        this.largeValue = largeValue;
    }
}
