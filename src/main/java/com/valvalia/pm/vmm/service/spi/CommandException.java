package com.valvalia.pm.vmm.service.spi;

import com.valvalia.pm.vmm.exception.VMMException;

/**
 * A command of a tech pack's metadata that cannot be carried out.
 */
public class CommandException extends VMMException {
    /**
     * Only a message is kept; there is no cause.
     */
    public CommandException(String message) {
        super(message);
    }
}
