/*
 * Finds concrete public job classes on the classpath and records them either in a static map, for
 * a local scan, or as JSON in a stored parameter, for a forked scan. run calls scan, which splits
 * the prefix parameter on commas, lists class names in the jar and directory resources of each
 * prefix's package, keeps names that start with the prefix and loads each through loadJobClass;
 * classes from the component locator are added last. A local scan replaces sScannedClasses as a
 * whole and then, when forking is enabled, starts a forked runner with the sentinel beans.
 * getScannedClasses merges the local map with the stored forked metadata.
 */
package com.renvilia.ops.job;

import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.sys.Configurator;
import com.renvilia.jdk.text.Json;
import com.renvilia.ops.Constant;
import com.renvilia.ops.bean.JobBean;
import com.renvilia.ops.bean.JobHistoryBean;
import com.renvilia.ops.event.Category;
import com.renvilia.ops.job.config.JobConfig;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.maint.FileArchiveJob;
import com.renvilia.ops.job.maint.FileCleanupJob;
import com.renvilia.ops.job.maint.FileScannerJob;
import com.renvilia.ops.job.param.ClasspathJobMetadata;
import com.renvilia.ops.job.param.Description;
import com.renvilia.ops.job.param.JobMetadata;
import com.renvilia.ops.job.script.ScriptableJob;
import com.renvilia.ops.parameter.Parameters;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the job classes (SchedulableJob implementations and @Schedulable classes) under the
 * package prefixes of the packageScannerPrefix parameter. The scheduler runs it periodically; the
 * names found are offered by {@link #getScannedClasses(boolean)}. When jobs are forked, the job
 * classes may only be on the forked classpath, so a forked JVM is asked to scan as well; a forked
 * scan stores what it finds as {@link ClasspathJobMetadata} in the classpathJobMetadata parameter.
 */
public class ClasspathJobScanner implements Runnable {

    private static final Logger LOGGER = Logger.get();

    /**
     * Parameter holding a comma-separated list of class-name prefixes.
     */
    static final String PREFIX_PARAM = "packageScannerPrefix";
    /**
     * Used when the prefix parameter is unset; with its trailing dot it matches every class in
     * com.renvilia.ops and its subpackages.
     */
    private static final String DEFAULT_PREFIX = "com.renvilia.ops.";

    /** Sentinels that make a {@link ForkedJobRunner} run a classpath scan instead of a job. */
    public static final JobHistoryBean FORKED_SCAN_HISTORY_BEAN = new JobHistoryBean();
    public static final JobBean FORKED_SCAN_JOB_BEAN = new JobBean();

    /** Job class names found by the last local scan, mapped to whether they are script jobs. */
    private static volatile TreeMap<String, Boolean> sScannedClasses = new TreeMap<>();

    private final ClassLoader mLoader;
    /**
     * True makes run store metadata for the parent instead of updating the static map and forking
     * again, so a forked scan never forks another one.
     */
    private final boolean mForkedScan;

    public ClasspathJobScanner(ClassLoader loader) {
        this(loader, false);
    }

    public ClasspathJobScanner(ClassLoader loader, boolean forkedScan) {
        mLoader = loader;
        mForkedScan = forkedScan;
    }

    /**
     * @param includeScriptJobs whether script and file maintenance jobs are listed
     * @return the job class names found on the local classpath and by forked scans
     */
    public static Collection<String> getScannedClasses(boolean includeScriptJobs) {
        // A TreeSet sorts the names and drops a class found both locally and by a forked scan.
        TreeSet<String> names = new TreeSet<>();
        for (java.util.Map.Entry<String, Boolean> entry : sScannedClasses.entrySet()) {
            // The map value is the isScriptJob flag, so script and file maintenance jobs pass only
            // when includeScriptJobs is true.
            if (includeScriptJobs || !entry.getValue()) {
                names.add(entry.getKey());
            }
        }
        try {
            // A null default means an absent parameter just adds no forked names.
            String value = Parameters.get().getSingle(String.class, JobConfigurator.JOB_METADATA_PARAM_KEY, null);
            if (value != null) {
                for (JobMetadata job : Json.fromJson(ClasspathJobMetadata.class, value).getJobs()) {
                    if (includeScriptJobs || !job.isScriptJob()) {
                        names.add(job.getClassName());
                    }
                }
            }
        } catch (Exception e) {
            // A failed read or parse is logged and the local names are still returned.
            LOGGER.warn("Error loading forked classpath job metadata", e);
        }
        return names;
    }

    @Override
    public void run() {
        try {
            List<Class<?>> classes = scan();
            if (mForkedScan) {
                storeMetadata(classes);
            } else {
                // A fresh map is filled and then assigned in one step, so readers of the volatile
                // field see either the old or the new complete map, never one half filled.
                TreeMap<String, Boolean> found = new TreeMap<>();
                for (Class<?> clazz : classes) {
                    found.put(clazz.getName(), isScriptJob(clazz));
                }
                sScannedClasses = found;
                // Local results are published before the fork, so a failure in the forked call,
                // caught below, leaves them in place.
                if (isForkingEnabled()) {
                    new ForkedJobRunner(FORKED_SCAN_HISTORY_BEAN, FORKED_SCAN_JOB_BEAN).call();
                }
            }
        } catch (Throwable e) {
            // a periodic task ends for good when it throws
            LOGGER.warn("Classpath scan failed", e);
        }
    }

    private boolean isForkingEnabled() throws Exception {
        // Both must hold: the job configuration has to allow forking and the node property has to
        // enable it on this node.
        return JobConfigurator.get().isJvmJobForkingEnabled()
                && Configurator.getConfigurator().getBooleanProperty(JobSpawner.JVM_JOB_FORKING_NODE_ENABLED);
    }

    List<Class<?>> scan() throws Exception {
        String prefixes = Parameters.get().getSingle(String.class, PREFIX_PARAM, DEFAULT_PREFIX);
        TreeMap<String, Class<?>> found = new TreeMap<>();
        // Segments are trimmed, and empty ones, as from "a,,b" or a trailing comma, are skipped.
        for (String prefix : prefixes.split(",")) {
            prefix = prefix.trim();
            if (prefix.isEmpty()) {
                continue;
            }
            // scan the package holding the prefix and keep the names that start with it
            int lastDot = prefix.lastIndexOf('.');
            // The resource path is the package part before the last dot. For example,
            // "com.renvilia.ops.job.Foo" gives "com/renvilia/ops/job", and the later name test
            // keeps Foo, FooBar and any other name with that start. "com.renvilia.ops." gives
            // "com/renvilia/ops". A prefix with no dot gives "", which scans the classpath roots.
            String path = lastDot < 0 ? "" : prefix.substring(0, lastDot).replace('.', '/');
            // Returns one URL for each classpath root holding that directory, so a package split
            // over several jars or directories is covered.
            Enumeration<URL> urls = mLoader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                List<String> names = new ArrayList<>();
                if ("jar".equals(url.getProtocol())) {
                    // listJar walks all entries of the jar, filtered by the path as a string
                    // prefix.
                    listJar(((JarURLConnection) url.openConnection()).getJarFile(), path, names);
                } else if ("file".equals(url.getProtocol())) {
                    // URL paths are percent-encoded, so a space shows as %20; decoding gives a
                    // path File can open.
                    File dir = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8.name()));
                    // Turns the slash path back into a dotted package with a trailing dot, so
                    // listed names come out fully qualified; the empty path adds nothing.
                    listDirectory(dir, path.isEmpty() ? "" : path.replace('/', '.') + ".", names);
                }
                for (String name : names) {
                    // The containsKey check skips a class already found under another root or an
                    // earlier prefix, so the first root to list a name wins and each class is
                    // loaded once.
                    if (name.startsWith(prefix) && !found.containsKey(name)) {
                        Class<?> clazz = loadJobClass(name);
                        if (clazz != null) {
                            found.put(name, clazz);
                        }
                    }
                }
            }
        }
        // Component locator classes are added whatever the prefixes are, and put replaces any
        // scanned class of the same name.
        if (Constant.getComponentLocator() != null) {
            for (Class<?> clazz : Constant.getComponentLocator().getSchedulableJobComponents()) {
                found.put(clazz.getName(), clazz);
            }
        }
        // TreeMap values come back ordered by class name.
        return new ArrayList<>(found.values());
    }

    private static void listJar(JarFile jar, String path, List<String> names) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String entry = entries.nextElement().getName();
            // A plain string prefix, so "com/renvilia/ops" also matches entries under
            // "com/renvilia/opsx"; those names are dropped later by the full prefix test in scan.
            if (entry.startsWith(path) && entry.endsWith(".class")) {
                // Drops ".class" and turns slashes into dots; nested classes keep their '$'
                // separator.
                names.add(entry.substring(0, entry.length() - ".class".length()).replace('/', '.'));
            }
        }
    }

    private static void listDirectory(File dir, String packagePrefix, List<String> names) {
        File[] files = dir.listFiles();
        // listFiles gives null when the path is not a directory or cannot be read, and the method
        // then adds nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Each level of recursion appends the subdirectory name and a dot to the package
                // prefix.
                listDirectory(file, packagePrefix + file.getName() + ".", names);
            } else if (file.getName().endsWith(".class")) {
                names.add(packagePrefix + file.getName().substring(0, file.getName().length() - ".class".length()));
            }
        }
    }

    /**
     * @return the class when it is a concrete job class, otherwise null
     */
    private Class<?> loadJobClass(String name) {
        try {
            // Loads the class without initializing it, so static initializers do not run during
            // the scan.
            Class<?> clazz = Class.forName(name, false, mLoader);
            // Only public classes that are neither interfaces nor abstract count as concrete.
            boolean concrete = !clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers()) && Modifier.isPublic(clazz.getModifiers());
            // Either implementing SchedulableJob or carrying the Schedulable annotation qualifies.
            boolean job = SchedulableJob.class.isAssignableFrom(clazz) || clazz.isAnnotationPresent(SchedulableJob.Schedulable.class);
            return concrete && job ? clazz : null;
        } catch (Throwable e) {
            LOGGER.debug("Skipping class " + name + " in classpath scan: " + e);
            return null;
        }
    }

    /**
     * Script jobs and the file maintenance jobs are only offered when script jobs are allowed.
     */
    private static boolean isScriptJob(Class<?> clazz) {
        // Subclasses count too, because each check uses isAssignableFrom.
        return ScriptableJob.class.isAssignableFrom(clazz) || FileArchiveJob.class.isAssignableFrom(clazz)
                || FileCleanupJob.class.isAssignableFrom(clazz) || FileScannerJob.class.isAssignableFrom(clazz);
    }

    private void storeMetadata(List<Class<?>> classes) throws Exception {
        ClasspathJobMetadata metadata = new ClasspathJobMetadata();
        for (Class<?> clazz : classes) {
            // A class counts as interruptable if it implements either interrupt interface.
            boolean interruptable = InterruptableJob.class.isAssignableFrom(clazz) || InterruptableContextJob.class.isAssignableFrom(clazz);
            metadata.getJobs().add(new JobMetadata(clazz.getName(), getDescription(clazz), interruptable, isScriptJob(clazz),
                    JobConfig.getParamDefs(clazz, false)));
        }
        // A connection is opened only when the thread has no context, and the finally block
        // releases only that one, so a caller's own context is left open.
        boolean ownConnection = ThreadContext.get() == null;
        if (ownConnection) {
            ThreadContext.initConnection(Constant.getDatabase(), ClasspathJobScanner.class.getSimpleName());
        }
        try {
            // Written under the same key that getScannedClasses reads, which is how a forked JVM's
            // findings reach this process.
            Parameters.get().setSingleValue(JobConfigurator.JOB_METADATA_PARAM_KEY, String.class, Json.toJson(metadata), Category.JOB, false,
                    "Job classes found by the classpath scan of forked job JVMs.");
            // Committed before the finally block releases a connection opened here.
            ThreadContext.get().commit();
        } finally {
            if (ownConnection) {
                ThreadContext.release();
            }
        }
    }

    private static String getDescription(Class<?> clazz) {
        Description description = JobConfigurator.get().getJobDescription(clazz);
        // Null when the job class has no description.
        return description == null ? null : description.value();
    }
}
