package com.pelsavio.service;

/**
 * A job failure carrying its errno: 1001 no network, 1008 unexpected, 1009 I/O or empty body,
 * 1012 SSL problem, an HTTP status, or a server result code.
 */
public class ServiceErrorException extends Exception {
    private static final long serialVersionUID = 6418210372205839713L;
    private final int errno;

    public ServiceErrorException(int errno) {
        super("errno " + errno);
        this.errno = errno;
    }

    public int errno() {
        return errno;
    }

    /**
     * The HTTP status when the errno is one, else 0.
     */
    public int statusCode() {
        return (errno >= 100 && errno < 600) ? errno : 0;
    }
}
