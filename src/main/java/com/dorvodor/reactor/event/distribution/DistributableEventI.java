package com.dorvodor.reactor.event.distribution;

/**
 * An event that is handled on the local node or on a remote one.
 */
public interface DistributableEventI {

    /**
     * Retrieve the code that picks the node the event is handled on.
     */
    public int getDistributionCode() throws DistributionException;

    /**
     * Handle the event on this node.
     * @return The result of handling the event.
     */
    public Object handleLocally() throws DistributionException;

    /**
     * Handle the event on the given node.
     * @return The result of handling the event.
     */
    public Object handleRemotely(NodeI node) throws DistributionException;
}
