/*
 * Exception carrying a title and a stopService flag, built either from text or by wrapping another
 * exception; FileWatcher, SqlTask and Sync hand these to Events.notifyError.
 */
package com.dalvitor.sync.service;

@SuppressWarnings("serial")
public class FileWatcherError extends Exception
{
    public final String title;
    public final boolean stopService;

    public FileWatcherError(String title, String message, boolean stopService)
    {
        super(message);
        this.title = title;
        this.stopService = stopService;
    }

    public FileWatcherError(String title, String message)
    {
        this(title, message, false);
    }

    public FileWatcherError(Exception exception, boolean stopService)
    {
        super(exception.getMessage(), exception);
        // The title is the wrapped exception's class name, for example java.io.IOException.
        this.title = exception.getClass().getCanonicalName();
        this.stopService = stopService;
    }

    public FileWatcherError(Exception exception)
    {
        this(exception, false);
    }

    public FileWatcherError(String message)
    {
        // Wrapping a plain Exception gives the title java.lang.Exception and stopService false.
        this(new Exception(message));
    }

    public static FileWatcherError of(Exception e)
    {
        // An existing FileWatcherError is returned as is, so its title and stopService flag
        // survive.
        if (e instanceof FileWatcherError fileWatcherError)
        {
            return fileWatcherError;
        }
        return new FileWatcherError(e);
    }
}
