/*
 * Stand-in for the NewPipe Extractor library, written for this project. It holds only the
 * members the app (StreamReextract) calls, plus what the stand-in itself needs.
 */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/**
 * The HTTP client the app installs with NewPipe.init; every page fetch goes through execute.
 */
public abstract class Downloader {

    public abstract Response execute(Request request) throws IOException, ReCaptchaException;
}
