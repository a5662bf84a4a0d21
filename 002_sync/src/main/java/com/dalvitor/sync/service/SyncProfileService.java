package com.dalvitor.sync.service;

import com.dalvitor.sync.config.AppConfigs;
import com.dalvitor.sync.events.Events;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.storage.AppData;
import com.dalvitor.sync.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe responsável por gerenciar os serviços relacionados a perfil de sincronização na aplicação. Permite iniciar e parar os
 * serviços. Mantém a lista de configurações e instâncias para monitoramento de arquivos e agendamento de consultas SQL.
 *
 * @see SyncProfile
 * @see FileWatcher
 * @see SqlScheduler
 */
public class SyncProfileService
{
    private static SyncProfileService instance;

    /**
     * Lista de perfil de sincronizacao.
     */
    public List<SyncProfile> syncProfiles = new ArrayList<>();

    /**
     * Serviço para monitoramento de arquivos.
     */
    public final FileWatcher watchFiles = new FileWatcher(syncProfiles);

    /**
     * Timer agendador de tarefas.
     */
    public final SqlScheduler sqlScheduler = new SqlScheduler();

    /**
     * Construtor privado para evitar instanciamento direto.
     */
    private SyncProfileService()
    {
    }

    /**
     * Obtém a instância única de SyncProfileService (padrão Singleton).
     *
     * @return A instância única de SyncProfileService.
     */
    public static SyncProfileService getInstance()
    {
        if (instance == null)
        {
            instance = new SyncProfileService();
        }
        return instance;
    }

    /**
     * Inicia os serviços de monitoramento de arquivos e agendamento de consultas SQL. Limpa o diretório de arquivos temporários
     * antes de iniciar.
     */
    public void start()
    {
        // The started event is sent before the watcher and scheduler actually start.
        Events.notifyServicesStarted(true);

        final File cacheDir = FileManager.dir(AppConfigs.PATH_SYNC);
        // Clears files left in the sync cache folder from earlier runs before anything new is
        // produced there.
        FileManager.delete(cacheDir.listFiles());

        // The watcher reads the list it was given at construction, while the scheduler gets the
        // current field. Reassigning syncProfiles would leave the watcher on the old list.
        watchFiles.start();
        // Only DIRECT_LINK profiles present at this moment are scheduled. Profiles added later
        // need a restart, whereas the watcher sees additions on its next pass.
        sqlScheduler.start(syncProfiles);
    }

    /**
     * Para os serviços de monitoramento de arquivos e agendamento de consultas SQL.
     */
    public void stop()
    {
        Events.notifyServicesStoped(false);
        watchFiles.stop();
        sqlScheduler.stop();
    }

    /**
     * Verifica se o serviço de monitoramento de arquivos está em execução.
     *
     * @return `true` se o serviço estiver em execução, `false` caso contrário.
     */
    public boolean isRun()
    {
        // This reflects only the file watcher. The SQL scheduler's state is not checked.
        return watchFiles.isRunning();
    }

    /**
     * Inicia os serviços se o parâmetro `runOnStartup` estiver definido como `true` nos dados da aplicação. Caso contrário, para
     * os serviços.
     */
    public void startIfNecessary()
    {
        final AppData appData = AppData.get();
        if (appData.runOnStartup)
        {
            start();
        }
        else
        {
            // When nothing is running, stop() does nothing beyond sending the stopped event.
            stop();
        }
    }
}
