package com.dorvodor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * A table read from comma-separated text. Row 0 is the header line; the data
 * rows are numbered 1 to getTotalRows(). Blank lines are skipped. A cell may
 * be quoted with '"' to hold commas; '""' inside quotes stands for one '"'.
 */
public class CSV {

    private ArrayList rows = new ArrayList();

    /**
     * Read a whole table and close the reader.
     * @param in The text to read.
     * @return The table.
     * @throws IOException if the text cannot be read.
     */
    public static CSV parse(Reader in) throws IOException {
        CSV csv = new CSV();
        BufferedReader reader = new BufferedReader(in);
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    csv.rows.add(parseLine(line));
                }
            }
        } finally {
            reader.close();
        }
        return csv;
    }

    private static ArrayList parseLine(String line) {
        ArrayList cells = new ArrayList();
        StringBuffer cell = new StringBuffer();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                cell.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        cells.add(cell.toString());
        return cells;
    }

    /**
     * @return The number of data rows (the header line not counted).
     */
    public int getTotalRows() {
        return Math.max(rows.size() - 1, 0);
    }

    /**
     * @param i The row number: 0 for the header, 1 to getTotalRows() for data.
     * @return The row's cells, as Strings.
     */
    public ArrayList getRow(int i) {
        return (ArrayList) rows.get(i);
    }
}
