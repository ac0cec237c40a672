/*
 * Copies proxy settings, and the source address if one is given, from Maven configuration onto a
 * download.
 */
package com.meltelin.mirror.initializer;

import com.meltelin.mirror.download.Download;

public class DownloadInitializer extends MirrorInitializer<Download> {

    public String scheme;
    public String host;
    public Integer port;
    public String username;
    public String password;

    /**
     * Replaces the download's own source address when set.
     */
    public String baseUrl;

    @Override
    public void apply(Download download) {
        // The five proxy fields are copied even when null, so they overwrite anything the download
        // already held.
        download.proxyScheme = scheme;
        download.proxyHost = host;
        download.proxyPort = port;
        download.proxyUsername = username;
        download.proxyPassword = password;

        if (baseUrl != null) {
            download.baseUrl = baseUrl;
        }
    }
}
