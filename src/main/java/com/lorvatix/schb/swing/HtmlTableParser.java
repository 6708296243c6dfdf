package com.lorvatix.schb.swing;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

public class HtmlTableParser {

    public static final String TR = "<tr";
    public static final String TD = "<td";
    public static final String TH = "<th";
    public static final String TD_END = "</td>";
    public static final String TH_END = "</th>";

    /**
     * Null until reset() or parse() has run; getTable, getTables and size need one of them first.
     */
    private ArrayList<DefaultTableModel> tables;

    public HtmlTableParser() {
    }

    /**
     * Clears all data from this parser.
     */
    public void reset() {
        tables = new ArrayList<DefaultTableModel>(1);
    }

    /**
     * Parses all HTML tables from a given <code>htmlContent</code> by
     * tokening them into a list of <code>DefaultTableModel</code>s.
     *
     * @param htmlContent The raw HTML content. The contents must at least
     * include a table tag (start and end), otherwise the parse has no effect.
     */
    public void parse(String htmlContent) {
        reset();
        int idxTable;
        int endTable;
        // traverse html file and parse out all tables
        for (int i = 0; i < htmlContent.length(); i++) {
            // Tag matching is case-sensitive, so only lowercase table, tr, td and th tags are
            // found.
            idxTable = htmlContent.indexOf("<table", i);
            endTable = htmlContent.indexOf("</table>", idxTable);
            if (idxTable >= 0 && endTable > 0) {
                DefaultTableModel table = parseTable(htmlContent, idxTable, endTable);
                // Tables without a qualifying data row are dropped, so a header-only table never
                // appears in the list.
                if (table.getRowCount() > 0) {
                    tables.add(table);
                }
                // Resume after this table's closing tag; the loop increment moves one position
                // further.
                i = endTable;
            }
        }
    }

    /**
     * Parses a single HTML table into a <code>DefaultTableModel</code>.
     *
     * @param htmlContent Raw HTML content.
     * @param start Start index in the content to begin searching from.
     * @param end End index in the content.
     * @return The parsed table model of that table, which is empty if no
     * <code>&lt;td&gt;</code> or <code>&lt;th&gt;</code> rows are found.
     */
    public DefaultTableModel parseTable(String htmlContent, int start, int end) {
        // Both bounds must be non-negative, and start must come before end.
        if (start < 0 || end < 0) {
            throw new IllegalArgumentException();
        }
        if (start >= end) {
            throw new IllegalArgumentException("start >= end");
        }
        int idxTr, idxTrEnd, idxTh;
        final DefaultTableModel table = new DefaultTableModel();
        for (int i = start; i < end; i++) {
            // find beginning of table row element
            idxTr = htmlContent.indexOf(TR, i);
            // no more rows in this table
            if (idxTr < 0 || idxTr >= end) {
                break;
            }
            // search for opening <td> tag
            int nextTd = htmlContent.indexOf(TD, i);
            // advance search position to current row element
            i = idxTr;
            // If a <td> comes before the next <tr>, the row starts at that cell. This way cells
            // outside an explicit row are still read.
            if (nextTd < idxTr && nextTd != -1) {
                // adjust search range if <td> is found
                i = idxTr = nextTd - 1;
            }
            // find ending of table row element
            idxTrEnd = htmlContent.indexOf("</tr", i);
            // A following <tr> before this row's closing tag ends the row early, so rows without
            // </tr> are still separated.
            int nextTr = htmlContent.indexOf(TR, i + 1);
            // ending tag may not be present
            if (idxTrEnd < 0) {
                // Without a closing tag, the row runs to the end of the content.
                idxTrEnd = htmlContent.length();
            }
            if (nextTr < idxTrEnd && nextTr > i) {
                idxTrEnd = nextTr - 1;
            }
            // cell container
            idxTh = htmlContent.indexOf(TH, i);
            Vector<String> row = new Vector<String>();
            // A <th> inside the row makes it a header row. Its cells become the column names and
            // replace any earlier ones.
            if (idxTh >= 0 && idxTh > idxTr && idxTh < idxTrEnd) {
                i = parseRow(htmlContent, TH, i, idxTrEnd, row);
                table.setColumnIdentifiers(new Vector<String>(row));
            } else {
                i = parseRow(htmlContent, TD, i, idxTrEnd, row);
                // only add if >= 11 columns
                if (!row.isEmpty() && row.size() >= 11) {
                    // Widens the table to its longest row. DefaultTableModel pads shorter rows
                    // with null.
                    if (row.size() > table.getColumnCount()) {
                        table.setColumnCount(row.size());
                    }
                    table.addRow(row);
                }
            }
        }
        return table;
    }

    private int parseRow(String htmlContent, String tag, int i, int end, Vector<String> row) {
        // match table cells to tag
        String endTag = tag == TD ? TD_END : TH_END;
        int idxCellEnd;
        for (; i < end; i = idxCellEnd) {
            int idx = htmlContent.indexOf(tag, i);
            // no more cells
            if (idx < 0) {
                break;
            }
            // A cell tag past the row end belongs to the next row. Returning end makes the caller
            // continue from there.
            if (idx > end) {
                i = end;
                break;
            }
            int idxCell = htmlContent.indexOf(">", idx);
            if (idxCell < 0) {
                break;
            }
            idxCellEnd = htmlContent.indexOf(endTag, idxCell);
            if (idxCellEnd < 0) {
                // An unclosed cell runs to the end of the content.
                idxCellEnd = htmlContent.length();
            }
            // substring cell contents and clean them with regexp
            String cellContent =
                htmlContent.substring(idxCell + 1, idxCellEnd).replaceAll("\\<.*?\\>", "").trim();
            row.add(cellContent);
        }
        // Returns the position after the last cell read, so parseTable resumes from there.
        return i;
    }

    /**
     * Same as <code>tables.get(index)</code>.
     * @param index The index of the table.
     * @return The table model at that index.
     */
    public DefaultTableModel getTable(int index) {
        return tables.get(index);
    }

    public List<DefaultTableModel> getTables() {
        return tables;
    }

    /**
     * @return The number of table models in the list.
     */
    public int size() {
        return tables.size();
    }
}
