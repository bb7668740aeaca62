package com.pelsavio.util;

/**
 * The app's logger. It is the same logger as com.pelsavio.vpn.utils.Log, whose static methods
 * (d, e, i, v, w and the rest) it inherits, so both names share one implementation and one set of
 * settings.
 */
public class Log extends com.pelsavio.vpn.utils.Log {
}
