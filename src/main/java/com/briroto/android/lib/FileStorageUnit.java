package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Represents Storage Unit style file storage.
 */
public class FileStorageUnit implements GStorageUnit
{
    /**
     * The constructor does nothing. Until start() runs, save and remove do nothing, load returns
     * null and exists returns false.
     */
    public FileStorageUnit() {

    }

    /**
     * Start the storage unit
     * @param briroto Briroto platform
     * @param dirBase Base directory
     * @param unit Unit name
     */
    public void start(
            GBrirotoPrivate briroto,
            String dirBase,
            String unit)
    {
        start(briroto.getContextHolder(), briroto.getPrefix(), dirBase, unit);
    }

    public void start(
            GContextHolder context,
            String prefix,
            String dirBase,
            String unit)
    {
        // Open or create directory
        directory = HalFactory.openDirectory(context.getContext(), dirBase, true);
        // If opening fails, fall back to creating the directory. If that also fails, directory
        // stays null and every later call on this unit becomes a no-op.
        if (directory == null) {
            directory = HalFactory.createDirectory(context.getContext(), dirBase, true);
            if (directory == null) {
                Debug.log(5, "[StorageUnit.start] Failed to open/create directory " + dirBase);
            }
        }

        // Build filename
        fileName = buildFileName(prefix, unit);
    }

    /**
     * Stop the storage unit
     */
    public void stop()
    {
        // After stop, save and remove do nothing, load returns null and exists returns false,
        // until start is called again.
        directory = null;
        fileName = null;
    }

    @Override
    public void save(GPrimitive data)
    {
        if (null != directory) {
            writePrimitive(directory, fileName, data);
        }
    }

    @Override
    public GPrimitive load()
    {
        if (null != directory) {
            return readPrimitive(directory, fileName);
        }

        return null;
    }

    /**
     * Check whether associated file exists already or not
     * @return True if so, false otherwise
     */
    public boolean exists() {
        if (null != directory) {
            return fileExists(directory, fileName);
        }

        return false;
    }

    /**
     * Remove file
     */
    @Override
    public void remove() {
        if (null != directory) {
            directory.deleteFile(fileName);
        }
    }

    /**
     * Read JSON from file
     * @param dir Associated directory
     * @param fileName File name to read
     * @return Primitive
     */
    public static GPrimitive readPrimitive(GDirectory dir, String fileName) {
        String json = dir.readText(fileName);
        // Missing or empty file text yields null instead of being handed to the JSON parser.
        if (Helpers.isEmpty(json)) {
            return null;
        }
        return JsonSerializer.toPrimitive(json);
    }

    /**
     * Write Primitive to JSON file
     * @param dir Associated directory
     * @param fileName File name to write
     * @param p Primitive to write
     */
    public static void writePrimitive(GDirectory dir, String fileName, GPrimitive p) {
        String json = JsonSerializer.toString(p);
        dir.writeText(fileName, json);
    }

    /**
     * Check file exists or not
     * @param dir Associated directory
     * @param fileName File name to check
     * @return True if so, false otherwise
     */
    public static boolean fileExists(GDirectory dir, String fileName) {
        return dir.hasFile(fileName);
    }

    /**
     * Remove file
     * @param briroto Briroto platform
     * @param dirBase Base directory
     * @param unit Unit name
     * @return True if file successfully removed, false otherwise
     */
    public static boolean deleteFile2(GBrirotoPrivate briroto, String dirBase, String unit) {
        // Build filename first
        String fileName = buildFileName(briroto.getPrefix(), unit);

        // Unlike start, this opens the directory without falling back to creating it.
        GDirectory dir = HalFactory.openDirectory(briroto.getContextHolder().getContext(), dirBase, true);
        if (dir == null) {
            return false;
        }
        // The file name is built the same way start builds it, so this removes the file a started
        // unit with the same prefix and unit would use.
        return dir.deleteFile(fileName);
    }

    /**
     * Example: prefix "p", unit "u" gives "p_u.dat". An empty prefix drops the underscore too,
     * giving "u.dat".
     */
    public static String buildFileName(String prefix, String unit)
    {
        StringBuilder fileName = new StringBuilder(128);
        if (!Helpers.isEmpty(prefix)) {
            fileName.append(prefix);
            fileName.append('_');
        }
        fileName.append(unit);
        fileName.append(".dat");
        return fileName.toString();
    }

    /**
     * Build storage unit key
     * @param prefix Prefix
     * @param base Base name
     * @param unit Unit name
     * @return Key
     */
    public static String buildStorageKey(String prefix, String base, String unit)
    {
        // Example: "p", "b", "u" gives "p_b_u", with no extension. Each empty prefix or base is
        // skipped together with its underscore.
        StringBuilder key = new StringBuilder(128);
        if(!Helpers.isEmpty(prefix))
        {
            key.append(prefix);
            key.append('_');
        }
        if(!Helpers.isEmpty(base))
        {
            key.append(base);
            key.append('_');
        }
        key.append(unit);
        return key.toString();
    }

    private GDirectory directory;
    private String fileName;
}
