package com.dalvitor.sync.service;

import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.model.SyncProfile;

import java.util.List;
import java.util.Timer;

public class SqlScheduler
{
    private Timer timer;

    /**
     * Inicia a execução das tarefas SQL com a temporização de inicialização definida nas configurações.
     *
     * @param syncProfiles
     *            Lista de configurações de sincronização.
     */
    public void start(List<SyncProfile> syncProfiles)
    {
        // Cancelling the previous timer first keeps a restart from scheduling each profile a
        // second time.
        stop();

        // A single daemon timer thread serves all DIRECT_LINK tasks, so one slow query delays the
        // others.
        timer = new Timer("Acme Relay_SQLTimer", true);

        for (SyncProfile syncProfile : syncProfiles)
        {
            if (syncProfile.serviceType == SyncProfile.ServiceType.DIRECT_LINK)
            {
                DatabaseConfig databaseConfig = syncProfile.databaseConfig;
                // The delay and period are in milliseconds. Timer.schedule is fixed-delay, so each
                // run is timed from when the previous one actually ran.
                timer.schedule(new SqlTask(syncProfile), databaseConfig.initialDelay, databaseConfig.recurringPeriod);
            }
        }
    }

    /**
     * Finaliza a execução do timer de tarefas SQL.
     */
    public void stop()
    {
        if (timer != null)
        {
            // Cancelling discards pending runs. A run already in progress still finishes.
            timer.cancel();
            timer = null;
        }
    }
}
