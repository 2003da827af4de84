/*
 * Runs ClasspathJobScanner over the test class loader and checks what it records. Concrete job
 * classes are listed, and script jobs are listed only when getScannedClasses is asked to include
 * them. In the forked mode, the parameter metadata of each job is stored, then read back through
 * JobConfigurator once the parameter cache has been reloaded.
 */
package com.renvilia.ops.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvilia.jdk.lang.ThreadContext;
import com.renvilia.ops.Constant;
import com.renvilia.ops.job.config.JobConfigurator;
import com.renvilia.ops.job.maint.FileCleanupJob;
import com.renvilia.ops.job.maint.LogCleanupJob;
import com.renvilia.ops.job.param.DefinedParameter;
import com.renvilia.ops.job.param.JobMetadata;
import com.renvilia.ops.job.param.Type;
import com.renvilia.ops.parameter.Parameters;
import com.renvilia.ops.run.TestDatabase;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClasspathJobScannerTest {

  @BeforeClass
  public static void createDatabase() {
    TestDatabase.create("enginetest");
  }

  @Test
  public void scanListsJobClassesAndLeavesOutScriptJobsUnlessAllowed() {
    new ClasspathJobScanner(getClass().getClassLoader()).run();

    assertTrue(ClasspathJobScanner.getScannedClasses(false).contains(LogCleanupJob.class.getName()));
    // FileCleanupJob appears only when the argument is true, so that flag decides whether script
    // jobs are included.
    assertFalse(ClasspathJobScanner.getScannedClasses(false).contains(FileCleanupJob.class.getName()));
    assertTrue(ClasspathJobScanner.getScannedClasses(true).contains(FileCleanupJob.class.getName()));
    // interfaces and abstract classes are not jobs
    assertFalse(ClasspathJobScanner.getScannedClasses(true).contains(SchedulableJob.class.getName()));
  }

  @Test
  public void forkedScanStoresTheParameterMetadataOfEachJob() throws Exception {
    // The extra true argument selects the forked scan, whose stored metadata is checked below.
    new ClasspathJobScanner(getClass().getClassLoader(), true).run();
    // Reloading the parameter cache needs a connection bound to this thread; it is released in
    // finally, so the thread is left unbound even if the reload throws.
    ThreadContext.initConnection(Constant.getDatabase(), "test");
    try {
      Parameters.get().reloadCache();
    } finally {
      ThreadContext.release();
    }

    JobMetadata metadata = JobConfigurator.get().loadMetadata(LogCleanupJob.class.getName());

    assertTrue(metadata.isInterruptable());
    DefinedParameter level = metadata.getParameters().get("level");
    assertEquals(Type.STRING, level.getType());
    // Compared as a list, so the order of the valid values matters as well as their set.
    assertEquals(Arrays.asList("ALL", "FATAL", "ERROR", "WARNING", "INFO", "DEBUG", "TRACE"), level.getValidValues());
    assertEquals("120", metadata.getParameters().get("maxAgeDays").getDefaultValue());
  }
}
