package com.telmerex.net;

/**
 * Socket based connector; not implemented, always returns {@code null}.
 */
public class SocketConnector implements IConnector {

    @Override
    public ICommand connector(ICommand command) {
        // Returns null for every command and makes no request.
        return null;
    }
}
