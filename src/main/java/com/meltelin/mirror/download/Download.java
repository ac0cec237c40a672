package com.meltelin.mirror.download;

import com.meltelin.artifact.analysis.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Fetches one source's data from its original address into its own directory below the base
 * mirror directory.
 */
public abstract class Download {

    private final File downloadIntoDirectory;

    public String baseUrl;

    // a proxy is used when proxyHost is set
    public String proxyScheme;
    public String proxyHost;
    public Integer proxyPort;
    public String proxyUsername;
    public String proxyPassword;

    protected Download(File baseMirrorDirectory) {
        this.downloadIntoDirectory = new File(baseMirrorDirectory, getDirectoryIdentifier(getClass()));
    }

    public File getDownloadIntoDirectory() {
        return downloadIntoDirectory;
    }

    /**
     * Leaves the downloaded files in the internal-mirror subdirectory of the download directory.
     */
    public abstract void performInternalDownload() throws IOException;

    /**
     * The class's simple name without its "Download" ending, in lower-case kebab form:
     * CertFrDownload gives cert-fr.
     */
    public static String getDirectoryIdentifier(Class<?> type) {
        return type.getSimpleName().replaceAll("Download$", "")
                .replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase(Locale.ROOT);
    }

    /**
     * Writes the body of a GET of the URL into the file, through the proxy if one is set; any
     * answer but 200 fails.
     */
    protected void fetch(String url, File target) throws IOException {
        final HttpClientBuilder builder = HttpClients.custom();

        if (!StringUtils.isEmpty(proxyHost)) {
            final int port = proxyPort == null ? -1 : proxyPort;
            builder.setProxy(new HttpHost(proxyHost, port, proxyScheme));

            if (proxyUsername != null) {
                final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxyHost, port),
                        new UsernamePasswordCredentials(proxyUsername, proxyPassword));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }

        try (CloseableHttpClient client = builder.build();
             CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            final int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                throw new IOException("Download of " + url + " failed with HTTP status " + status);
            }

            target.getParentFile().mkdirs();
            try (InputStream in = response.getEntity().getContent()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
