/*
 * Drives CsvTsvWriter through prepare and writeRow with two rows, then checks the text written and
 * the Content-Disposition value it sets. The cases cover the format, a file name taken from the
 * query, the feed title or a default name, dropping the title column, choosing and renaming
 * columns through query options, and an output stream that fails on write.
 */
package CalneTia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import org.junit.jupiter.api.Test;

class CsvTsvWriterTest {
    final MultiValueMap headers = new MultiValueMap();

    /** Output (null: in memory) and Content-Disposition values. */
    String write(String format, String query, String title, OutputStream out) throws Exception {
        // A null stream means writing to memory, so the written text can be asserted.
        out = out == null ? new ByteArrayOutputStream() : out;
        RequestContext r = new RequestContext(format, query, out);
        // The writer reports its headers into this shared map.
        r.objects.put("_httpheaders", headers);
        if (title != null)
            r.getFeed().setProperty("rss:title", title);
        CsvTsvWriter w = new CsvTsvWriter();
        w.prepare(r);
        // The first name holds a comma and quotes, the second a CR LF; the expected outputs show
        // the first quoted with its quotes doubled and the line break removed.
        for (String name : new String[] {"a,\"b\"", "x\r\ny"}) {
            DataRow row = new DataRow();
            row.add("ID", "1");
            row.add("Name", name);
            row.add("rss:title", "t");
            row.add("Tags", "p");
            // Two Tags values in one row are written joined by a space, "p q".
            row.add("Tags", "q");
            w.writeRow(r, row);
        }
        // For the in-memory stream, toString gives the written text.
        return out + " " + headers.getValues("Content-Disposition");
    }

    @Test
    void writesCsvAndTsvNamedAsAsked() throws Exception {
        assertEquals("id,Name,title,Tags\r\n1,\"a,\"\"b\"\"\",t,p q\r\n1,xy,t,p q [attachment; filename=out.csv]",
            write("csv", "filename=out.csv\tcolumnnames=*", "Tasks", null));
        assertEquals("id\tName\ttitle\tTags\r\n1\t\"a,\"\"b\"\"\"\tt\tp q\r\n1\txy\tt\tp q [attachment; filename=Tasks.tsv]",
            write("tsv", "", "Tasks", null));
        assertEquals("id,Name,Tags\r\n1,\"a,\"\"b\"\"\",p q\r\n1,xy,p q [attachment; filename=rssbus.csv]",
            write("csv", "ex_non_rss", null, null));
        assertEquals("title\tLabels\r\nt\tp q\r\nt\tp q [attachment; filename=rssbus.tsv]",
            write("tsv", "columnnames=TAGS, title\talias:Tags=Labels", null, null));
    }

    @Test
    void failingOutputGivesTheCodesError() {
        // Every write throws, so prepare or writeRow must surface the IOException as a
        // QueryException that keeps its message.
        QueryException e = assertThrows(QueryException.class, () -> write("csv", "", null, new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        }));
        assertEquals("rsb:console_repsonse", e.getSQLState());
        assertTrue(e.getMessage().endsWith("disk full"));
    }
}
