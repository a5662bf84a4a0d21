package com.dalvitor.sync.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import juno.io.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SystemUtils;

public class FileManager {
  public static final String USER_HOME = System.getProperty("user.home");
  public static final String TMPDIR = System.getProperty("java.io.tmpdir");
  /**
   * Evaluated at class load: on an OS other than Windows, Linux or macOS, appData throws and
   * FileManager cannot be loaded.
   */
  public static final String appDataDir = Paths.join(appData(), "Dalvitor Sync");
  public static final String userDataDir = Paths.join(userData(), "Dalvitor Sync");
  public static final String userTmpDir = Paths.join(TMPDIR, "Dalvitor Sync");

  /**
   * Resolves the system “app data” directory path in a portable way.
   * <p>
   * Returns:
   * Windows → C:\ProgramData
   * Linux → /etc
   * macOS → /Library/Application Support
   */
  public static String appData() {
		if (SystemUtils.IS_OS_WINDOWS)
			return "C:\\ProgramData";
		else if (SystemUtils.IS_OS_LINUX)
			return "/etc";
		else if (SystemUtils.IS_OS_MAC)
			return "/Library/Application Support";
		else
			throw new RuntimeException("Unsupported operating system");
	}

  /**
   * Resolves the user-specific application data directory path.
   */
  public static String userData(String userHome) {
		if (SystemUtils.IS_OS_WINDOWS)
			return Paths.join(userHome, "AppData", "Local");
		else if (SystemUtils.IS_OS_LINUX)
			return Paths.join(userHome, ".config");
		else if (SystemUtils.IS_OS_MAC)
			return Paths.join(userHome, "Library", "Application Support");
		else
			throw new RuntimeException("Unsupported operating system");
	}
  public static String userData() {
    return userData(USER_HOME);
  }

	/**
   * Creates a directory from a {@link File} object if it doesn't exist.
   * <p>
   * Returns the same {@link File} reference for chaining.
   */
  public static File dir(File path) {
    mkdirs(path);
		return path;
	}

  /**
   * Creates a directory from a string path if it doesn't exist.
   */
  public static File dir(String path) {
    return dir(new File(path));
  }

  /**
   * Joins multiple path parts, creates the directory if needed, and returns it.
   */
  public static File dir(Object... paths) {
    return dir(Paths.join(paths));
  }
  /**
   * Creates only the parent directory, not the file itself, and returns the same reference.
   */
  public static File file(File file) {
    // A bare name has no parent; mkdirs ignores null, so nothing is created.
    dir(file.getParentFile());
    return file;
  }
  public static File file(String filename) {
    return file(new File(filename));
  }
  public static File file(Object... args) {
    return file(Paths.join(args));
  }
  /**
   * Creates the given directory and its parents if they do not exist.
   * <p>
   * When standard creation fails on Unix systems, it falls back to {@code sudo mkdir -p}
   * and attempts to set read/write permissions using {@code chmod a+rw}.
   */
  public static boolean mkdirs(File path) {
    // False also when the path already exists, so false alone does not mean failure.
    if (path==null || path.exists())
			return false;
    if (path.mkdirs()) {
      Log.d("FileManager.mkdirs: '%s'", path);
      return true;
    }
    // On Unix a failed mkdirs is retried with a sudo prompt. The result reflects mkdir only; chmod
    // failure is not reported.
    if (SystemUtils.IS_OS_UNIX) {
      Sys.CommandResult r = Sys.runWithSudoPrompt("mkdir", "-p", path);
      if (r.isSuccess)
        grantReadWritePermissions(path.toString());
      return r.isSuccess;
    } else
      return false;
  }

  /**
   * Grants read/write permissions to a path
   */
  private static boolean grantReadWritePermissions(String path) {
    Log.d("FileManager.unixGrantReadWritePermissions: '%s'", path);

    Sys.CommandResult r = Sys.runWithSudoPrompt("chmod", "a+rw", path);
    return r.isSuccess;
  }

  /**
   * Finds all files and directories in the given directory whose names contain the specified substring.
   */
  public static List<File> findByNameContaining(File path, String substring) {
    List<File> result = new ArrayList<>();
    if (path.exists() && path.isDirectory()) {
      String[] files = path.list();
      if (files == null) // unreadable, or an I/O error while listing
        return result;
      // Only direct children are checked, with a case-sensitive substring match.
      for (String fileName : files) {
        if (fileName.contains(substring))
          result.add(new File(path, fileName));
      }
    }
    return result;
  }
  /**
   * Returns the file extension of a File path.
   * Example: "report.txt" → "txt"
   */
  public static String ext(File file) {
    return ext(file.toString());
  }
  public static String ext(String file) {
    return FilenameUtils.getExtension(file);
  }

  /**
   * Returns the file name without its extension.
   * Example: "report.txt" → "report"
   */
  public static String basename(File file) {
    return basename(file.toString());
  }
  public static String basename(String file) {
    return FilenameUtils.getBaseName(file);
  }

  /**
   * Generates a unique filename in the specified directory by appending
   * a numeric suffix if necessary.
   */
  public static String generateUniqueFileName(String directory, String baseName) {
    // "report.txt" taken gives "report (1).txt", then "report (2).txt". The suffix goes before the
    // last dot: "a.tar.gz" becomes "a.tar (1).gz", "notes" becomes "notes (1)". ".env" becomes "
    // (1).env".
    File file = new File(directory, baseName);
    if (!file.exists())
        return baseName;
    String fileName = baseName;
    String extension = "";
    int dotIndex = baseName.lastIndexOf('.');
    if (dotIndex != -1) {
        fileName = baseName.substring(0, dotIndex);
        extension = baseName.substring(dotIndex);
    }
    int counter = 1;
    String newFileName = fileName + " (" + counter + ")" + extension;
    file = new File(directory, newFileName);
    while (file.exists()) {
      counter++;
      newFileName = fileName + " (" + counter + ")" + extension;
      file = new File(directory, newFileName);
    }
    return newFileName;
  }

  /**
   * Creates and returns a {@link File} object in the specified directory
   * with a unique name derived from the given base name.
   *
   * <p>If {@code baseName} does not exist in {@code directory}, it is used as-is.
   * If it already exists, a numerical suffix will be appended to ensure uniqueness.</p>
   *
   * @param directory the target directory where the file should be located
   * @param baseName  the desired file name, possibly altered to ensure uniqueness
   * @return a {@link File} object representing a unique file in the given directory
   */
  public static File generateUniqueFile(String directory, String baseName) {
    String uniqueFileName = generateUniqueFileName(directory, baseName);
    return new File(directory, uniqueFileName);
  }

  /**
   * Copies the source file to the destination.
   * Creates the destination directory if necessary.
   */
  public static File copy(File srcFile, File destFile) throws IOException {
    FileUtils.copyFile(srcFile, destFile);
    return destFile;
  }

  /**
   * Recursively deletes a file or directory.
   */
  public static void delete(File file) {
    // Contents go first because File.delete fails on a non-empty directory. Failures are not
    // reported.
    if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
      // If it's a directory, delete its contents first; a link to one is deleted as the link only
      delete(file.listFiles());
    }
    if(Log.isDebug())
      Log.d("FileManager.delete:\n\t'%s'", file);
    file.delete();
  }

  /**  Recursively deletes all files and directories inside the given list. */
  public static void delete(File... files) {
    // listFiles returns null for unreadable directories; that is treated as empty.
    if (files==null)
        return;
    for (File file : files) {
      delete(file);
    }
  }

  /**  Recursively deletes all files and directories inside the given list. */
  public static void delete(List<File> files) {
    delete(files.toArray(new File[]{}));
  }

  /**
   * Move a file and or directory complete to trash
   */
  public static boolean moveToTrash(File file) throws IOException {
    Log.d("FileManager.moveToTrash:\n\t'%s'", file);
    if (!file.exists())
      throw new IOException("The file '" + file + "' does not exist");
    // Returns false, leaving the file in place, when the platform has no trash; callers must then
    // delete it themselves.
    var fileUtils = com.sun.jna.platform.FileUtils.getInstance();
    if (!fileUtils.hasTrash())
      return false;
    try {
      fileUtils.moveToTrash(new File[]{file});
    } catch (IOException ioe) {
      ioe.printStackTrace();
      throw new IOException("Could not delete '" + file + "' file: " + ioe.getMessage());
    }
    return true;
  }

  /**
	 * Orders a given list files contained in a directory by date.
	 * @param files of File objects to be ordered according to date
	 */
  public static void orderByDate(List<File> files, boolean asc) {
    // Sorts in place. lastModified is 0 for missing files, so they come first when ascending.
    if (asc)
      Collections.sort(files, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
    else
      Collections.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
  }

  /**
   * Returns all files in the given directory and its subdirectories.
   */
  public static List<File> listFilesRecursively(File directory) {
    // Only regular files are collected, never directories. A non-directory argument gives an empty
    // list.
    List<File> fileList = new ArrayList<>();
    if (directory.isDirectory()) {
      File[] files = directory.listFiles();
      if(files!=null) {
        for (File file : files) {
          if (file.isDirectory()) {
            fileList.addAll(listFilesRecursively(file));
          } else {
            fileList.add(file);
          }
        }
      }
    }
    return fileList;
  }
  public static List<File> listFilesRecursively(String path) {
    return listFilesRecursively(new File(path));
  }

  /**
   * If the passed argument is not a directory nor a file, it checks whether the string is poorly
   * formed referring to a Windows or Unix user path.
   *
   * @param path Possible wrong path to user file or directory.
   * @param mkdir if the final path must be created later
   * @return Same path received or another based on the user's current session path
   */
  public static File refactorUserPath(File path, boolean mkdir) {
    // With user.home "/Users/me" and user.name "me", the prefix is "/Users/" (7 chars). On Unix,
    // "C:\Users\" becomes that prefix, so "C:\Users\other\Documents\x" becomes
    // "/Users/other/Documents/x" ("/home/other/..." under "/home/me"). The first '/' at or after
    // index 7 is at 12, giving "/Users/me/Documents/x". On Windows no separators are converted.
    Log.d("FileManager.refactorUserPath:\n\tpath:'%s' mkdir:%s)", path, mkdir);
    if (path.exists())
      return path;

    String path_str = path.toString();
    // Resolve home directory
    String path_user_home = System.getProperty("user.home");
    String user_name = System.getProperty("user.name");
    String path_users = path_user_home.replace(user_name, "");
    // Replace Windows separators with Unix ones
    if (File.separator.equals("/")) // If is a unix system convert paths
      path_str = path_str
          .replace("C:\\Users\\", path_users)
          .replace("\\", "/");
    // Try to extract subpath after "/Users/<name>/..." or equivalent
    int n = path_str.indexOf(File.separator, path_users.length());
    // No separator after the users prefix: the path is returned unchanged.
    if (n == -1) // no subfolder found
      return path;
    String path_child = path_str.substring(n);
    File r = new File(path_user_home, path_child);
    return mkdir ? dir(r) : r;
  }

  /**
   * If the passed argument is not a directory nor a file, it checks whether the string is poorly
   * formed referring to a Windows or Unix user path.
   *
   * @param path Possible wrong path to user file or directory.
   * @param mkdir if the final path must be created later
   * @return Same path received or another based on the user's current session path
   */
  public static File refactorUserPath(String path, boolean mkdir) {
    return refactorUserPath(new File(path), mkdir);
  }

  /**
   * Comparing two files using byte stream.
   *
   * @param f1 File 1.
   * @param f2 File 2.
   * @return The position where their first difference was found or -1 if they are equals.
   * @throws IOException If an I/O error occurs.
   */
  public static long compareByByte(File f1, File f2) throws IOException {
    // Positions are 1-based. "abc" vs "abd" gives 3. "ab" vs "abc" gives 3, one past the shorter
    // file. Identical content gives -1.
    try (BufferedInputStream fis1 = new BufferedInputStream(new FileInputStream(f1))) {
      try (BufferedInputStream fis2 = new BufferedInputStream(new FileInputStream(f2))) {
        int ch = 0;
        long pos = 1;
        while ((ch = fis1.read()) != -1) {
          if (ch != fis2.read()) {
            return pos;
          }
          pos++;
        }
        if (fis2.read() == -1) {
          return -1;
        } else {
          return pos;
        }
      }
    }
  }

  /**
   * Custom file chooser
   *
   * @param currentDirectoryPath Current path.
   * @return File chooser window.
   */
  public static JFileChooser newSysChooser(String currentDirectoryPath) {
    JFileChooser chooser = new JFileChooser(currentDirectoryPath) {
      // Overridden method to set the background color
      @Override
      public void updateUI() {
        // We use SystemLookAndFeel in order to get the current buttons, etc. background colors
        LookAndFeel old = UIManager.getLookAndFeel();
        try {
          // Switches to the system look and feel only while super.updateUI builds the components,
          // reads its label background, then restores the previous one. If the switch fails, old
          // is null and no background is set.
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable ex) {
          old = null;
        }
        super.updateUI();
        if (old != null) {
          Color background = UIManager.getColor("Label.background");
          setBackground(background);
          setOpaque(true);
          try {
            UIManager.setLookAndFeel(old);
          } catch (Exception e) {
          }

        }
      }
    };
    chooser.setPreferredSize(new Dimension(800, 600));
    return chooser;
  }

  public static JFileChooser newChooser(String currentDirectoryPath) {
    JFileChooser chooser = new JFileChooser(currentDirectoryPath);
    chooser.setPreferredSize(new Dimension(800, 600));
    return chooser;
  }

  /**
   * Custom directory chooser.
   *
   * @param parent Parent window.
   * @param path Current path.
   * @return Selected directory.
   */
  public static File chooserDirectory(Component parent, String path) {
    if (SystemUtils.IS_OS_MAC) { // Uses AWT
      Dialog parentDialog = null;
      // Not a Dialog means an unowned dialog.
      if (parent instanceof Dialog)
        parentDialog = (Dialog) parent;
      // Makes the AWT dialog pick directories. It is a process-wide property and is never reset.
      System.setProperty("apple.awt.fileDialogForDirectories", "true");
      FileDialog dialog = new FileDialog(parentDialog, "Select directory", FileDialog.LOAD);
      dialog.setFile(path);
      dialog.setVisible(true);
      String name = dialog.getFile();
      String dir = dialog.getDirectory();
      if (name == null || dir == null)
        return null;
      // The dialog reports the chosen directory as name plus parent directory.
      return new File(dialog.getDirectory(), dialog.getFile());
    } else { // Uses Swing
      JFileChooser chooser = newChooser(path);
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      chooser.setDialogTitle("Select directory");
      if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
        File dir = chooser.getSelectedFile();
        if (dir == null)
          return null;
        // A blank path counts as no selection.
        if (dir.getAbsolutePath().trim().length() == 0)
          return null;
        return dir;
      } else
        return null;
    }
  }

  public static File chooserFile(Component parent, String path) {
    JFileChooser chooser = newChooser(path);
    if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
      return chooser.getSelectedFile();
    else
      return null;
  }

  /**
 * Returns the selected file from a {@link JFileChooser}, ensuring it has
 * the appropriate extension based on the chooser's file filter.
 *
 * <p>If the user has selected no file, this method returns {@code null}.
 * If the file filter in the provided {@link JFileChooser} is an instance of
 * {@link FileNameExtensionFilter} and the selected file does not end with one of
 * the allowed extensions, this method appends the first extension from the filter
 * to the file name.</p>
 *
 * @param c the {@link JFileChooser} instance from which the selected file is obtained
 * @return the selected file, possibly modified to have a valid extension, or {@code null} if no file was selected
 */
public static File getSelectedFileWithExtension(JFileChooser c) {
	File file = c.getSelectedFile();
	// With extensions {"png","jpg"}, "scan" becomes "scan.png" and "scan.JPG" is kept. The check
	// ignores case. A FileNameExtensionFilter always has at least one extension, so exts[0]
	// exists.
	if (file != null && c.getFileFilter() instanceof FileNameExtensionFilter) {
    String[] exts = ((FileNameExtensionFilter) c.getFileFilter()).getExtensions();
    String nameLower = file.getName().toLowerCase();
    for (String ext : exts) {
      if (nameLower.endsWith('.' + ext.toLowerCase()))
        return file;
    }
    file = new File(file.toString() + '.' + exts[0]);
  }
	return file;
}
}
