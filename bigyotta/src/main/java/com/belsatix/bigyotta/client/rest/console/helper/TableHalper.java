/*
 * Prints console output in three forms: a six-column table of uploads, a single-column table of
 * file paths, and a plain list of files added to an upload. Each table method builds a fresh table
 * with a rule line under every row. It renders with the UTF light theme and writes the result to
 * standard output.
 */
package com.belsatix.bigyotta.client.rest.console.helper;

import com.belsatix.bigyotta.client.common.model.response.DirectoryTreeResponse;
import com.belsatix.bigyotta.client.common.model.response.UploadTableResponse;

import de.vandermeer.asciitable.v2.V2_AsciiTable;
import de.vandermeer.asciitable.v2.render.V2_AsciiTableRenderer;
import de.vandermeer.asciitable.v2.render.WidthLongestLine;
import de.vandermeer.asciitable.v2.render.WidthLongestWord;
import de.vandermeer.asciitable.v2.themes.V2_E_TableThemes;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TableHalper {

    public void printUploadsTable(List<UploadTableResponse> uploads) {
        V2_AsciiTable at = new V2_AsciiTable();
        at.addRule();
        // The padding array has one zero for each of the six cells. Its length matches the number
        // of columns in the row.
        at.addRow("File #", "Title", "Status", "Progress", "Speed", "TimeLeft").setPadding(new int[]{0, 0, 0, 0, 0, 0});
        at.addRule();

        // An empty list gets one placeholder row with its message in the last column, so the table
        // still has a body. The loop below then adds nothing.
        if (uploads.isEmpty()) {
            at.addRow(null, null, null, null, null, "There is no uploads").setPadding(new int[]{0, 0, 0, 0, 0, 0});
            at.addRule();
        }
        uploads.stream().forEach(upload -> {
            at.addRow(upload.getId(), upload.getTitle(), upload.getStatus(), upload.getProgress(), upload.getSpeed(), upload.getTimeLeft()).setPadding(new int[]{0, 0, 0, 0, 0, 0});
            at.addRule();
        });
        V2_AsciiTableRenderer rend = new V2_AsciiTableRenderer();
        rend.setTheme(V2_E_TableThemes.UTF_LIGHT.get());
        WidthLongestLine widthLongestLine = new WidthLongestLine();
        // Each add sets the minimum and maximum width of the next column in order. The id column
        // gets 5 to 10 characters and the other five get 10 to 20, so the six entries match the
        // six columns.
        widthLongestLine.add(5, 10);
        widthLongestLine.add(10, 20);
        widthLongestLine.add(10, 20);
        widthLongestLine.add(10, 20);
        widthLongestLine.add(10, 20);
        widthLongestLine.add(10, 20);
        rend.setWidth(widthLongestLine);
        System.out.println(rend.render(at));
    }

    public void printFileList(List<DirectoryTreeResponse> directoryTreeEntities) {
        V2_AsciiTable at = new V2_AsciiTable();
        at.addRule();
        at.addRow("File path").setPadding(new int[]{0});
        at.addRule();

        directoryTreeEntities.stream().forEach(file -> {
            at.addRow(file.getFilePath()).setPadding(new int[]{0});
            at.addRule();
        });
        V2_AsciiTableRenderer rend = new V2_AsciiTableRenderer();
        rend.setTheme(V2_E_TableThemes.UTF_LIGHT.get());
        // The single column takes the width of the longest word in its cells, so a long path sets
        // the table width.
        rend.setWidth(new WidthLongestWord());
        System.out.println(rend.render(at));
    }

    /**
     * Prints a heading and then each file name on its own line, with no table formatting.
     */
    public void printCreateUpload(List<String> uploads) {
        System.out.println("Files added to upload");
        uploads.stream().forEach(file -> {
            System.out.println(file);
        });
    }
}
