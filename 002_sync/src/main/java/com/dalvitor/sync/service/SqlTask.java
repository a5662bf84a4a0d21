package com.dalvitor.sync.service;

import com.dalvitor.sync.datasource.DataFileTransformer;
import com.dalvitor.sync.events.Events;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.utils.Lang;
import com.dalvitor.sync.utils.Log;

import java.util.TimerTask;

/**
 * Classe que representa uma tarefa para executar uma consulta SQL e transferir os resultados para um arquivo CSV.
 */
public class SqlTask extends TimerTask
{
    private final SyncProfile model;

    /**
     * Construtor da classe SqlTask.
     *
     * @param model
     *            Configuração de sincronização para a tarefa.
     */
    public SqlTask(SyncProfile model)
    {
        this.model = model;
    }

    /**
     * Método executado quando a tarefa é chamada.
     */
    @Override
    public void run()
    {
        Log.d("SqlTask.run: " + model.name);
        try
        {
            // Every exception must be caught here. One escaping TimerTask.run kills the timer
            // thread and silently ends every other SQL task scheduled on it.
            processSqlQuery();
        }
        catch (Exception e)
        {
            Log.e("Error processing SQL Task: " + e.getMessage(), e);
            Events.notifyError(FileWatcherError.of(e));
        }
    }

    /***
     * Processa a consulta SQL, converte os resultados em um arquivo CSV e executa a sincronização.
     *
     * @throws Exception
     *             Em caso de erro na execução da consulta SQL ou sincronização.
     */
    private void processSqlQuery() throws Exception
    {
        Events.notifyLog(Lang.get("file.processing.location", model.databaseConfig.getSqlQuery(), model.name));

        // The query runs on every period. Whether anything is actually sent is decided by
        // Sync.startSync; for example, CLOUD skips unchanged data.
        final DataFileTransformer.Result transformedResult = DataFileTransformer.transformFromSqlQuery(model);
        Events.notifyLog(Lang.get("file.generated", transformedResult.csvFile.getName()));

        Sync.startSync(model, transformedResult);
    }
}
