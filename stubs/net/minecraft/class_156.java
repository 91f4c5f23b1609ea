// Stand-in for Minecraft 1.21.1 Util (intermediary class_156) with OperatingSystem (class_158):
// opening a file with the system only logs its path here.
package net.minecraft;

import org.slf4j.LoggerFactory;

import java.io.File;

public final class class_156 {
    private static final class_158 OPERATING_SYSTEM = new class_158();

    private class_156() {}

    public static class_158 method_668() { return OPERATING_SYSTEM; }

    public static final class class_158 {
        /** open */
        public void method_672(File file) { LoggerFactory.getLogger("Util").info("Opening {}", file.getAbsolutePath()); }
    }
}
