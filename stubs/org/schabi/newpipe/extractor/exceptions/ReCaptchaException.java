/*
 * Stand-in for the NewPipe Extractor library, written for this project. It holds only the
 * members the app (StreamReextract) calls, plus what the stand-in itself needs.
 */
package org.schabi.newpipe.extractor.exceptions;

/**
 * Thrown when the site answers 429 (too many requests) and wants a captcha solved.
 */
public class ReCaptchaException extends ExtractionException {

    public ReCaptchaException(String message) {
        super(message);
    }
}
