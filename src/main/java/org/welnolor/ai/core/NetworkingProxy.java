package org.welnolor.ai.core;

import javax.annotation.Nullable;

/**
 * Immutable HTTP proxy address, with optional credentials for Basic proxy authentication.
 */
public class NetworkingProxy {
    private final String ip;
    private final int port;
    @Nullable
    private final String username;
    @Nullable
    private final String password;

    public NetworkingProxy(String ip, int port) {
        this(ip, port, null, null);
    }

    public NetworkingProxy(String ip, int port, @Nullable String username, @Nullable String password) {
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    /**
     * True only when both username and password are given.
     */
    public boolean hasAuth() {
        return username != null && password != null;
    }

    @Nullable
    public String getUsername() {
        return username;
    }

    @Nullable
    public String getPassword() {
        return password;
    }
}
