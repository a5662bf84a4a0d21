package com.dalvitor.sync.service;

import com.dalvitor.sync.datasource.DataFileTransformer;
import com.dalvitor.sync.events.Events;
import com.dalvitor.sync.model.SyncFile;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.utils.FileManager;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.Log;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Polls the scan folder of every SYNC_FILE profile on its own thread, one pass every 500 ms. It
 * keeps the list it was given and reads it by index without locking, so profiles added to that
 * same list are picked up on the next pass.
 */
public class FileWatcher implements Runnable
{
    private final List<SyncProfile> objects;
    private Thread                  thread;

    protected volatile boolean      isRunning;

    public FileWatcher(List<SyncProfile> objects)
    {
        this.objects = objects;
    }

    @Override
    public void run()
    {
        // isRunning is volatile so that stop() on another thread ends the loop after the current
        // pass. An interrupt during the sleep ends it at once.
        while (isRunning)
        {
            try
            {
                monitorFiles();
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                // Catching InterruptedException clears the interrupt flag, so it is set again
                // before the thread exits.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Monitora os arquivos dentro dos diretórios cadastrados para detectar novos arquivos e chama a função para processar e disparar a
     * sincronização.
     */
    public void monitorFiles()
    {
        for (int i = 0; i < objects.size(); i++)
        {
            SyncProfile profile = objects.get(i);

            if (profile.serviceType != SyncProfile.ServiceType.SYNC_FILE)
            {
                // O objeto não possui regras para monitoramento de arquivos.
                continue;
            }

            File dir = new File(profile.syncFile.scanFolder);
            if (dir == null || !dir.exists())
                continue;

            // A folder that can be neither read nor written is reported with stopService set and
            // skipped. The report repeats on every pass while this lasts.
            if (!dir.canRead() && !dir.canWrite())
            {
                Events.notifyError(new FileWatcherError("SecurityException", "Access denied by the system", true));
                continue;
            }

            final File[] list = dir.listFiles();
            // listFiles returns null on an I/O error or when the path is not a directory. Both
            // cases are reported as access denied.
            if (list == null)
            {
                Events.notifyError(new FileWatcherError("SecurityException", "Access denied by the system", true));
                continue;
            }

            for (final File fileDetected : list)
            {
                // Subfolders are not scanned. Only regular files directly inside the scan folder
                // are handled.
                if (!fileDetected.isFile())
                    continue;

                fileDetection(fileDetected, profile);
            }
        }
    }

    /**
     * A file that does not match the template is left untouched. If processing fails, the file is
     * renamed with a ".failed" extension, which no longer matches unless "failed" is an allowed
     * extension. If the after-processing action fails, this is only reported, so the file stays
     * and is processed again on the next pass.
     */
    public void fileDetection(File file, SyncProfile model)
    {
        try
        {
            if (processFile(model, file))
            {
                try
                {
                    // Tentar apagar ou renomear o arquivo no diretório monitorado.
                    postFileAction(model, file);
                }
                catch (Exception e)
                {
                    Events.notifyError(new FileWatcherError(e, true));
                }
            }
        }
        catch (Exception e)
        {
            // Falhou no processamento do arquivo. Renomear para não tentar processar novamente.
            Events.notifyError(FileWatcherError.of(e));

            String failedFileName = FileManager.basename(file.getName()) + ".failed";
            File failedFile = FileManager.generateUniqueFile(file.getParent(), failedFileName);
            // If the rename fails, the file keeps its name and is retried, and fails again, on
            // every pass.
            if (!file.renameTo(failedFile))
                Events.notifyError(new FileWatcherError("Permission denied", "Failed to rename '" + failedFile + "' file", true));
        }
    }

    /**
     * allowedFileExtensions is a comma-separated list, compared case-insensitively with spaces
     * trimmed. For example, "CSV, txt" accepts "csv" and "txt". Without a comma, the whole trimmed
     * value must equal the extension.
     */
    private static boolean isValidFileExtension(SyncProfile model, String extension)
    {
        extension = extension.trim().toLowerCase();

        String expectedFileExtensions = model.syncFile.allowedFileExtensions.toLowerCase();
        if (!expectedFileExtensions.contains(","))
        {
            return expectedFileExtensions.trim().equals(extension);
        }

        String[] exts = expectedFileExtensions.split(Pattern.quote(","));
        for (String ext : exts)
        {
            // A blank entry between commas matches no file, not one without an extension
            if (!ext.isBlank() && ext.trim().equals(extension))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * When scanByFileName is off, every name passes. Otherwise the pattern is a plain
     * case-insensitive substring, not a regex or wildcard, so "sales" matches
     * "daily_SALES_01.csv".
     */
    public static boolean doesFilenameMatchPattern(SyncProfile model, String fileName)
    {
        if (!model.syncFile.scanByFileName)
            return true;

        String fname = fileName.toLowerCase();
        String namePattern = model.syncFile.scanFileNamePattern.toLowerCase();
        return fname.contains(namePattern);
    }

    /**
     * Verifica a extensão do arquivo e o padrão do nome do arquivo.
     */
    public static boolean isFileMatchingTemplate(SyncProfile model, String fileName)
    {
        return isValidFileExtension(model, FileManager.ext(fileName)) && doesFilenameMatchPattern(model, fileName);
    }

    /**
     * Processa o arquivo detectado, transformando os dados e enviando o resultado para o destino configurado.
     */
    public boolean processFile(SyncProfile model, File fileDetected) throws Exception
    {
        String fileName = fileDetected.getName().toLowerCase();
        boolean isFileMatchingTemplate = isFileMatchingTemplate(model, fileName);
        if (!isFileMatchingTemplate)
            // Ignora os arquivos que não possuem a extensão especificada nas configurações.
            return false;

        Events.notifyLog(Lang.get("file.processing.location", fileDetected, model.name));

        // Transformation and upload run on the watcher thread, so a slow upload delays scanning
        // for all profiles. Exceptions propagate to fileDetection, which renames the file to
        // ".failed".
        final DataFileTransformer.Result transformedResult = DataFileTransformer.transformFromFile(model, fileDetected);
        Events.notifyLog(Lang.get("file.generated", transformedResult.csvFile.getName()));

        Sync.startSync(model, transformedResult);
        // Returning true tells the caller that the file was consumed and the after-processing
        // action applies.
        return true;
    }

    /**
     * Execução da ação de exclusão ou renome do arquivo após processamento do mesmo.
     */
    public void postFileAction(SyncProfile model, File file) throws Exception
    {
        // Any other actionAfterProcessing value leaves the file in place. It still matches, so it
        // is processed again on every pass.
        if (model.syncFile.actionAfterProcessing == SyncFile.ActionAfter.DELETE)
        {
            Log.d("WatchFiles.postFileAction: rm " + file);
            // A false return means there is no trash here: the file is deleted instead, and only a
            // failed delete becomes an exception, which fileDetection reports.
            if (!FileManager.moveToTrash(file) && !file.delete())
                throw new Exception("Could not delete '" + file + "' file");

            Events.notifyLog(Lang.get("file.deleted", file.getName()));
        }
        else if (model.syncFile.actionAfterProcessing == SyncFile.ActionAfter.CHANGE_EXT)
        {
            // The setting is appended after a dot, so a value that already starts with "."
            // produces two dots.
            String destFileName = FileManager.basename(file) + "." + model.syncFile.extensionAfterProcessing;
            File dest = FileManager.generateUniqueFile(file.getParent(), destFileName);
            if (!file.renameTo(dest))
            {
                throw new Exception("Failed to rename '" + file + "' to '" + dest + "'");
            }
            Log.d("WatchFiles.postProcessFile: mv '" + file + "' to '" + dest + "'");
            Events.notifyLog(Lang.get("file.renamed.to", file.getName(), dest.getName()));
        }
    }

    public final void start()
    {
        synchronized (this)
        {
            // Calling start() on a running watcher restarts it. Because stop() waits only 10 ms,
            // the old thread may still be finishing its current pass.
            if (thread != null && thread.isAlive())
            {
                stop();
            }

            thread = new Thread(this);
            thread.setName("FileWatcher");
            thread.setPriority(Thread.MIN_PRIORITY);
            // As a daemon, this thread does not keep the JVM alive on exit.
            thread.setDaemon(true);
            // Marcar antes de iniciar a thread para que o laço em run() não termine de imediato.
            isRunning = true;
            thread.start();
        }
    }

    public final synchronized void stop()
    {
        isRunning = false;
        if (thread != null)
        {
            thread.interrupt();
            try
            {
                // Waits at most 10 ms. The reference is dropped even if the thread is still
                // running, and the loop then exits at its next isRunning check.
                thread.join(10);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    public boolean isRunning()
    {
        return isRunning;
    }
}
