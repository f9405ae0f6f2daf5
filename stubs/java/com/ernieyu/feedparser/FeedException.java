package com.ernieyu.feedparser;

/**
 * Stand-in for the unserved Simple Feed Parser library: thrown when a feed can't be read or is
 * neither RSS nor Atom.
 */
public class FeedException extends Exception {

    public FeedException(String message) {
        super(message);
    }

    public FeedException(String message, Throwable cause) {
        super(message, cause);
    }
}
