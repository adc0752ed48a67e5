package com.telmevo.pcf.core.network.socket;

/**
 * Target of a socket endpoint for one language: the host, reached on port 443 over SSL.
 */
public final class LanguageConfig
{
    private final String host;

    public LanguageConfig(String host)
    {
        this.host = host;
    }

    public final String getHost()
    {
        return this.host;
    }

    public final int getTargetPort()
    {
        return 443;
    }

    public final boolean isUseSsl()
    {
        return true;
    }
}
