/*
 * UrlFilter that allows a URL only when no blacklist pattern matches it and some whitelist pattern
 * does, so a URL on both lists is rejected.
 */
package com.telmevo.servicediscovery;

import com.telmevo.matching.WildcardMatcher;

import java.util.Vector;

public final class UrlAccessRules implements UrlFilter {
    private Vector blacklist;
    private Vector whitelist;

    public final void setBlacklist(Vector list) {
        blacklist = list;
    }

    public final void setWhitelist(Vector list) {
        whitelist = list;
    }

    @Override
    public final boolean allows(String url) {
        return (!WildcardMatcher.matchesAny(blacklist, url) && WildcardMatcher.matchesAny(whitelist, url));
    }
}
