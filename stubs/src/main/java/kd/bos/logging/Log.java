// Stand-in for the host's logger, over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message, Throwable e) {
        logger.log(Level.WARNING, message, e);
    }
}
