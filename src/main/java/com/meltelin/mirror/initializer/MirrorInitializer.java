package com.meltelin.mirror.initializer;

/**
 * Configuration that Maven fills from the POM and that is copied onto what it configures.
 */
public abstract class MirrorInitializer<T> {

    /**
     * Only an active initializer's download is run.
     */
    public boolean active;

    public abstract void apply(T target);
}
