/*
 * Drives the Services tab end to end, through the sync-profile list panel, its multi-step wizard
 * dialog and the helper dialogs, then checks the profiles stored in JsonDB and the ones the panel
 * lists. The tests run against real resources: a per-test temp folder, a local PostgreSQL database
 * named sync on port 5432, and StandInServer for cloud sign-ins. The step helpers walk the wizard
 * in its page order (name and app type, source type, source details, column mapping, destination,
 * sign-in), with next advancing a page and step returning the current one. Each test is skipped on
 * a headless machine and is wrapped by rememberProfiles and cleanUp.
 */
package com.dalvitor.sync.ui.sync;

import static com.dalvitor.sync.ui.sync.WizardDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvitor.sync.StandInServer;
import com.dalvitor.sync.components.CheckableListModel;
import com.dalvitor.sync.components.ColumSelectionPanel;
import com.dalvitor.sync.components.ErrorProvider;
import com.dalvitor.sync.config.AppConfigs;
import com.dalvitor.sync.model.SyncFile;
import com.dalvitor.sync.model.SyncProfile;
import com.dalvitor.sync.model.SyncProfile.AppType;
import com.dalvitor.sync.model.SyncProfile.Destination;
import com.dalvitor.sync.service.ServiceTestSupport;
import com.dalvitor.sync.utils.FileManager;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.JTextComponent;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the Services tab, driven through the real list panel, wizard and dialogs.
 */
class SyncProfileWizardTest {

    /**
     * A new folder for each test, holding the scan folders, sample files and export file.
     */
    @TempDir
    File tmp;

    @BeforeEach
    void setUp() throws Exception {
        // Real windows are needed, so the test is skipped without a display.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        rememberProfiles();
    }

    @AfterEach
    void tearDown() throws Exception {
        cleanUp();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void csvProfileToDirectoryIsSavedListedAndSyncsADroppedFile() throws Exception {
        File folder = folder("in");
        // Deleted first, so the wait below can only pass on content written during this run.
        File out = new File(AppConfigs.APP_HOME_DIRECTORY_PATH, "Local/w_csv_directory.csv");
        out.delete();

        SyncProfileDialog d = openNew();
        fillName(d, "CSV to directory", AppType.DALVITOR);
        // The CSV sample supplies the mapping page's preview, which holds its two data rows.
        SyncFileColumnMappingPanel mapping = fillFileSource(d, "btnCSV", folder, csvSample());
        JTable preview = field(mapping, "tableView");
        assertEquals(2, (int) call(preview::getRowCount));
        // Arguments are target and source pairs: the target column CODE takes the source column
        // code, and NAME takes name.
        map(mapping, "CODE", "code", "NAME", "name");
        // next from the mapping page returns the destination page; the following next is the last
        // step and saves the profile.
        fillDestination(next(d), Destination.DIRECTORY, "w_csv_directory");
        next(d);

        SyncProfile saved = stored("CSV to directory");
        assertEquals(SyncProfile.ServiceType.SYNC_FILE, saved.serviceType);
        assertEquals(folder.getPath(), saved.syncFile.scanFolder);
        assertEquals(Map.of("CODE", "code", "NAME", "name"), saved.columnMappings);
        DefaultListModel<SyncProfile> listed = field(listPanel(), "listModel");
        assertTrue(call(() -> Collections.list(listed.elements()).stream().anyMatch(p -> p.uuid.equals(saved.uuid))));

        // Once started, the saved profile picks up a file dropped into the scan folder and writes
        // its rows to out.
        click(listPanel(), "btnStart");
        ServiceTestSupport.drop(new File(folder, "drop.csv"), "code,name\nB2,Banana\n");
        waitUntil("the dropped file at " + out, () -> read(out).contains("B2"));
        click(listPanel(), "btnStop");
    }

    @Test
    void excelProfileToSmpCloudSignsInAgainstTheCloud() throws Exception {
        StandInServer.get();
        File sample = new File(tmp, "sample.xlsx");
        // An xlsx with the header row code,name and one data row, written with Apache POI.
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream os = new FileOutputStream(sample)) {
            var sheet = wb.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("code");
            sheet.getRow(0).createCell(1).setCellValue("name");
            sheet.createRow(1).createCell(0).setCellValue("X1");
            sheet.getRow(1).createCell(1).setCellValue("Pear");
            wb.write(os);
        }

        SyncProfileDialog d = openNew();
        fillName(d, "Excel to SMP", AppType.SMP);
        SyncFileColumnMappingPanel mapping = fillFileSource(d, "btnExcel", folder("xls"), sample);
        map(mapping, "CODIGO", "code", "DESCRIPCION", "name");
        fillDestination(next(d), Destination.SMP_CLOUD, "w_excel_smp");
        // With SMP_CLOUD chosen the destination page is not the last one, so the button still
        // reads Next.
        assertEquals("Next", ((JButton) field(d, "btnNext")).getText(), "a sign-in step follows the choice");
        SMPCloudSettingsPanel smp = (SMPCloudSettingsPanel) next(d);

        type(smp, "txtEmail", StandInServer.SMP_EMAIL);
        type(smp, "txtPassword", "wrong");
        // click returns what the button showed: a wrong password must produce a message, and
        // without a sign-in Next stays on the same page.
        assertNotNull(click(smp, "btnSignIn"), "a refused sign-in is shown");
        click(d, "btnNext");
        assertSame(smp, step(d), "no sign-in, no next step");
        type(smp, "txtPassword", StandInServer.SMP_PASSWORD);
        assertNull(click(smp, "btnSignIn"));
        next(d);

        SyncProfile saved = stored("Excel to SMP");
        assertEquals(SyncProfile.SGBDType.Excel, saved.sgbdType);
        // Choosing Excel sets the allowed extensions to xlsx and xls.
        assertEquals("xlsx, xls", saved.syncFile.allowedFileExtensions);
        assertTrue(saved.smpCloud.isAuth);
        // The password is kept in the profile, yet toString must not reveal it.
        assertEquals(StandInServer.SMP_PASSWORD, saved.smpCloud.password);
        assertFalse(saved.toString().contains(StandInServer.SMP_PASSWORD), "the password is not printed");
    }

    @Test
    void postgresProfileWithQueryToolsTriggerMappingAndCloud() throws Exception {
        StandInServer.get();
        // Recreated on every run, so the table holds exactly three rows, two of them priced above
        // 1.
        postgres("DROP TABLE IF EXISTS w_products",
                "CREATE TABLE w_products (code varchar(10), name varchar(40), price numeric(6,2))",
                "INSERT INTO w_products VALUES ('A1','Apple',1.50), ('B2','Banana',0.80), ('C3','Cherry',4.00)");

        SyncProfileDialog d = openNew();
        fillName(d, "PostgreSQL to cloud", AppType.DALVITOR);
        select(field(step(d), "btnPostgre"));
        DatabaseSourcePanel source = (DatabaseSourcePanel) next(d);
        type(source, "txtHost", "127.0.0.1");
        type(source, "txtDatabase", "sync");
        type(source, "txtUser", "sync");
        type(source, "txtPassword", "sync");
        DatabaseQueryPanel query = (DatabaseQueryPanel) next(d);

        // A table and its preview, then the raw query alternative.
        JList<String> tables = field(query, "dbTablesList");
        // A single click on w_products loads its three rows into the records preview.
        clickRow(tables, "w_products", 1);
        JTable records = field(query, "dbRecordsTable");
        assertEquals(3, (int) call(records::getRowCount));
        select(field(query, "ckboxRawQuery"));
        JTextArea sql = field(query, "txtRawQuery");
        // With the raw query on, Execute shows only Apple and Cherry, the two rows with price
        // above 1.
        run(() -> sql.setText("SELECT code, name FROM w_products WHERE price > 1"));
        click(query, "btnExecute");
        assertEquals(2, (int) call(records::getRowCount));

        // The schedule.
        clickLater(query, "btnTrigger");
        // The trigger dialog is modal, so it was opened with clickLater and is found here by
        // waitForWindow.
        TriggerDialog trigger = waitForWindow(TriggerDialog.class);
        JSpinner delay = field(trigger, "spnInitialDelay");
        JSpinner period = field(trigger, "spnRecurringPeriod");
        // The spinners take seconds while the saved profile holds milliseconds, so 5 becomes 5000
        // and 120 becomes 120000.
        run(() -> {
            delay.setValue(5);
            period.setValue(120);
        });
        click(trigger, "btnSave");

        // The tools: every table to CSV, and the schema summary.
        assertNull(click(query, "menuExportToCsv"));
        // The export reports through a message box whose second line is the export directory.
        String done = waitMessageBox();
        File exportDir = new File(done.split("\n")[1]);
        assertTrue(read(new File(exportDir, "w_products.csv")).contains("Cherry"), done);
        click(query, "menuGetSchema");
        JTextArea output = field(query, "txtOutput");
        waitUntil("the schema summary", () -> output.getText().contains("w_products"));

        // The saved tableName is still w_products, the table first selected, even though the raw
        // query is on.
        DatabaseColumnMappingPanel mapping = (DatabaseColumnMappingPanel) next(d);
        map(mapping, "CODE", "code", "NAME", "name");
        fillDestination(next(d), Destination.CLOUD, "w_pg_cloud");
        CloudSettingsPanel cloud = (CloudSettingsPanel) next(d);
        type(cloud, "txtIdToken", StandInServer.ID_TOKEN);
        type(cloud, "txtSecretToken", StandInServer.SECRET_TOKEN);
        click(cloud, "btnSignIn");
        assertTrue((boolean) field(cloud, "isAuth"));
        next(d);

        SyncProfile saved = stored("PostgreSQL to cloud");
        assertTrue(saved.databaseConfig.isRawQuery);
        assertEquals("SELECT code, name FROM w_products WHERE price > 1", saved.databaseConfig.rawQuery);
        assertEquals(5000, saved.databaseConfig.initialDelay);
        assertEquals(120000, saved.databaseConfig.recurringPeriod);
        assertEquals("w_products", saved.databaseConfig.tableName);
        assertEquals(Map.of("CODE", "code", "NAME", "name"), saved.columnMappings);
        assertTrue(saved.cloud.isAuth);
        assertFalse(saved.toString().contains(StandInServer.SECRET_TOKEN), "the secret token is not printed");
    }

    @Test
    void autoDetectFindsTheLocalPostgresAndFillsTheSource() throws Exception {
        SyncProfileDialog d = openNew();
        fillName(d, "Detected", AppType.DALVITOR);
        DatabaseTypePanel type = (DatabaseTypePanel) step(d);
        JLabel link = field(type, "lblAutoDetectDb");
        // Posted with invokeLater because the click opens the detector dialog, which would block a
        // waiting caller.
        SwingUtilities.invokeLater(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
        DatabaseDetectorDialog detector = waitForWindow(DatabaseDetectorDialog.class);
        javax.swing.JButton scan = field(detector, "btnScan");
        waitUntil("the first scan", scan::isEnabled);
        type(detector, "txtHost", "127.0.0.1");
        click(detector, "btnScan");
        JList<?> found = field(detector, "listView");
        String postgres = "PostgreSQL - 127.0.0.1:5432";
        waitUntil("PostgreSQL in the list", () -> scan.isEnabled() && found.getModel().getSize() > 0
                && String.valueOf(found.getModel().getElementAt(0)).equals(postgres));
        clickRow(found, postgres, 2);

        JToggleButton btnPostgre = field(type, "btnPostgre");
        waitUntil("the detected type selected", btnPostgre::isSelected);
        DatabaseSourcePanel source = (DatabaseSourcePanel) next(d);
        assertEquals("127.0.0.1", ((JTextComponent) field(source, "txtHost")).getText());
        assertEquals(5432, ((JSpinner) field(source, "spnPort")).getValue());
        click(d, "btnCancel");
    }

    @Test
    void editThenCancelLeavesTheDiskAloneAndEditThenSaveKeepsTheChange() throws Exception {
        SyncProfile fixture = fixture("Edit me");
        // Stored directly, and the panel is then refreshed so that it lists the fixture.
        dao().save(fixture);
        SyncProfileListPanel panel = listPanel();
        run(panel::updateComponent);
        File store = FileManager.file(FileManager.userDataDir, "data", "SyncProfile.json");
        // Byte snapshot of the profile store, to prove that Cancel writes nothing.
        byte[] before = Files.readAllBytes(store.toPath());

        SyncProfileDialog d = edit(panel, fixture.uuid);
        type(step(d), "txtName", "Edited");
        // Even after one step past the edited name, Cancel leaves the store bytes and the listed
        // name unchanged.
        next(d);
        click(d, "btnCancel");
        assertArrayEquals(before, Files.readAllBytes(store.toPath()));
        assertEquals("Edit me", listed(panel, fixture.uuid).name);

        d = edit(panel, fixture.uuid);
        type(step(d), "txtName", "Edited");
        // Pressing Next until the dialog closes walks the remaining steps and saves on the last
        // one.
        while (d.isShowing())
            next(d);
        dao().invalidateCache();
        assertEquals("Edited", dao().find(p -> p.uuid.equals(fixture.uuid)).name);
        assertEquals("Edited", listed(panel, fixture.uuid).name);
    }

    @Test
    void deleteThenExportTwoAndImportThemAsNewProfiles() throws Exception {
        SyncProfile a = fixture("Export A"), b = fixture("Export B"), gone = fixture("Delete me");
        for (SyncProfile p : List.of(a, b, gone))
            dao().save(p);
        SyncProfileListPanel panel = listPanel();
        run(panel::updateComponent);

        JList<SyncProfile> list = field(panel, "listView");
        SyncProfile shown = listed(panel, gone.uuid);
        run(() -> list.setSelectedValue(shown, false));
        // Delete acts on the selected row and removes the profile from both the store and the
        // list.
        click(panel, "menuItemDeleteObject");
        assertNull(dao().find(p -> p.uuid.equals(gone.uuid)));
        assertNull(listed(panel, gone.uuid));

        File file = new File(tmp, "services.json");
        clickLater(panel, "menuItemExport");
        ExportProfileDialog export = waitForWindow(ExportProfileDialog.class);
        CheckableListModel<ExportProfileDialog.Item> items = field(export, "listModel");
        // Checks only A and B, then writes them with exportTo, with no file chooser involved.
        run(() -> {
            for (int i = 0; i < items.getSize(); i++)
                items.setChecked(i, List.of(a.uuid, b.uuid).contains(items.get(i).profile().uuid));
            export.exportTo(file);
            export.dispose();
        });

        clickLater(panel, "menuItemImporTemplateFile");
        ImportProfileDialog importDialog = waitForWindow(ImportProfileDialog.class);
        // loadFile reads the exported file, and Import then adds its profiles.
        run(() -> importDialog.loadFile(file));
        click(importDialog, "btnImport");

        dao().invalidateCache();
        List<SyncProfile> copies = dao().all().stream()
                .filter(p -> p.name.startsWith("Export ")).collect(Collectors.toList());
        // Two originals plus two imports make four profiles named Export, each with its own uuid,
        // so the import did not overwrite the originals.
        assertEquals(4, copies.size());
        assertEquals(4, copies.stream().map(p -> p.uuid).distinct().count(), "imported as new profiles");
        DefaultListModel<SyncProfile> listed = field(panel, "listModel");
        assertEquals(4, (long) call(() -> Collections.list(listed.elements()).stream().filter(p -> p.name.startsWith("Export ")).count()));
    }

    @Test
    void anEmptyStepShowsItsErrorAndDoesNotAdvance() throws Exception {
        SyncProfileDialog d = openNew();
        NameServicePanel name = (NameServicePanel) step(d);
        // An empty name must keep the dialog on the same page with an error on txtName.
        assertStays(d, name, "txtName");
        fillName(d, "Incomplete", AppType.DALVITOR);

        DatabaseTypePanel type = (DatabaseTypePanel) step(d);
        // No source type chosen: the page stays, and the error is shown on its title.
        assertStays(d, type, "lblTitle");
        map(fillFileSource(d, "btnCSV", folder("in"), csvSample()), "CODE", "code");

        DestinationTypePanel destination = (DestinationTypePanel) next(d);
        // A blank destination file name is refused; cancelling afterwards must leave no Incomplete
        // profile stored.
        fillDestination(destination, Destination.DIRECTORY, " ");
        assertStays(d, destination, "txtDestinationFileName");
        click(d, "btnCancel");
        assertNull(dao().find(p -> "Incomplete".equals(p.name)));
    }

    @Test
    void aFailedPreviewClearsTheRowsOfTheEarlierOne() throws Exception {
        SyncProfileDialog d = openNew();
        // A working table preview first fills three rows on the mapping page.
        DatabaseColumnMappingPanel mapping = postgresMapping(d, "Failed preview");
        JTable preview = field(mapping, "tableView");
        assertEquals(3, (int) call(preview::getRowCount));
        click(d, "btnBack");
        DatabaseQueryPanel query = (DatabaseQueryPanel) step(d);
        select(field(query, "ckboxRawQuery"));
        // A query on a missing table still moves the wizard to the mapping page, but it must empty
        // the preview and disable the column choosers.
        type(query, "txtRawQuery", "SELECT code FROM w_missing_table");
        assertSame(mapping, next(d));
        assertEquals(0, (int) call(preview::getRowCount));
        assertFalse(((JComponent) field(mapping, "comboBoxScrollPane")).isEnabled());
        click(d, "btnCancel");
    }

    @Test
    void detectedInstancesAreAddedOnTheSwingThread() throws Exception {
        // Built non-modal with no owner, so the test can drive it without clickLater.
        DatabaseDetectorDialog detector = new DatabaseDetectorDialog(null, false);
        DefaultListModel<?> found = field(detector, "listModel");
        List<Boolean> onEdt = Collections.synchronizedList(new ArrayList<>());
        // For each added row, records whether it was added on the Swing thread; the scan must only
        // add found instances there.
        found.addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {
                onEdt.add(SwingUtilities.isEventDispatchThread());
            }
            public void intervalRemoved(ListDataEvent e) {
            }
            public void contentsChanged(ListDataEvent e) {
            }
        });
        type(detector, "txtHost", "127.0.0.1");
        click(detector, "btnScan");
        JButton scan = field(detector, "btnScan");
        waitUntil("the scan", scan::isEnabled);
        assertFalse(onEdt.isEmpty());
        assertFalse(onEdt.contains(false), "list changed off the Swing thread");
        run(detector::dispose);
    }

    @Test
    void checkedItemsForgetRemovedRows() throws Exception {
        // Checked state must follow the rows: removing a checked row drops it from
        // getCheckedItems, and after clear an equal value added again starts unchecked.
        CheckableListModel<String> items = new CheckableListModel<>();
        run(() -> {
            items.addElement("a");
            items.addElement("b");
            items.checkAll(true);
            items.removeElement("a");
        });
        assertEquals(List.of("b"), call(items::getCheckedItems));
        run(() -> {
            items.clear();
            items.addElement("b");
        });
        assertFalse(call(() -> items.isChecked(0)), "a re-added row starts unchecked");
    }

    // ---------------------------------------------------------------- steps

    /** A new PostgreSQL table profile up to its column mapping page, the preview filled. */
    private DatabaseColumnMappingPanel postgresMapping(SyncProfileDialog d, String name) throws Exception {
        // The same table as in the PostgreSQL profile test, so the mapping preview holds three
        // rows.
        postgres("DROP TABLE IF EXISTS w_products",
                "CREATE TABLE w_products (code varchar(10), name varchar(40), price numeric(6,2))",
                "INSERT INTO w_products VALUES ('A1','Apple',1.50), ('B2','Banana',0.80), ('C3','Cherry',4.00)");
        fillName(d, name, AppType.DALVITOR);
        select(field(step(d), "btnPostgre"));
        DatabaseSourcePanel source = (DatabaseSourcePanel) next(d);
        type(source, "txtHost", "127.0.0.1");
        type(source, "txtDatabase", "sync");
        type(source, "txtUser", "sync");
        type(source, "txtPassword", "sync");
        DatabaseQueryPanel query = (DatabaseQueryPanel) next(d);
        clickRow(field(query, "dbTablesList"), "w_products", 1);
        return (DatabaseColumnMappingPanel) next(d);
    }

    private SyncProfileDialog openNew() throws Exception {
        // The menu item opens the modal wizard, so it is clicked later and the dialog is then
        // waited for.
        clickLater(listPanel(), "menuItemCreateService");
        return waitForWindow(SyncProfileDialog.class);
    }

    private SyncProfileDialog edit(SyncProfileListPanel panel, String uuid) throws Exception {
        SyncProfile shown = listed(panel, uuid);
        // edit opens the modal wizard, so it is posted to the Swing thread and not run and waited
        // on.
        SwingUtilities.invokeLater(() -> panel.edit(shown));
        return waitForWindow(SyncProfileDialog.class);
    }

    private void fillName(SyncProfileDialog d, String name, AppType appType) throws Exception {
        NameServicePanel panel = (NameServicePanel) step(d);
        type(panel, "txtName", name);
        // App type buttons are keyed by AppType, and a completed name page must advance to the
        // source type page.
        Map<AppType, JToggleButton> buttons = field(panel, "appTypeButtons");
        select(buttons.get(appType));
        assertInstanceOf(DatabaseTypePanel.class, next(d));
    }

    private SyncFileColumnMappingPanel fillFileSource(SyncProfileDialog d, String typeButton, File folder, File sample) throws Exception {
        select(field(step(d), typeButton));
        SyncFilePanel files = (SyncFilePanel) next(d);
        type(files, "txtScanFolder", folder.getPath());
        type(files, "txtFileMapping", sample.getPath());
        return (SyncFileColumnMappingPanel) next(d);
    }

    private void fillDestination(Object panel, Destination destination, String fileName) throws Exception {
        // Clicks the destination's toggle on the Swing thread, then types the output file name.
        Map<Destination, JToggleButton> buttons = field(panel, "destinationButtons");
        run(buttons.get(destination)::doClick);
        type(panel, "txtDestinationFileName", fileName);
    }

    private void map(Object mappingPanel, String... targetSource) throws Exception {
        // targetSource alternates target and source names; for each target, every row whose value
        // equals it gets that source selected.
        List<ColumSelectionPanel> rows = field(mappingPanel, "columSelectionPanels");
        run(() -> {
            for (int i = 0; i < targetSource.length; i += 2)
                for (ColumSelectionPanel row : rows)
                    if (row.value.equals(targetSource[i]))
                        row.setSelectedItem(targetSource[i + 1]);
        });
    }

    private void assertStays(SyncProfileDialog d, Object panel, String invalidField) throws Exception {
        // Tries to advance, then requires that the step is still the same panel and that its
        // ErrorProvider holds an error for the named component.
        next(d);
        assertSame(panel, step(d));
        ErrorProvider errors = field(panel, "errorProvider");
        JComponent component = field(panel, invalidField);
        assertNotNull(call(() -> errors.getError(component)), invalidField + " has its error");
    }

    // ---------------------------------------------------------------- fixtures

    private File folder(String name) {
        File folder = new File(tmp, name);
        // mkdirs, so repeated calls with the same name reuse the folder.
        folder.mkdirs();
        return folder;
    }

    private File csvSample() throws Exception {
        File sample = new File(tmp, "sample.csv");
        // Rewritten on each call, with a header and two rows, which is why the CSV preview counts
        // 2.
        Files.writeString(sample.toPath(), "code,name\nA1,Apple\nB2,Banana\n");
        return sample;
    }

    /** A complete CSV profile stored without the wizard. */
    private SyncProfile fixture(String name) throws Exception {
        // Fills every field the wizard sets for a CSV-to-directory profile, so editing it can walk
        // every step through to save.
        SyncProfile p = new SyncProfile();
        p.name = name;
        p.appType = AppType.DALVITOR;
        p.serviceType = SyncProfile.ServiceType.SYNC_FILE;
        p.sgbdType = SyncProfile.SGBDType.CSV;
        p.syncFile = new SyncFile();
        p.syncFile.scanFolder = folder("in").getPath();
        p.syncFile.allowedFileExtensions = "csv, txt";
        p.syncFile.fileMapping = csvSample().getPath();
        p.columnMappings.put("CODE", "code");
        p.destinationType = Destination.DIRECTORY;
        return p;
    }

    private static SyncProfile stored(String name) throws Exception {
        // Clears the DAO cache so the lookup reads what the dialog wrote, and fails the test when
        // no profile has that name.
        dao().invalidateCache();
        SyncProfile saved = dao().find(p -> name.equals(p.name));
        assertNotNull(saved, name + " saved");
        return saved;
    }

    private static SyncProfile listed(SyncProfileListPanel panel, String uuid) throws Exception {
        DefaultListModel<SyncProfile> listed = field(panel, "listModel");
        // Reads the panel's list model on the Swing thread and returns null when the uuid is not
        // listed.
        return call(() -> Collections.list(listed.elements()).stream().filter(p -> p.uuid.equals(uuid)).findFirst().orElse(null));
    }

    private static String read(File file) {
        try {
            // Gives an empty string when the file is missing or unreadable, so a polling wait
            // keeps waiting and does not fail.
            return file.isFile() ? Files.readString(file.toPath()) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static void postgres(String... sql) throws Exception {
        // Connects to the local database sync as user sync and runs each statement in the order
        // given.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/sync", "sync", "sync");
             Statement st = c.createStatement()) {
            for (String s : sql)
                st.execute(s);
        }
    }
}
