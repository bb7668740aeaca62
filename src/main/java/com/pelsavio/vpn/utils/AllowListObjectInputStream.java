package com.pelsavio.vpn.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads only objects of the given classes. The VPN module's files lie on shared storage, where
 * another app can replace them, so any other class in a file fails the read.
 */
public class AllowListObjectInputStream extends ObjectInputStream {
    private final List<String> allowed = new ArrayList<String>();

    public AllowListObjectInputStream(InputStream in, Class<?>... allowed) throws IOException {
        super(in);
        for (Class<?> c : allowed) {
            this.allowed.add(c.getName());
        }
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!allowed.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "not allowed in this file");
        }
        return super.resolveClass(desc);
    }
}
