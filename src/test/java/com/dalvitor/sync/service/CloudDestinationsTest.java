package com.dalvitor.sync.service;

import static com.dalvitor.sync.service.ServiceTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvitor.sync.StandInServer;
import com.dalvitor.sync.model.Cloud;
import com.dalvitor.sync.model.DatabaseConfig;
import com.dalvitor.sync.model.DatabaseType;
import com.dalvitor.sync.model.SMPCloud;
import com.dalvitor.sync.model.SyncFile.ActionAfter;
import com.dalvitor.sync.model.SyncProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 1 and 3 with the CLOUD, SMP_CLOUD and DRIVE destinations, against the cloud stand-in on 127.0.0.1.
 */
class CloudDestinationsTest {

    /**
     * JUnit gives each test a fresh directory; the watched folders and the SQLite file are created
     * here.
     */
    @TempDir
    File tmp;

    /** Sends the profile to the given destination, with the stand-in's account. */
    private static SyncProfile to(SyncProfile.Destination destination, SyncProfile p) throws Exception {
        p.destinationType = destination;
        // A new uuid on each call keeps profiles from replacing each other when they are saved,
        // and the DRIVE branch below keys the seeded credential on it, so it has to be set first.
        p.uuid = UUID.randomUUID().toString();
        if (destination == SyncProfile.Destination.CLOUD) {
            p.cloud = new Cloud();
            p.cloud.isAuth = true;
            p.cloud.idToken = StandInServer.ID_TOKEN;
            p.cloud.secretToken = StandInServer.SECRET_TOKEN;
        } else if (destination == SyncProfile.Destination.SMP_CLOUD) {
            // The SMP destination also switches the profile's app type to SMP.
            p.appType = SyncProfile.AppType.SMP;
            p.smpCloud = new SMPCloud();
            p.smpCloud.isAuth = true;
            p.smpCloud.email = StandInServer.SMP_EMAIL;
            p.smpCloud.password = StandInServer.SMP_PASSWORD;
        } else {
            StandInServer.seedGoogleCredential(p.uuid);
        }
        return p;
    }

    private static File cloudXlsx(String name) {
        return new File(StandInServer.DATA, "cloud/" + StandInServer.ID_TOKEN + "/" + name + ".xlsx");
    }

    private static File smpCsv(String name) {
        return new File(StandInServer.DATA, "smp/" + StandInServer.SMP_EMAIL + "/" + name + ".csv");
    }

    private static File driveCsv(String name) {
        // Drive files sit under the Google account and then the DALVITOR app folder, because
        // profile() sets that app type.
        return new File(StandInServer.DATA, "drive/" + StandInServer.GOOGLE_EMAIL + "/" + SyncProfile.AppType.DALVITOR.folderName + "/" + name + ".csv");
    }

    private static String firstCode(File xlsx) throws Exception {
        try (Workbook wb = WorkbookFactory.create(xlsx, null, true)) {
            return wb.getSheetAt(0).getRow(1).getCell(0).getStringCellValue();
        }
    }

    @Test
    void watchedFilesReachTheCloudSmpAndDrive() throws Exception {
        StandInServer.get();
        File cloudDir = new File(tmp, "cloud"), smpDir = new File(tmp, "smp"), driveDir = new File(tmp, "drive");
        // The mappings are target, source pairs; the Drive profile maps only codigo to CODE, so
        // its output has a single column.
        SyncProfile cloud = to(SyncProfile.Destination.CLOUD, fileProfile("d-job7-file-cloud", cloudDir, "csv", ActionAfter.CHANGE_EXT, "CODE", "codigo", "NAME", "nombre"));
        SyncProfile smp = to(SyncProfile.Destination.SMP_CLOUD, fileProfile("d-job7-file-smp", smpDir, "csv", ActionAfter.DELETE, "CODIGO", "codigo", "DESCRIPCION", "nombre"));
        SyncProfile drive = to(SyncProfile.Destination.DRIVE, fileProfile("d-job7-file-drive", driveDir, "csv", ActionAfter.DELETE, "CODE", "codigo"));
        for (File dir : new File[]{cloudDir, smpDir, driveDir}) {
            dir.mkdirs();
            // The same one-row file goes into each folder.
            drop(new File(dir, "a.csv"), "codigo,nombre\n001,Uno\n");
        }
        try {
            start(cloud, smp, drive);
            // The cloud profile uses CHANGE_EXT, so a.success marks a.csv as processed. The SMP
            // and Drive profiles delete their input, so the test waits on their outputs instead.
            waitFor("a.success", () -> new File(cloudDir, "a.success").exists());
            assertEquals("001", firstCode(cloudXlsx("d-job7-file-cloud")));
            waitFor("the SMP file", () -> contentIs(smpCsv("d-job7-file-smp"), "CODIGO,DESCRIPCION\r\n001,Uno\r\n"));
            waitFor("the Drive file", () -> contentIs(driveCsv("d-job7-file-drive"), "CODE\r\n001\r\n"));

            // The same data again: the cloud is not sent it a second time. A new file replaces the SMP one.
            drop(new File(cloudDir, "b.csv"), "codigo,nombre\n001,Uno\n");
            // b.csv carries exactly the data already uploaded, so the service reports "no changes"
            // instead of uploading it again.
            waitFor("no changes", () -> successes.contains("The \"d-job7-file-cloud\" file has no changes"));
            // While the cloud still processes the last upload, new data is not sent and the file still counts as processed.
            StandInServer.get().setProcessing(true);
            drop(new File(cloudDir, "c.csv"), "codigo,nombre\n009,Nueve\n");
            // c.csv is still renamed to .success even though its data is not sent.
            waitFor("c.success", () -> new File(cloudDir, "c.success").exists());
            waitFor("not processed yet", () -> errors.contains("File \"d-job7-file-cloud\" has not been processed yet."));
            StandInServer.get().setProcessing(false);
            // The stored xlsx still starts with 001 and not 009, so nothing from c.csv was
            // uploaded.
            assertEquals("001", firstCode(cloudXlsx("d-job7-file-cloud")));
            drop(new File(smpDir, "b.csv"), "codigo,nombre\n002,Dos\n");
            // The whole SMP file is replaced by b.csv's row and not appended to.
            waitFor("the SMP file replaced", () -> contentIs(smpCsv("d-job7-file-smp"), "CODIGO,DESCRIPCION\r\n002,Dos\r\n"));
        } finally {
            stop(cloud, smp, drive);
        }
    }

    @Test
    void scheduledQueriesReachTheCloudSmpAndDrive() throws Exception {
        StandInServer.get();
        DatabaseConfig db = database(DatabaseType.sqlite, new File(tmp, "cloud.db").getAbsolutePath());
        execute(db, "CREATE TABLE items (code TEXT, name TEXT)", "INSERT INTO items VALUES ('001', 'Uno')");
        SyncProfile[] profiles = new SyncProfile[3];
        SyncProfile.Destination[] destinations = {SyncProfile.Destination.CLOUD, SyncProfile.Destination.SMP_CLOUD, SyncProfile.Destination.DRIVE};
        for (int i = 0; i < 3; i++) {
            // Each profile gets its own config on the same file, because sqlProfile writes
            // initialDelay and recurringPeriod onto the config it is given.
            DatabaseConfig c = database(DatabaseType.sqlite, db.path);
            c.tableName = "items";
            // Only the SMP profile (i == 1) uses the CODIGO header.
            profiles[i] = to(destinations[i], sqlProfile("d-job7-sql-" + i, c, i == 1 ? "CODIGO" : "CODE", "code", "NAME", "name"));
            // Raises the period sqlProfile set from 300 to 1000, which still gives several runs
            // within waitFor's 30 s limit.
            profiles[i].databaseConfig.recurringPeriod = 1000;
        }
        try {
            start(profiles);
            waitFor("the cloud file", () -> cloudXlsx("d-job7-sql-0").exists());
            assertEquals("001", firstCode(cloudXlsx("d-job7-sql-0")));
            // A later run with unchanged rows is reported as "no changes" for the cloud profile.
            waitFor("no changes", () -> successes.contains("The \"d-job7-sql-0\" file has no changes"));
            waitFor("the SMP file", () -> contentIs(smpCsv("d-job7-sql-1"), "CODIGO,NAME\r\n001,Uno\r\n"));
            waitFor("the Drive file", () -> contentIs(driveCsv("d-job7-sql-2"), "CODE,NAME\r\n001,Uno\r\n"));

            // The next periodic run of each profile reads the updated code.
            execute(db, "UPDATE items SET code = '002'");
            waitFor("the SMP file replaced", () -> contentIs(smpCsv("d-job7-sql-1"), "CODIGO,NAME\r\n002,Uno\r\n"));
            waitFor("the Drive file replaced", () -> contentIs(driveCsv("d-job7-sql-2"), "CODE,NAME\r\n002,Uno\r\n"));
            waitFor("the cloud file replaced", () -> {
                try {
                    return "002".equals(firstCode(cloudXlsx("d-job7-sql-0")));
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            stop(profiles);
        }
    }
}
