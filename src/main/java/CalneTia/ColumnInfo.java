package CalneTia;

/**
 * A column: its name, java.sql.Types type, position and "other:..." properties.
 */
public class ColumnInfo extends ResultItem {
    private final String name;
    private final int type;
    private final int index;

    public ColumnInfo(String name, int type, int index) {
        this.name = name;
        this.type = type;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public int getScale() {
        return StringUtil.isNullOrEmpty(getProperty("scale")) ? 0 : Integer.parseInt(getProperty("scale"));
    }

    public String getProperty(String name) {
        return getAttribute(name);
    }

    public boolean isKey() {
        return StringUtil.toBoolean(getProperty("key"), false);
    }
}
