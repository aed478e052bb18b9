/*
 * Turns query result rows into comma- or tab-separated text and streams it to the response one row
 * at a time. prepare must run first: it picks the separator from the requested format, sets a
 * download filename header and reads the rss-exclusion flag. The first writeRow builds the header
 * from that row's column names and records the kept columns in headerColumns. Every row, including
 * the first, is then rendered in that column order. Each call writes and flushes its text and then
 * empties the buffer.
 */
package CalneTia;

import java.util.Vector;

public class CsvTsvWriter extends ResultWriter {
  /**
   * 分隔符（逗号 或者 tab）
   */
  private char separator = ',';
  /**
   * 输出内容
   */
  private StringBuffer outputBuffer = new StringBuffer();

  /**
   * Set by prepare when the request carries ex_non_rss. While it is true, buildHeader drops every
   * column whose name prefix is "rss", so those columns never reach headerColumns or any row.
   */
  private boolean skipRss = false;
  /**
   * 标题列
   */
  private Vector headerColumns = null;
  /**
   * 行分隔符
   */
  private String lineSeparator = "\r\n";
  /**
   * 行计数
   */
  private int rowCount = 0;
  /**
   * 列名
   */
  private Vector columnNames;

  /**
   * A column is kept only if its name parses, it is not a skipped rss column, and includedColumns
   * is empty or holds its local name or "*". Each kept full name is appended to headerColumns,
   * which writeRow must create before calling this. Names that fail to parse are left out of both
   * the header and the rows.
   */
  private String buildHeader(DataRow row) throws QueryException {
    StringBuilder sb = new StringBuilder();

    if (useDefinedColumns)
      columnNames = getDefinedColumns();
    else
      columnNames = row.getColumnNames((String) null, false);

    boolean firstColumn = true;

    for (int i = 0; i < columnNames.size(); i++
      ) {
      String columnFullName = (String) columnNames.elementAt(i);

      QualifiedName name = RsbUtil.parseColumnName(columnFullName);

      if (name != null) {

        /*
         * skip RSS columns if the user has requested to exclude them.
         */
        if ((name.prefix != null)
          && (name.prefix.equals("rss"))
          && (skipRss)) {
          continue;
        } else if ((includedColumns.size() <= 0) || (includedColumns.containsKey(name.localName)) || (includedColumns.containsKey("*"))) {
          // The separator goes only between kept columns, so a skipped column never leaves an
          // empty field.
          if (firstColumn == false) {
            sb.append(separator);
          } else {
            firstColumn = false;
          }

          headerColumns.add(columnFullName);

          appendColumnName(sb, name, i);
        }
      }
    }

    // The header already ends with the line separator, so writeRow adds one only before rows after
    // the first.
    sb.append(lineSeparator);

    return sb.toString();
  }

  private void appendColumnName(StringBuilder sb, QualifiedName name, int columnIndex) {


    String columnName = name.localName;

    if (!useRawColumnNames)
      columnName = StringUtil.defaultIfEmpty(getColumnAlias(name.localName), columnName);

    // columnIndex is the position in the full column list, not among the kept columns. Only a
    // first column named ID, or one starting with ID_, is lowercased; for example, ID_Key becomes
    // id_key.
    if (columnIndex == 0 && (columnName.equals("ID") || columnName.startsWith("ID_"))) {
      columnName = columnName.toLowerCase();
    }

    sb.append(escapeCsv(columnName));

  }

  /**
   * Writes one field per headerColumns entry, in header order, with no trailing line separator.
   */
  private String buildRow(DataRow row) throws QueryException {
    StringBuilder sb = new StringBuilder();

    for (int colIndex = 0; colIndex < headerColumns.size(); colIndex++) {
      if (colIndex != 0) {
        sb.append(separator);
      }
      sb.append(
        formatColumn(row, (String) headerColumns.elementAt(colIndex))
      );
    }
    return sb.toString();
  }

  private String formatColumn(DataRow row, String columnName) throws QueryException {
    String format = getColumnFormat(columnName);
    String val = joinWords(row.getValues(columnName, true));

    // The column format is applied only when both the format and the joined value are non-empty;
    // the value is escaped either way.
    if (!(StringUtil.isNullOrEmpty(format)) && !(StringUtil.isNullOrEmpty(val))) {
      val = formatValue(val, format);
    }

    val = escapeCsv(val);

    return val;
  }

  /**
   * Quotes the value only when it contains the current separator or a double quote, and doubles
   * each inner quote. CR and LF are always removed, never quoted. With a comma separator, say
   * "hi", bob becomes "say ""hi"", bob".
   */
  private String escapeCsv(String val) {
    String retval = "";

    boolean hasSeparator = false;
    boolean hasQuote = false;

    if (val.indexOf(separator) != -1) hasSeparator = true;
    if (val.indexOf('"') != -1) hasQuote = true;

    if (hasSeparator || hasQuote) {
      retval = retval + "\"";
    }

    for (int pos = 0; pos < val.length(); pos++) {
      char ch = val.charAt(pos);

      if (ch == '"') {
        retval = retval + "\"\"";
      } else if (ch != '\r' && ch != '\n') {
        retval = retval + ch;
      }
    }

    if (hasSeparator || hasQuote) {
      retval = retval + "\"";
    }

    return retval;
  }

  @Override
  public void writeRow(RequestContext request, DataRow row) throws QueryException {
    // Output therefore reads header, CRLF, row1, CRLF, row2, with no trailing separator.
    if (rowCount != 0) {
      outputBuffer.append(lineSeparator);
    }

    // headerColumns must exist before buildHeader adds to it; its being non-null also marks the
    // header as already written.
    if (headerColumns == null) {
      headerColumns = new Vector();

      outputBuffer.append(buildHeader(row));
    }

    outputBuffer.append(buildRow(row));

    rowCount++;

    sendOutput(request);
  }

  /**
   * After writing and flushing, the buffer is replaced whether or not an output stream was
   * present, so no text carries over to the next row. Any failure is rethrown as a QueryException
   * with the error description.
   */
  protected void sendOutput(RequestContext request) throws QueryException {
    try {
      byte[] bytes = TextEncoding.toBytes(outputBuffer.toString());

      if (request.output != null) {
        request.output.write(bytes);
        request.output.flush();
      }

      outputBuffer = new StringBuffer();

    } catch (Exception ex) {
      throw new QueryException("rsb:console_repsonse", "Unable to write csv/tsv to the response." +
        "The write failed because of the following error." + ErrorUtil.describe(ex));
    }
  }

  /**
   * Null gives an empty string, a single element is returned as is, and several elements are
   * joined by single spaces, e.g. [New, York] gives New York.
   */
  private String joinWords(Vector words) {

    String value = "";

    if (words != null) {
      if (words.size() == 1) {
        value = (String) words.elementAt(0);
      } else {
        for (int i = 0; i < words.size(); i++) {
          if (i != 0) {
            value = value + " ";
          }
          value = value + (String) words.elementAt(i);
        }
      }
    }

    return value;
  }

  @Override
  public void prepare(RequestContext request) throws QueryException {
    super.prepare(request);


    String format = request.requestUri.format;

    if (RsbUtil.hasParameter("ex_non_rss", request.requestUri)) {
      skipRss = true;
    }

    // look for the filename
    String filename = null;
    String defaultFilename = null;

    if (RsbUtil.hasParameter("filename", request.requestUri)) {
      String queryStr = request.requestUri.query;
      // The start skips the word "filename" and the one character after it. The end is the next
      // tab (character code 9), or the end of the query when no tab follows.
      int index1 = queryStr.indexOf("filename") + 9;
      int index2 = queryStr.indexOf(9, index1);

      if (index2 > index1) {
        filename = queryStr.substring(index1, index2);
      } else {
        filename = queryStr.substring(index1);
      }
    } else {
      defaultFilename = request.getFeed().getProperty("rss:title");
    }

    // Any format other than csv falls to the tab-separated branch. The name is the explicit
    // filename as given (no extension added), else the feed title plus the extension, else the
    // rssbus default. Content-Disposition is set only when an _httpheaders object exists.
    if (format.equals("csv")) {

      String name = "rssbus.csv";

      if (filename != null) {
        name = filename;
      } else if (defaultFilename != null) {
        name = defaultFilename + ".csv";
      }

      if (request.getObject("_httpheaders") != null)
        request.getObject("_httpheaders").setHeader("Content-Disposition", "attachment; filename=" + name);

      separator = ',';

    } else {

      String name = "rssbus.tsv";

      if (filename != null) {
        name = filename;
      } else if (defaultFilename != null) {
        name = defaultFilename + ".tsv";
      }

      if (request.getObject("_httpheaders") != null)
        request.getObject("_httpheaders").setHeader("Content-Disposition", "attachment; filename=" + name);

      separator = '\t';
    }

    // look for the columnnames
    String columnnames = null;

    if (RsbUtil.hasParameter("columnnames", request.requestUri)) {
      String queryStr = request.requestUri.query;
      // Parsed like filename: it starts after "columnnames" and one more character, and runs to
      // the next tab or the end of the query.
      int index1 = queryStr.indexOf("columnnames") + 11 +
        1;
      int index2 = queryStr.indexOf(9, index1);

      if (index2 > index1) {
        columnnames = queryStr.substring(index1, index2);
      } else {
        columnnames = queryStr.substring(index1);
      }
    }

    // A non-blank list is split on commas and each entry is lowercased; for example, Id,Name gives
    // id and name.
    if (!StringUtil.isBlank(columnnames)) {
      columnNames = new Vector();
      String[] colNames = StringUtil.split(columnnames, true,
        ',');

      for (String name : colNames) {
        columnNames.add(name.toLowerCase());
      }
    }
  }
}
