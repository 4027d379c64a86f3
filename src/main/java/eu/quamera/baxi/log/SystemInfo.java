/*
 * Builds one multi-line text report from Android build fields, a fixed list of Java system
 * properties, JVM memory figures and the space figures of each file system root.
 * getSystemInformation is static and reads every value fresh on each call. The only shared state
 * is the constant list of property names, so no setup or call order is needed.
 */
package eu.quamera.baxi.log;

import android.os.Build;

import java.io.File;

public class SystemInfo
{

    /**
     * Each name is looked up with System.getProperty; a property the runtime does not define comes
     * back as null and shows as "null" in the report.
     */
    private static String[] properties = { "java.version", "java.vendor", "java.vendor.url", "java.home",
            "java.vm.specification.version", "java.vm.specification.vendor", "java.vm.specification.name",
            "java.vm.version", "java.vm.vendor", "java.vm.name", "java.specification.version",
            "java.specification.vendor", "java.specification.name", "java.class.version", "java.class.path",
            "java.library.path", "java.io.tmpdir", "java.compiler", "java.ext.dirs", "os.name", "os.arch", "os.version",
            "file.separator", "path.separator", "line.separator", "user.name", "user.home", "user.dir"
    };

    public SystemInfo()
    {
    }

    public static String getSystemInformation()
    {
        // The report opens with this newline and the next entry adds another, so it starts with a
        // blank line.
        String info = "\n";
        info += "\n OS Version := " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        info += "\n OS API Level := " + Build.VERSION.SDK_INT;
        info += "\n OS BASE_OS := " + Build.VERSION.BASE_OS;
        info += "\n OS CODENAME :=: " + Build.VERSION.CODENAME;
        info += "\n OS INCREMENTAL := " + Build.VERSION.INCREMENTAL;
        info += "\n OS RELEASE := " + Build.VERSION.RELEASE;
        info += "\n OS SECURITY_PATCH := " + Build.VERSION.SECURITY_PATCH;

        info += "\n Build MANUFACTURER := " + Build.MANUFACTURER;
        info += "\n Build BRAND := " + Build.BRAND;
        info += "\n Build BOARD := " + Build.BOARD;
        info += "\n Build BOOTLOADER := " + Build.BOOTLOADER;
        info += "\n Build DISPLAY := " + Build.DISPLAY;
        info += "\n Build FINGERPRINT := " + Build.FINGERPRINT;
        info += "\n Build HARDWARE := " + Build.HARDWARE;
        info += "\n Build TYPE := " + Build.TYPE;

        info += "\n Device := " + Build.DEVICE;
        // Ends with a newline because every later entry ends with "\n" rather than starting with
        // one.
        info += "\n Model (and Product) := " + Build.MODEL + " (" + Build.PRODUCT + ")\n";

        for (int i = 0; i < properties.length; i++)
            info += properties[i] + " := " + System.getProperty(properties[i]) + "\n";

        info += "Available processors (cores) := " + Runtime.getRuntime().availableProcessors() + "\n";

        info += "Free memory (bytes) := " + Runtime.getRuntime().freeMemory() + "\n";
        // Runtime.maxMemory returns Long.MAX_VALUE when the heap has no limit, which is reported
        // as "no limit" instead of the number.
        info += "Maximum memory (bytes) := "
                + (Runtime.getRuntime().maxMemory() == Long.MAX_VALUE ? "no limit" : Runtime.getRuntime().maxMemory())
                + "\n";
        info += "Total memory (bytes) := " + Runtime.getRuntime().totalMemory() + "\n";

        File[] roots = File.listRoots();

        // Adds four lines for each root: path, total, free and usable bytes.
        for(File root : roots)
        {
            info += "File system root := " + root.getAbsolutePath() + "\n";
            info += "Total space (bytes) := " + root.getTotalSpace() + "\n";
            info += "Free space (bytes) := " + root.getFreeSpace() + "\n";
            info += "Usable space (bytes) := " + root.getUsableSpace() + "\n";
        }
        return info;
    }

}
