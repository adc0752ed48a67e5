/*
 * Contract for recording requested URLs with service names on behalf of a user, plus an explicit
 * flush.
 */
package com.telmevo.servicediscovery;

import com.telmevo.commons.user.IUserInfo;

public interface RequestLogger {
    public void setUserInfo(IUserInfo info);

    public void logRequest(String url, String serviceName);

    public void logRequestDetailed(String url, String serviceName, String statusCode);

    public void flush();
}
