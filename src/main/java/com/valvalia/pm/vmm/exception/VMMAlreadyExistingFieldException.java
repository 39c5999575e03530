package com.valvalia.pm.vmm.exception;

/**
 * A field (peg) that is to be added already exists in the dictionary.
 */
public class VMMAlreadyExistingFieldException extends VMMException {
}
