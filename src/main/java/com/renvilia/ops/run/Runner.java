package com.renvilia.ops.run;

import com.renvilia.jdk.log.Logger;
import com.renvilia.jdk.run.BaseRunner;
import com.renvilia.ops.Constant;
import com.renvilia.ops.event.Dispatcher;
import com.renvilia.ops.parameter.Parameters;

/**
 * Driver class.
 */
public class Runner extends BaseRunner {
    private static final Logger LOGGER = Logger.get();

    /**
     * Creates a {@link Runner}, calls {@link Runner#run()}, then shuts down parameters and the event dispatcher.
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // Shutdown starts only after run() returns. Parameters are shut down before the event
        // dispatcher.
        new Runner().run();
        Parameters.shutdown();
        try {
            Dispatcher.shutdown(0L);
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted during dispatcher shutdown", e);
        }
        // closes the pooled connections, and with the last one an H2 database opened with
        // DB_CLOSE_ON_EXIT=FALSE, which would otherwise lose its latest writes at exit
        Constant.getDatabase().clearPools(true);
    }

}
