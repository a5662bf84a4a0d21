/*
 * Drives the SYNC_FILE service on local folders and checks the CSV it writes to the DIRECTORY
 * destination. The first test feeds CSV and TXT files through a name pattern and a custom
 * delimiter, and checks both after-actions (rename to .success or .failed, and delete) as well as
 * the error logged for a malformed file. The second writes real xlsx and xls workbooks with Apache
 * POI to check how cells become text, how a formula or a gap in the rows is handled, and how a
 * sheet without a header row is mapped by column letter. The expected outputs show that columns
 * follow the mapping order, unmapped columns are dropped, and lines end in CRLF.
 */
package com.dalvitor.sync.service;

import static com.dalvitor.sync.service.ServiceTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dalvitor.sync.model.SyncFile.ActionAfter;
import com.dalvitor.sync.model.SyncProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileWatcherTest {

    @TempDir
    File tmp;

    @Test
    void csvAndTxtReachTheLocalFolderAndGetTheirAfterAction() throws Exception {
        File renameDir = new File(tmp, "rename"), deleteDir = new File(tmp, "delete");
        renameDir.mkdirs();
        deleteDir.mkdirs();
        SyncProfile rename = fileProfile("d-job1-rename", renameDir, "csv, txt", ActionAfter.CHANGE_EXT, "CODE", "codigo", "NAME", "nombre");
        // Only names matching "stock" are scanned; Stock_01.csv and stock_bad.csv are picked up
        // whatever their case, while other.csv is ignored.
        rename.syncFile.scanByFileName = true;
        rename.syncFile.scanFileNamePattern = "stock";
        SyncProfile delete = fileProfile("d-job1-delete", deleteDir, "csv, txt", ActionAfter.DELETE, "CODE", "codigo", "NAME", "nombre");
        // The delete profile reads semicolon-separated input.
        delete.syncFile.fieldDelimiter = ";";

        // The input has an unmapped precio column, a row with an empty code and a quoted field
        // holding a comma. The output drops the column and that row and keeps the quotes.
        drop(new File(renameDir, "Stock_01.csv"), "codigo,precio,nombre\n001,1.5,Uno\n,9,Sin codigo\n002,2,\"Dos, grande\"\n");
        drop(new File(renameDir, "other.csv"), "codigo,nombre\n009,Otro\n");
        drop(new File(deleteDir, "items.txt"), "nombre;codigo\nTres;003\n");
        try {
            start(rename, delete);
            waitFor("Stock_01.success", () -> new File(renameDir, "Stock_01.success").exists());
            assertEquals("CODE,NAME\r\n001,Uno\r\n002,\"Dos, grande\"\r\n", read(localFile("d-job1-rename")));
            assertTrue(new File(renameDir, "other.csv").exists(), "a name not matching the pattern is left alone");

            // DELETE: there is no trash on this platform, so the file is deleted.
            waitFor("items.txt deleted", () -> !new File(deleteDir, "items.txt").exists());
            // The input has nombre before codigo; the output still follows the mapping, CODE then
            // NAME.
            assertEquals("CODE,NAME\r\n003,Tres\r\n", read(localFile("d-job1-delete")));

            // errors is shared by every test in the run, so the check below looks for growth from
            // this count.
            int errorsBefore = errors.size();
            // The unterminated quote makes parsing fail, and CHANGE_EXT then renames the file to
            // .failed.
            drop(new File(renameDir, "stock_bad.csv"), "codigo,nombre\n\"001,Uno\n");
            waitFor("stock_bad.failed", () -> new File(renameDir, "stock_bad.failed").exists());
            waitFor("the error in the log", () -> errors.size() > errorsBefore);
        } finally {
            stop(rename, delete);
        }
    }

    @Test
    void xlsxAndHeaderlessXlsReachTheLocalFolder() throws Exception {
        File xlsxDir = new File(tmp, "xlsx"), xlsDir = new File(tmp, "xls");
        xlsxDir.mkdirs();
        xlsDir.mkdirs();
        SyncProfile xlsx = fileProfile("d-job2-xlsx", xlsxDir, "xlsx, xls", ActionAfter.CHANGE_EXT, "CODE", "codigo", "NAME", "nombre");
        // Without a header row, the sources are column letters: A and C, skipping column B.
        SyncProfile xls = fileProfile("d-job2-xls", xlsDir, "xlsx, xls", ActionAfter.DELETE, "CODE", "A", "NAME", "C");
        xls.syncFile.firstRecordAsHeader = false;

        // Numeric cells keep the text Excel shows: no "7.501234567890E12", no "1.0".
        try (Workbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(new File(xlsxDir, "precios.xlsx"))) {
            Sheet sheet = wb.createSheet("Hoja1");
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("codigo");
            header.createCell(1).setCellValue("nombre");
            Row row = sheet.createRow(1);
            // A 13-digit number that must come out in full, with no exponent.
            row.createCell(0).setCellValue(7501234567890d);
            row.createCell(1).setCellValue("Leche");
            row = sheet.createRow(3); // row 2 is missing
            // This row has only a formula cell; its evaluated value 2 becomes CODE and the empty
            // NAME becomes an empty field.
            row.createCell(0).setCellFormula("1+1");
            wb.write(out);
        }
        try (Workbook wb = new HSSFWorkbook(); OutputStream out = new FileOutputStream(new File(xlsDir, "viejo.xls"))) {
            Row row = wb.createSheet().createRow(0);
            row.createCell(0).setCellValue("A-1");
            // A whole number stored as 1d must come out as "1", not "1.0".
            row.createCell(2).setCellValue(1d);
            wb.write(out);
        }
        try {
            start(xlsx, xls);
            waitFor("precios.success", () -> new File(xlsxDir, "precios.success").exists());
            // The absent row 2 produces no output line.
            assertEquals("CODE,NAME\r\n7501234567890,Leche\r\n2,\r\n", read(localFile("d-job2-xlsx")));
            waitFor("viejo.xls deleted", () -> !new File(xlsDir, "viejo.xls").exists());
            assertEquals("CODE,NAME\r\nA-1,1\r\n", read(localFile("d-job2-xls")));
        } finally {
            stop(xlsx, xls);
        }
    }
}
