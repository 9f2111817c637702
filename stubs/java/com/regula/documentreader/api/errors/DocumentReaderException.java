// Stand-in for the Regula Document Reader SDK (see DocumentReader): its error type.
package com.regula.documentreader.api.errors;

public class DocumentReaderException extends Exception {
    public DocumentReaderException(String message) {
        super(message);
    }
}
