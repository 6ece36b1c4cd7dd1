package net.minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Minecraft's ToastManager: prints each toast to the log.
 */
public class class_374 {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    public void method_1999(class_370 toast) {
        LOGGER.info("[Toast] {}: {}", toast.title.getString(), toast.description.getString());
    }
}
