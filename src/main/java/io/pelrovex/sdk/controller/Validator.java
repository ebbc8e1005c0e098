/*
 * isNull throws a checked Exception carrying the message when the object is null, and does nothing
 * otherwise.
 */
package io.pelrovex.sdk.controller;

class Validator {
    static void isNull(Object object, String message) throws Exception {
        if (object == null)
            throw new Exception(message);
    }
}
