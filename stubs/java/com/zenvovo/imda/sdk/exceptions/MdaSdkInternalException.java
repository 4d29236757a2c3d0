// Stand-in, part of the Zenvovo IMDA SDK (outside code that no registry serves): fault in data
// that came from the identity service.
package com.zenvovo.imda.sdk.exceptions;

public class MdaSdkInternalException extends Exception {

    public MdaSdkInternalException(String message) {
        super(message);
    }
}
