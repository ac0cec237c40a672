/*
 * Mirrors CERT-FR by fetching one tar archive per year from the base URL into the download's
 * internal-mirror directory.
 */
package com.meltelin.mirror.download.advisor;

import com.meltelin.mirror.download.Download;

import java.io.File;
import java.io.IOException;
import java.time.Year;

/**
 * The security advisories of CERT-FR, one tar archive a year.
 */
public class CertFrDownload extends Download {

    public CertFrDownload(File baseMirrorDirectory) {
        super(baseMirrorDirectory);
        baseUrl = "https://www.cert.ssi.gouv.fr";
    }

    @Override
    public void performInternalDownload() throws IOException {
        final File target = new File(getDownloadIntoDirectory(), "internal-mirror");

        // Years run from 2000 through the current year inclusive; the first failing fetch throws
        // and stops the loop, leaving earlier years on disk.
        for (int year = 2000; year <= Year.now().getValue(); year++) {
            fetch(baseUrl + "/tar/" + year + ".tar", new File(target, year + ".tar"));
        }
    }
}
