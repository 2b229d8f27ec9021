/*
 * Declares an empty class in the proxy package, with no members.
 */
package com.bravimex.fmradio.proxy;

public class ProxyPreference {}
