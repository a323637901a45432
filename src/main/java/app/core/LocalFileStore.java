/*
 * Keeps files in one directory of local storage. setPath records the root path. create, which
 * makes missing directories, or open then checks that the directory exists and remembers it, and
 * close forgets it. Only listFiles and delete use that remembered directory. Deleting, sizing,
 * renaming and writing build files from the path directly, so they work before open and after
 * close. Exceptions inside file operations are caught and turned into false or 0. getTotalSize
 * measures the tree with file sizes rounded up to whole file-system blocks.
 */
package app.core;

import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

/**
 * Class: LocalFileStore
 * Initializes a file store located in local device storage.
 */
public final class LocalFileStore implements FileStore
{
    /**
     * Returns the size of the contents of the provided directory, with files rounded up to whole blocks.
     *
     * @param path
     *            The directory to measure.
     * @param blockSizeLong
     *            The block size, or less than 1 to query it from the file system.
     * @return The size of the directory contents.
     */
    public static long getDirectorySize(File path, long blockSizeLong)
    {
        // listFiles gives null for a non-directory or an I/O error, so those, like an empty
        // directory, count as 0 before any block size query.
        File[] files = path.listFiles();
        if ((files == null) || (files.length <= 0))
            return 0;
        // The block size is resolved once at the top call and passed down, so subdirectories reuse
        // it instead of querying again.
        if (blockSizeLong < 1) {
            try {
                StatFs stats = new StatFs(path.getAbsolutePath());
                // getBlockSizeLong is looked up once by reflection as it may be unavailable
                if (!blockSizeChecked) {
                    try {
                        blockSizeMethod = StatFs.class.getMethod("getBlockSizeLong");
                    }
                    catch (Throwable unused) {
                    }
                    // Set even when the lookup threw, so a missing method is looked up only once
                    // per process and blockSizeMethod stays null.
                    blockSizeChecked = true;
                }
                Method method = blockSizeMethod;
                blockSizeLong = 0;
                if (method != null) {
                    try {
                        blockSizeLong = (long)method.invoke(stats);
                    }
                    catch (Throwable ex) {
                        blockSizeLong = 0;
                    }
                }
                if (blockSizeLong < 1) {
                    // fall back to the older block size query
                    try {
                        blockSizeLong = stats.getBlockSize();
                    }
                    catch (Throwable ex) {
                    }
                }
            }
            catch (Throwable ex) {
                blockSizeLong = 0;
            }
            // A floor of 1 keeps the rounding below from dividing by zero, and with it sizes stay
            // exact.
            if (blockSizeLong < 1)
                blockSizeLong = 1;
        }
        long size = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                // A directory counts its own length plus everything inside it.
                size += file.length();
                size += getDirectorySize(file, blockSizeLong);
            }
            else {
                // Rounds up to whole blocks: 5000 bytes with 4096-byte blocks gives
                // (5000+4095)/4096 = 2 blocks, so 8192; an empty file stays 0.
                size += (file.length() + blockSizeLong - 1) / blockSizeLong * blockSizeLong;
            }
        }
        return size;
    }

	private static Method blockSizeMethod;
	private static boolean blockSizeChecked;

    private String rootPath;
    private File rootDir;

    @Override
    public boolean deleteFile(String fileName)
    {
        boolean success = false;
        String root = rootPath;
        // Only the exact names "." and ".." are refused; a refusal or any failure returns false.
        if (!StringUtils.isNullOrEmpty(root) && !StringUtils.isNullOrEmpty(fileName) && (!fileName.equals(".")) && (!fileName.equals(".."))) {
            File f = new File(root, fileName);
            try {
                success = f.delete();
            }
            catch (Throwable ex) {
            }
        }
        return success;
    }

    @Override
    public long getFileSize(String fileName)
    {
        long size = 0;
        String root = rootPath;
        if (!StringUtils.isNullOrEmpty(root) && !StringUtils.isNullOrEmpty(fileName) && (!fileName.equals(".")) && (!fileName.equals("..")))
        {
            File file = new File(root, fileName);
            try {
                // File.length gives 0 for a missing file, so a missing file and an empty one look
                // the same.
                size = file.length();
            }
            catch (Throwable ex) {
            }
        }
        return size;
    }

	@Override
	public boolean renameFile(String oldName, String newName)
	{
		boolean renamed = false;
		String root = rootPath;
		// Names that are equal apart from case return false without touching the disk.
		if (!StringUtils.isNullOrEmpty(root) && !StringUtils.isNullOrEmpty(newName) && (!oldName.equalsIgnoreCase(newName)))
		{
			File old = new File(root, oldName);
			try {
				renamed = old.renameTo(new File(root, newName));
			}
			catch (Throwable ex) {
			}
		}
		return renamed;
	}

	@Override
    public boolean create()
    {
        // rootDir is cleared first, so a failed create leaves the store closed; the mkdirs result
        // is ignored and the directory check decides.
        rootDir = null;
        String rootPath = this.rootPath;
        if (rootPath != null) {
			File root = new File(rootPath);
			root.mkdirs();
			if (root.exists() && root.isDirectory())
				rootDir = root;
        }
        return rootDir != null;
    }

    @Override
    public String[] listFiles()
    {
        String[] list = null;
        File root = rootDir;
        if (root != null)
            list = root.list();
        return list;
    }

    @Override
    public void delete()
    {
        File root = rootDir;
        if (root != null) {
            try {
                // File.delete removes a directory only when it is empty, and its result is
                // discarded here.
                root.delete();
            }
            catch (Throwable ex) {
            }
        }
    }

    @Override
    public boolean writeFile(String name, byte[] data)
    {
        boolean ok = false;
        FileOutputStream file = null;
        String root = rootPath;
        if (!StringUtils.isNullOrEmpty(root) && !StringUtils.isNullOrEmpty(name)) {
            try {
                // The stream is opened without append, so an existing file is replaced; null or
                // empty data leaves an empty file.
                file = new FileOutputStream(new File(root, name), false);
                if (data != null) {
                    if (data.length > 0)
                        file.write(data);
                }
                file.close();
                // Clearing the stream after a successful close keeps the catch block from closing
                // it a second time.
                file = null;
                ok = true;
            }
            catch (Throwable p) {
                if (file != null) {
                    try {
                        file.close();
                    }
                    catch (Throwable ex) {
                    }
                }
                // A failed write removes the partial file, so no truncated content is left under
                // that name.
                deleteFile(name);
            }
        }
        return ok;
    }

    @Override
    public boolean writeFileParts(String name, byte[][] data)
    {
        boolean ok = false;
        FileOutputStream file = null;
        String root = rootPath;
        if (!StringUtils.isNullOrEmpty(root) && !StringUtils.isNullOrEmpty(name)) {
            try {
                file = new FileOutputStream(new File(root, name), false);
                if (data != null) {
                    for (byte[] buff : data) {
                        // Segments are written back to back in array order; a null segment throws
                        // and leads to the same cleanup as any other failure.
                        file.write(buff);
                    }
                }
                file.close();
                file = null;
                ok = true;
            }
            catch (Throwable ex) {
                if (file != null) {
                    try {
                        file.close();
                    }
                    catch (Throwable ex2) {
                    }
                }
                deleteFile(name);
            }
        }
        return ok;
    }

    @Override
    public long getTotalSize()
    {
        long size = 0;
        String root = rootPath;
        if (!StringUtils.isNullOrEmpty(root)) {
            File top = new File(root);
            if (top.isDirectory()) {
                size = getDirectorySize(top, 0);
                // The root directory's own length is added only when its contents are non-empty,
                // so an empty store reports 0.
                if (size > 0)
                    size += top.length();
            }
        }
        return size;
    }

    @Override
    public boolean open()
    {
        rootDir = null;
        String rootPath = this.rootPath;
        if (rootPath != null) {
			File root = new File(rootPath);
            if ((root.exists()) && root.isDirectory())
                rootDir = root;
        }
        return rootDir != null;
    }

    @Override
    public void close()
    {
        // Only the remembered directory is dropped; rootPath stays, so writes and sizes still
        // reach the same files.
        rootDir = null;
    }

    @Override
    public void setPath(String path)
    {
        rootPath = path;
    }

    @Override
    public String getPath()
    {
        return rootPath;
    }
}
