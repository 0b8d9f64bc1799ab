// Stand-in for the platform: loggers; info is dropped, warnings and errors go to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        String name = cls.getSimpleName();
        return new Log() {
            // Both info overloads drop the message and never format the args here, whereas the
            // platform's logger records info messages.
            @Override
            public void info(String message) {
            }

            @Override
            public void info(String format, Object... args) {
            }

            @Override
            public void warn(String message) {
                System.err.println("WARN " + name + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println("ERROR " + name + ": " + message + ": " + t);
            }
        };
    }
}
