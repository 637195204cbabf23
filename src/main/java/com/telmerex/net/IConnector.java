/*
 * Performs a command's request and returns the command holding the outcome.
 */
package com.telmerex.net;

public interface IConnector {
    public ICommand connector(ICommand command);
}
