/*
 * Fits text into fixed-width lines for printed documents. The align methods cut a string that is
 * longer than the width. Otherwise they pad it with a fill string to exactly the width. The list
 * variant first splits each entry on newlines. splitStringToRowList breaks a long line into Text
 * rows at spaces, using getNextString to find each cut, and the Text overload copies size and
 * style onto every piece.
 */
package ru.vallera.pos.fiscalprinter.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.datastruct.documents.Row;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.templates.parser.Aligns;

public class StringAlignFormatter {

    public static String alignCenter(String str, String fillLineValue, int len) {
        return str.length() > len ? str.substring(0, len) : StringUtils.center(str, len, fillLineValue);
    }

    /**
     * Null or empty input comes back as the same object. Otherwise the result holds one line per
     * newline-separated piece, so it can be longer than the input.
     */
    public static List<String> alignCenter(List<String> strList, String fillLineValue, int len) {
        if (strList == null || strList.isEmpty()) {
            return strList;
        }
        List<String> formateList = new ArrayList<>(strList.size());
        for (String str : strList) {
            for (String s : str.split("\n")) {
                formateList.add(alignCenter(s, fillLineValue, len));
            }
        }

        return formateList;
    }

    public static String alignRight(String str, String fillLineValue, int len) {
        return str.length() > len ? str.substring(0, len) : StringUtils.leftPad(str, len, fillLineValue);
    }

    public static String alignLeft(String str, String fillLineValue, int len) {
        return str.length() > len ? str.substring(0, len) : StringUtils.rightPad(str, len, fillLineValue);
    }

    public static List<Row> splitStringToRowList(String line, int width){
        return splitStringToRowList(line, width, Aligns.LEFT);
    }

    /**
     * Splits a text row like its value; the pieces keep the row's size and style.
     */
    public static List<Row> splitStringToRowList(Text text, int width, Aligns alignment){
        List<Row> rows = splitStringToRowList(text.getValue(), width, alignment);
        // The cast holds because the String overload builds every row as a Text.
        for (Row row : rows) {
            ((Text) row).setSize(text.getSize());
            ((Text) row).setStyle(text.getStyle());
        }
        return rows;
    }

    public static List<Row> splitStringToRowList(String line, int width, Aligns alignment){
        List<Row> rows = new ArrayList<>();
        int row_width;
        // Example with width 8 and "hello world foo": the cut falls at the space at index 5,
        // giving "hello". Trimming leaves "world foo", which cuts at 5 into "world". Then "foo"
        // fits whole, so there are three rows.
        do {
            row_width = getNextString(line, width);
            String s = line.substring(0, row_width);

            switch (alignment){
                case RIGHT:
                    s = StringUtils.right(s,width);
                    break;
                case CENTER:
                    s = StringUtils.center(s,width);
                    break;
            }

            rows.add(new Text(s));
            if(!rows.isEmpty()){
                line = line.substring(row_width).trim();
            } else {
                line = line.substring(row_width);
            }
        } while (!StringUtils.isBlank(line));

        return rows;
    }

    /**
     * Scans from maxLenght back to index 0 for a space and returns its index as the cut. If the
     * line is no longer than maxLenght, it returns the whole length. If no space is found, it cuts
     * hard at maxLenght.
     */
    private static int getNextString(String line, int maxLenght){
        for (int i = maxLenght; i >= 0; i--) {
            if (i >= line.length()) {
                return line.length();
            } else if (line.charAt(i) == ' ')
                return i;
        }
        return maxLenght;
    }

}
