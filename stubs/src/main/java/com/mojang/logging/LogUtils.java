// Stand-in for Mojang logging: com.mojang.logging.LogUtils, holding only what the mod calls.
package com.mojang.logging;

public final class LogUtils {
    public static org.slf4j.Logger getLogger() { return org.slf4j.LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass()); }
}
