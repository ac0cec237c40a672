/*
 * Runs the configured downloaders in their internal mode and collects each one's "internal-mirror"
 * output under a single directory, so that the directory can be uploaded. execute calls
 * processDownload, which first uses buildDownloaders to create the active downloaders and apply
 * the global proxy fallback. For each download it clears leftover output, runs the download,
 * checks the output and moves it into place. Each outcome is stored in a MirrorResult, keyed by
 * download in insertion order. execute then logs all results and fails the build if any result
 * holds an exception.
 */
package com.meltelin.mirror.plugin;

import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.mirror.download.Download;
import com.meltelin.mirror.download.advisor.CertFrDownload;
import com.meltelin.mirror.index.Index;
import com.meltelin.mirror.initializer.DownloadInitializer;
import com.meltelin.mirror.initializer.MirrorInitializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Bound to the process-resources phase by default. The goal name is what users reference in their
 * plugin configuration.
 */
@Mojo(name = "internal-data-mirror", defaultPhase = LifecyclePhase.PROCESS_RESOURCES)
public class InternalDataPreprocessingMojo extends AbstractMojo {

    /**
     * Passed to the CertFrDownload constructor as that downloader's base directory.
     */
    @Parameter(required = true)
    private File mirrorDirectory;

    // fallback proxy settings for all downloads
    @Parameter
    private String proxyScheme;

    @Parameter
    private String proxyHost;

    @Parameter
    private String proxyUsername;

    @Parameter
    private String proxyPassword;

    @Parameter
    private Integer proxyPort;

    /**
     * When this is absent or not active, no downloader is built. The goal then only logs and
     * succeeds.
     */
    @Parameter
    private DownloadInitializer certFrDownload;

    /**
     * Each downloader's output lands in a subdirectory here, named by
     * Download.getDirectoryIdentifier. An existing subdirectory of that name is deleted and
     * replaced on every run.
     */
    @Parameter(required = true)
    private File moveTargetFilesTo;

    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    private MavenProject project;

    public MavenProject getProject() {
        return project;
    }

    @Override
    public void execute() throws MojoFailureException {
        getLog().info("Starting INTERNAL mirroring process");

        final Map<Download, MirrorResult> downloadResults = processDownload();
        // No index step runs in this goal, so only downloads can fail it. The empty map keeps
        // logResults and hasProcessFailed usable with the same signatures.
        final Map<Index, MirrorResult> indexResults = Collections.emptyMap();

        logResults(downloadResults, indexResults);

        // The failure is raised only after logResults, so every result is reported before the
        // build stops.
        if (hasProcessFailed(downloadResults, indexResults)) {
            throw new MojoFailureException("INTERNAL Mirroring process completed with errors - see log for details");
        }
        
        getLog().info("INTERNAL Mirroring process completed successfully");
    }
    
    private Map<Download, MirrorResult> processDownload() {
        final Map<Download, MirrorResult> mirrorResults = new LinkedHashMap<>();

        final List<Download> downloads = buildDownloaders();
        
        if (!moveTargetFilesTo.getParentFile().exists()) {
            moveTargetFilesTo.mkdirs();
        }

        for (final Download download : downloads) {
            // The MirrorResult's timer starts when it is created here. Its duration therefore
            // covers the cleanup, the download and the move.
            final MirrorResult result = mirrorResults.computeIfAbsent(download, d -> new MirrorResult());

            try {
                // The downloader is expected to write its internal output into this fixed
                // subdirectory of its download directory.
                final File internalMirrorTargetDir = new File(download.getDownloadIntoDirectory(), "internal-mirror");

                // remove a leftover internal-mirror directory from a previous run
                if (internalMirrorTargetDir.exists()) {
                    try {
                        FileUtils.forceDelete(internalMirrorTargetDir);
                    } catch (Exception e) {
                        getLog().error("Failed to delete existing internal mirror directory " + internalMirrorTargetDir.getAbsolutePath(), e);
                        result.exception = e;
                        // This continue sits inside the try, so the finally block still stops the
                        // timer for this result.
                        continue;
                    }
                }

                download.performInternalDownload();

                // A missing directory means the downloader produced nothing. Throwing sends the
                // case to the outer catch, which records it as this download's failure.
                if (!internalMirrorTargetDir.exists()) {
                    throw new RuntimeException("INTERNAL download failed - target directory was not provided by downloader, expected to exist: " + internalMirrorTargetDir.getAbsolutePath());
                }

                // The subdirectory name is derived from the downloader class, so each downloader
                // type owns exactly one slot under moveTargetFilesTo.
                final File moveTarget = new File(moveTargetFilesTo, Download.getDirectoryIdentifier(download.getClass()));
                
                if (moveTarget.exists()) {
                    try {
                        FileUtils.forceDelete(moveTarget);
                    } catch (Exception e) {
                        getLog().error("Failed to delete existing move target directory " + moveTarget.getAbsolutePath(), e);
                        result.exception = e;
                        continue;
                    }
                }

                FileUtils.moveDirectory(internalMirrorTargetDir, moveTarget);

            } catch (final Exception e) {
                // Every other failure in this download is recorded here, including a failed move.
                // The loop then continues with the next download.
                result.exception = e;
                getLog().error("Failed on download " + download.getDownloadIntoDirectory().getName(), e);
            } finally {
                // This runs on success, on failure and on the continue paths, so every result gets
                // a duration.
                result.stop();
                getLog().info("");
            }
        }

        // Logged even when some downloads failed. The final failure, if any, is reported by
        // execute.
        getLog().info("Moved all internal mirror files to " + moveTargetFilesTo.getAbsolutePath());
        getLog().info("This directory can now be uploaded to a sever to be made available to other downloaders");
        
        return mirrorResults;
    }
    
    private List<Download> buildDownloaders() {
        final List<Download> downloads = new ArrayList<>();
        
        if (isActive(certFrDownload)) {
            // The proxy fallback must be applied before apply copies the initializer's settings
            // onto the new downloader.
            applyProxySettings(certFrDownload);

            final CertFrDownload download = new CertFrDownload(mirrorDirectory);
            certFrDownload.apply(download);
            
            downloads.add(download);
        }

        if (!downloads.isEmpty()) {
            getLog().info("Downloads:");
            
            for (Download download : downloads) {
                getLog().info(" - " + Download.getDirectoryIdentifier(download.getClass()));
            }
            
            getLog().info("");
        }
        

        return downloads;
    }

    /**
     * The global settings act only as a whole fallback. If any one of the five initializer fields
     * is set, no global value is copied. For example, an initializer with only host set keeps a
     * null port, even if proxyPort is 8080.
     */
    private void applyProxySettings(DownloadInitializer initializer) {
        if (initializer.scheme == null
                && initializer.host == null
                && initializer.port == null
                && initializer.username == null
                && initializer.password == null) {

            // Each global value is checked separately. Invalid placeholders stay null instead of
            // overwriting the initializer.
            if (isValidProxySetting(this.proxyScheme)) initializer.scheme = this.proxyScheme;
            if (isValidProxySetting(this.proxyHost)) initializer.host = this.proxyHost;
            if (isValidProxySetting(this.proxyPort)) initializer.port = this.proxyPort;
            if (isValidProxySetting(this.proxyUsername)) initializer.username = this.proxyUsername;
            if (isValidProxySetting(this.proxyPassword)) initializer.password = this.proxyPassword;

        } else {
            getLog().info("Downloader using initializer [" + initializer.getClass().getSimpleName()
                    + "] already has proxy settings specified, ignoring global proxy settings");
        }
    }

    /**
     * Null and unsupported types are rejected. Strings are rejected when empty or equal to "null"
     * or "none", ignoring case, so "NONE" returns false. An Integer is rejected only when it is
     * -1, so a port of 0 is accepted.
     */
    private boolean isValidProxySetting(Object value) {
        if (value == null) {
            return false;
        }

        if (value instanceof String) {
            final String str = (String) value;
            if (StringUtils.isEmpty(str)) return false;
            if (str.equalsIgnoreCase("null")) return false;
            if (str.equalsIgnoreCase("none")) return false;
        } else if (value instanceof Integer) {
            final Integer i = (Integer) value;
            if (i == -1) return false;
        } else {
            return false;
        }

        return true;
    }

    private boolean isActive(MirrorInitializer<?> initializer) {
        return initializer != null && initializer.active;
    }

    /**
     * Returns on the first failed result. Download results are checked before index results.
     */
    private boolean hasProcessFailed(Map<Download, MirrorResult> downloadResults, Map<Index, MirrorResult> indexResults) {
        for (MirrorResult result : downloadResults.values()) {
            if (result.hasFailed()) return true;
        }

        for (MirrorResult result : indexResults.values()) {
            if (result.hasFailed()) return true;
        }

        return false;
    }

    /**
     * Compact one-line summaries come first. Full exceptions follow in a separate pass, so the
     * summary list stays readable.
     */
    private void logResults(Map<Download, MirrorResult> downloadResults, Map<Index, MirrorResult> indexResults) {
        getLog().info("Mirror results:");

        if (!downloadResults.isEmpty()) {
            getLog().info("Download:");

            for (Map.Entry<Download, MirrorResult> entry : downloadResults.entrySet()) {
                entry.getValue().logSummary(Download.getDirectoryIdentifier(entry.getKey().getClass()));
            }

            getLog().info("");
        }

        if (!indexResults.isEmpty()) {
            getLog().info("Index:");

            for (Map.Entry<Index, MirrorResult> entry : indexResults.entrySet()) {
                entry.getValue().logSummary(Index.getDirectoryIdentifier(entry.getKey().getClass()));
            }

            getLog().info("");
        }

        if (!downloadResults.isEmpty()) {
            for (Map.Entry<Download, MirrorResult> entry : downloadResults.entrySet()) {
                if (entry.getValue().hasFailed()) {
                    // The throwable itself is passed to the log here, so its stack trace is
                    // printed after the summary.
                    getLog().error(entry.getValue().exception);
                    getLog().error("");
                }
            }
        }

        if (!indexResults.isEmpty()) {
            for (Map.Entry<Index, MirrorResult> entry : indexResults.entrySet()) {
                if (entry.getValue().hasFailed()) {
                    getLog().error(entry.getValue().exception);
                    getLog().error("");
                }
            }
        }
    }

    /**
     * Non-static, so logSummary can use the mojo's getLog.
     */
    private class MirrorResult {
        public Exception exception;
        private final long start = System.currentTimeMillis();
        /**
         * Stays -1 until stop is called, which makes getDuration return "unknown".
         */
        private long duration = -1L;

        public void stop() {
            this.duration = System.currentTimeMillis() - start;
        }

        /**
         * Formats in the default locale. For example, 250 ms gives " 250 ms", 12345 ms gives "
         * 12.3 s", and 123456 ms gives "  123 s" with no decimal.
         */
        public String getDuration() {
            if (this.duration >= 0) {
                if (this.duration < 1000) {
                    return String.format("%4s ms", this.duration);
                } else if (this.duration < 100000) {
                    return String.format("%5.1f s", this.duration / 1000.0);
                } else {
                    return String.format("%5.0f s", this.duration / 1000.0);
                }
            } else return "unknown";
        }

        public boolean hasFailed() {
            return exception != null;
        }

        /**
         * A failed result prints the exception message only. The stack trace is logged separately
         * by logResults.
         */
        public void logSummary(String name) {
            if (hasFailed()) {
                getLog().error("- FAILED:  [" + getDuration() + "] " + name + ": " + exception.getMessage());
            } else {
                getLog().info("- SUCCESS: [" + getDuration() + "] " + name);
            }
        }
    }

}
