package com.e46.poke.battle;

import java.io.Serializable;

// implements Serializable to be able to store the object
public interface AsyncOperationResult extends Serializable {
    /**
     * Name used when logging the result; the interface is Serializable, so implementations must
     * keep serializable fields too.
     */
    public String getLogName();
}
