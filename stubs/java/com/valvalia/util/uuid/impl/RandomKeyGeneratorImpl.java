/*
 * Stand-in for the UUID library (com.valvalia.util.uuid.impl), which is not available: random
 * UUIDs of the letter 'K' and 28 upper-case hexadecimal digits (112 random bits), so that they
 * are valid Oracle column names.
 */
package com.valvalia.util.uuid.impl;

import com.valvalia.util.uuid.UUIDGenerator;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RandomKeyGeneratorImpl implements UUIDGenerator {
    private static final SecureRandom random = new SecureRandom();

    public String generateUUID() {
        return "K" + String.format("%028X", new BigInteger(112, random));
    }
}
