// Stand-in for the host platform (not the real one): loggers over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        final Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                // Info is logged at java.util.logging's FINE level, below its default INFO
                // threshold, so it stays hidden, unlike the platform's info level.
                logger.fine(message);
            }

            @Override
            public void warn(String message) {
                logger.warning(message);
            }

            @Override
            public void debug(String message) {
                logger.finest(message);
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINEST);
            }

            @Override
            public void error(String message, Throwable t) {
                logger.log(Level.WARNING, message, t);
            }

            @Override
            public void error(Throwable t) {
                logger.log(Level.WARNING, String.valueOf(t), t);
            }
        };
    }
}
