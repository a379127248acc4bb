package com.belnozo.controller.security;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

public class SecurityHandlerTest {

    /** A token made up for the test; no key for it is known. */
    private static final String TOKEN = "3141353932363533";

    @Test
    void keysThatDoNotFitTheTokenAreRefused() {
        assertFalse(SecurityHandler.isValidKey("", TOKEN));
        assertFalse(SecurityHandler.isValidKey("not hex!", TOKEN));
        assertFalse(SecurityHandler.isValidKey("ABC", TOKEN));
        assertFalse(SecurityHandler.isValidKey("0011223344556677", TOKEN));
    }
}
