package com.dalvitor.sync.ui.sync;

import com.dalvitor.sync.components.mediator.DialogMediator;
import com.dalvitor.sync.datasource.DataReaderFactory;
import com.dalvitor.sync.datasource.DataReaderStrategy;
import com.dalvitor.sync.model.SyncProfile;

/**
 * Column mapping of a file source: the same step as DatabaseColumnMappingPanel, previewing the
 * sample file chosen in SyncFilePanel.
 */
public class SyncFileColumnMappingPanel extends DatabaseColumnMappingPanel {
    private final DialogMediator<SyncProfile> mediator;

    public SyncFileColumnMappingPanel(DialogMediator<SyncProfile> mediator) {
        super(mediator);
        this.mediator = mediator;
    }

    /**
     * Reads syncFile.fileMapping with the profile's charset, header switch and delimiter; the
     * caller stops at previewLimit rows.
     */
    @Override
    DataReaderStrategy openPreview(int previewLimit) throws Exception {
        return DataReaderFactory.create(mediator.getModel());
    }

    @Override
    public boolean isColleagueVisible() {
        return mediator.getModel().serviceType == SyncProfile.ServiceType.SYNC_FILE;
    }
}
