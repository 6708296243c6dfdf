/*
 * Holds CSV parsing options as a mutable bean and turns them into configured JavaCSV readers and
 * writers. Setters only store values. Nothing reaches a reader or writer until getCsvReader or
 * getCsvWriter copies the current fields onto a new instance, so later changes do not affect one
 * already built. doPreview builds a reader the same way and loads at most the first 100 records
 * into a Swing table model. The file must be set before reading.
 */
package com.lorvatix.csv;

import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.DefaultTableModel;

public class CSVConfig {

    /**
     * One-based codes kept in escapeMode and passed unchanged to the reader and writer; the public
     * accessors shift them to zero-based.
     */
    public static final int ESCAPE_MODE_DOUBLED = 1;
    public static final int ESCAPE_MODE_BACKSLASH = 2;
    private char textQualifier = '"';
    private boolean trimWhitespace = true;
    private boolean useTextQualifier = true;
    private char delimiter = ',';
    /**
     * Compared against the reader's or writer's own record delimiter, so the setter there is
     * called only when the two differ.
     */
    private char recordDelimiter = 0;
    /**
     * Passed to the reader only while useComments is true, but always passed to the writer.
     */
    private char comment = '#';
    private boolean useComments = false;
    private int escapeMode = ESCAPE_MODE_DOUBLED;
    private boolean safetySwitch = true;
    private boolean skipEmptyRecords = true;
    private boolean captureRawRecord = true;
    /**
     * Default encoding for both reading and writing until setCharset replaces it.
     */
    private Charset charset = Charset.forName("ISO-8859-1");
    private File file;

    public boolean isCaptureRawRecord() {
        return captureRawRecord;
    }

    public void setCaptureRawRecord(boolean captureRawRecord) {
        this.captureRawRecord = captureRawRecord;
    }

    public char getComment() {
        return comment;
    }

    public void setComment(char comment) {
        this.comment = comment;
    }

    public char getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Returns the zero-based form, so the default ESCAPE_MODE_DOUBLED reads back as 0 and
     * ESCAPE_MODE_BACKSLASH as 1.
     */
    public int getEscapeMode() {
        return escapeMode - 1;
    }

    // The mode is given zero-based here but stored one-based as the CSV library expects.
    public void setEscapeMode(int escapeMode) {
        // Example: 0 becomes 1 (doubled) and 1 becomes 2 (backslash); 2 becomes 3 and -1 becomes
        // 0, and both are rejected before the field changes.
        escapeMode++;
        if (escapeMode != ESCAPE_MODE_DOUBLED && escapeMode != ESCAPE_MODE_BACKSLASH) {
            throw new IllegalArgumentException("Parameter escapeMode must be a valid value.");
        }
        this.escapeMode = escapeMode;
    }

    public char getRecordDelimiter() {
        return this.recordDelimiter;
    }

    public void setRecordDelimiter(char recordDelimiter) {
        this.recordDelimiter = recordDelimiter;
    }

    public boolean isSafetySwitch() {
        return safetySwitch;
    }

    public void setSafetySwitch(boolean safetySwitch) {
        this.safetySwitch = safetySwitch;
    }

    public boolean isSkipEmptyRecords() {
        return skipEmptyRecords;
    }

    public void setSkipEmptyRecords(boolean skipEmptyRecords) {
        this.skipEmptyRecords = skipEmptyRecords;
    }

    public char getTextQualifier() {
        return textQualifier;
    }

    public void setTextQualifier(char textQualifier) {
        this.textQualifier = textQualifier;
    }

    public boolean isTrimWhitespace() {
        return trimWhitespace;
    }

    public void setTrimWhitespace(boolean trimWhitespace) {
        this.trimWhitespace = trimWhitespace;
    }

    public boolean isUseComments() {
        return useComments;
    }

    public void setUseComments(boolean useComments) {
        this.useComments = useComments;
    }

    public boolean isUseTextQualifier() {
        return useTextQualifier;
    }

    public void setUseTextQualifier(boolean useTextQualifier) {
        this.useTextQualifier = useTextQualifier;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Opens a new input stream on the file on each call, and the caller must close the returned
     * reader. Throws FileNotFoundException when the file cannot be opened.
     */
    public CsvReader getCsvReader() throws FileNotFoundException {
        CsvReader reader = new CsvReader(new FileInputStream(file), delimiter, charset);
        if (reader.getRecordDelimiter() != recordDelimiter) {
            reader.setRecordDelimiter(recordDelimiter);
        }
        reader.setEscapeMode(escapeMode);
        reader.setCaptureRawRecord(captureRawRecord);
        reader.setSafetySwitch(safetySwitch);
        reader.setSkipEmptyRecords(skipEmptyRecords);
        reader.setTrimWhitespace(trimWhitespace);
        // When comments are off, the reader keeps its own comment settings untouched.
        if (useComments) {
            reader.setUseComments(useComments);
            reader.setComment(comment);
        }
        reader.setUseTextQualifier(useTextQualifier);
        reader.setTextQualifier(textQualifier);
        return reader;
    }
    
    /**
     * Applies only the delimiter, charset, record delimiter, escape mode, comment character and
     * text qualifier settings. Trimming, empty-record skipping, the safety switch and raw capture
     * apply only to the reader. The caller must close the writer to release the output stream.
     */
    public CsvWriter getCsvWriter(File output) throws FileNotFoundException {
        CsvWriter writer = new CsvWriter(new FileOutputStream(output), delimiter, charset);
        if (writer.getRecordDelimiter() != recordDelimiter) {
            writer.setRecordDelimiter(recordDelimiter);
        }
        writer.setEscapeMode(escapeMode);
        writer.setComment(comment);
        writer.setUseTextQualifier(useTextQualifier);
        writer.setTextQualifier(textQualifier);
        return writer;
    }

    /**
     * Replaces the model's content with a preview of the configured file. The first record fixes
     * the column count, and up to 99 more records follow, for 100 rows at most.
     */
    public void doPreview(DefaultTableModel model) {
        CsvReader in = null;
        try {
            in = getCsvReader();
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CSVConfig.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Cleared before the null check, so a file that fails to open leaves an empty table rather
        // than the previous preview.
        model.setRowCount(0);
        model.setColumnCount(0);

        if (in == null) {
            return;
        }

        try {
            // An empty file yields an empty model with zero columns.
            if (!in.readRecord()) {
                in.close();
                return;
            }
            // The column count comes from the first record only. DefaultTableModel fits later rows
            // to it, padding short rows with nulls and dropping extra values.
            model.setColumnCount(in.getColumnCount());
            model.addRow(in.getValues());
            // i counts the rows already added, so the loop ends after 100 rows or at the end of
            // input.
            for (int i = 1; i < 100 && in.readRecord(); i++) {
                model.addRow(in.getValues());
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Also reached after a read error, so the reader is closed on both paths.
        in.close();
    }
}
