/*
 * Stand-in for the NewPipe Extractor library, written for this project. It holds only the
 * members the app (StreamReextract) calls, plus what the stand-in itself needs.
 */
package org.schabi.newpipe.extractor.exceptions;

/**
 * Thrown when a URL has no service or a page cannot be read as streams.
 */
public class ExtractionException extends Exception {

    public ExtractionException(String message) {
        super(message);
    }

    public ExtractionException(String message, Throwable cause) {
        super(message, cause);
    }
}
