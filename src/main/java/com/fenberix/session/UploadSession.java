package com.fenberix.session;

/**
 * One upload session of the chunk uploader; a new one starts with each HTTP client it is given.
 */
public class UploadSession {
}
