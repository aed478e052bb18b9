/*
 * Runs the driver end to end through DriverManager against ProjectsServer, which is started with
 * port 0 and then asked for its port. seed creates portals, projects, tasks and a few fixed rows
 * over plain POSTs, keeping their ids in static fields that later assertions use to build expected
 * request lines. conn is bound to project alpha. Each test runs SQL through JDBC and checks both
 * the rows returned and, through sent and last, the request line the server logged last. The
 * server and its data are shared by every test, so counts asserted in one test depend on what the
 * others leave behind.
 */
package CalneTia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.*;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.ProjectsServer;

/** The driver as a JDBC tool uses it, against the stand-in service. */
class DriverTest {
    static ProjectsServer server;
    static String base, acme, beta, alpha, betaProject, gamma;
    static Connection conn;

    static String post(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.noBody()).build();
        JSONObject json = new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
        // Expects a single top-level key whose array's first object carries the id:
        // {"items":[{"id":"7"}]} gives "7".
        return json.getJSONArray(json.keys().next()).getJSONObject(0).getString("id");
    }

    @BeforeAll
    static void seed() throws Exception {
        // Port 0 lets the server pick a free port, and base is built from the port it reports.
        server = ProjectsServer.start(0);
        base = "http://localhost:" + server.port() + "/";
        acme = post("restapi/portals/?name=Acme");
        beta = post("restapi/portals/?name=Beta%20Corp");
        // alpha and betaProject belong to Acme and gamma to Beta Corp; the groups g1 and g3 feed
        // the Group IN test, where only g1 matches.
        alpha = post("restapi/portal/" + acme + "/projects/?name=Alpha%20One&group=g1");
        betaProject = post("restapi/portal/" + acme + "/projects/?name=Beta&group=g3");
        gamma = post("restapi/portal/" + beta + "/projects/?name=Gamma");
        String tasks = "restapi/portal/" + acme + "/projects/" + alpha + "/tasks/";
        // Posts id=9 to Acme's teams and to alpha's entity properties, so later updates that name
        // Id 9 have a row to change.
        for (String items : new String[] {"restapi/portal/" + acme + "/teams/", tasks.replace("tasks", "entityproperties")})
            post(items + "?id=9");
        // Two open tasks and one done; Plan is the only one both open and high.
        post(tasks + "?name=Plan&status=open&priority=high");
        post(tasks + "?name=Build&status=open&priority=low");
        post(tasks + "?name=Ship&status=done&priority=high");
        // 150 tasks give betaProject more than one page of 100, for the paging test.
        for (int i = 0; i < 150; i++) {
            post("restapi/portal/" + acme + "/projects/" + betaProject + "/tasks/?name=T" + i);
        }
        // Binds conn to alpha, so tables scoped to a project read alpha's rows.
        conn = connect(";ProjectId=" + alpha);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static Connection connect(String more) throws SQLException {
        // With more empty the connection names no project; more can add pairs such as
        // ";ProjectId=" + alpha.
        return DriverManager.getConnection("jdbc:zohoprojects:URL=" + base + more);
    }

    static List<String> column(Connection c, String sql) throws SQLException {
        return column(c.createStatement().executeQuery(sql));
    }

    /** Runs the statement and gives the request line the service received last. */
    static String sent(String sql) throws SQLException {
        // The SQL may return rows or not; only the logged request matters.
        conn.createStatement().execute(sql);
        return last();
    }

    static String last() {
        // Entries look like "GET /path?query", and the newest one is at the end.
        return server.log.get(server.log.size() - 1);
    }

    static void fails(String sql, String message) {
        SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().execute(sql));
        // The message is passed as the failure text, so a mismatch shows what was actually thrown.
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    @Test
    void selectsProjectsAndNamesAMissingTable() throws Exception {
        try (Connection c = connect("")) {
            assertEquals(List.of("Alpha One", "Beta"), column(c, "SELECT Name FROM Projects"));
            SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT * FROM NoSuchTable"));
            assertTrue(e.getMessage().contains("NoSuchTable"));
            // Unparsable SQL fails already in nativeSQL.
            assertThrows(SQLException.class, () -> c.nativeSQL("SELECT FROM WHERE"));
        }
    }

    @Test
    void pushesConditionsAndFiltersTheRest() throws Exception {
        // An equality on Status travels to the server as the parameter status=open.
        assertEquals(List.of("Plan", "Build"), column(conn, "SELECT Name FROM Tasks WHERE Status = 'open'"));
        assertTrue(last().contains("status=open"));
        // With an OR in the WHERE, priority is not sent, yet only Plan comes back, so the rows are
        // filtered after the response.
        assertEquals(List.of("Plan"), column(conn, "SELECT Name FROM Tasks WHERE Priority = 'high' AND (Status = 'open' OR Name = 'x')"));
        assertFalse(last().contains("priority"));
        // How an IN list is encoded depends on the table: a comma list for Tasks, a JSON array for
        // Bugs.
        assertTrue(sent("SELECT * FROM Tasks WHERE Status IN ('open', 'done')").contains("status=open,done"));
        assertTrue(sent("SELECT * FROM Bugs WHERE Severity IN ('major', 'minor')").contains("severity=[\"major\",\"minor\"]"));
        // The Projects group filter is sent inside a json_string parameter, and only Alpha One's
        // g1 matches.
        assertEquals(List.of("Alpha One"), column(conn, "SELECT Name FROM Projects WHERE Group IN ('g1', 'g2')"));
        assertTrue(last().contains("json_string={\"filter\":{\"group\":[\"g1\",\"g2\"]}}"));
        column(conn, "SELECT * FROM Tasks WHERE StartDate = '2026-01-05' AND CreatedTime = '2026-01-05 10:00:00' AND Phase = 'beta'");
        // Timestamp filters go out as epoch milliseconds in the JVM's default zone, so the
        // expected value is computed the same way; dates go out as MM-dd-yyyy.
        long millis = LocalDateTime.of(2026, 1, 5, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertTrue(last().contains("start_date=01-05-2026") && last().contains("created_time=" + millis)
                && last().contains("custom_fields={\"UDF_CHAR1\":\"beta\"}"));
        // TeamId becomes part of the path, and the connection's project is added as projid.
        column(conn, "SELECT * FROM TeamUsers WHERE TeamId = '5'");
        assertTrue(last().matches("GET /restapi/portal/" + acme + "/teams/5/users/\\?.*projid=" + alpha + ".*"));
    }

    @Test
    void sortsAndPages() throws Exception {
        // ORDER BY on Name is passed on as sort_column and sort_order.
        assertEquals(List.of("Ship", "Plan", "Build"), column(conn, "SELECT Name FROM Tasks ORDER BY Name DESC"));
        assertTrue(last().contains("sort_column=name&sort_order=descending"));
        // Ordering by Status then Name gives Ship (done), then Build and Plan (open).
        assertEquals(List.of("Ship", "Build", "Plan"), column(conn, "SELECT Name FROM Tasks ORDER BY Status, Name"));
        try (Connection c = connect(";ProjectId=" + betaProject)) {
            List<String> ids = column(c, "SELECT Id FROM Tasks");
            assertEquals(150, ids.size());
            // The last request starts the second page at 101, so all 150 rows took two pages of up
            // to 100.
            assertTrue(last().contains("index=101&range=100"));
            // An Id condition returns one row without paging parameters.
            assertEquals(1, column(c, "SELECT Id FROM Tasks WHERE Id = '" + ids.get(7) + "'").size());
            assertFalse(last().contains("index="));
        }
    }

    @Test
    void requiredConditionsAndCustomDates() throws Exception {
        // Timelogs cannot be read without a ViewType condition.
        fails("SELECT * FROM Timelogs", "Missing ViewType condition for table Timelogs");
        // With only ViewType, date defaults to today in MM-dd-yyyy.
        assertTrue(sent("SELECT * FROM Timelogs WHERE ViewType = 'month'").contains("date=" + LocalDate.now().format(DateTimeFormatter.ofPattern("MM-dd-yyyy"))));
        // custom_date with both dates puts them into a single custom_date parameter.
        assertTrue(sent("SELECT * FROM MyTimelogs WHERE ViewType = 'custom_date' AND StartDate = '2026-01-01' AND EndDate = '2026-01-31'").contains("custom_date={start_date: 01-01-2026, end_date: 01-31-2026}"));
        // custom_date without EndDate fails before any request.
        fails("SELECT * FROM Timelogs WHERE ViewType = 'custom_date' AND StartDate = '2026-01-01'", "must be specified");
    }

    @Test
    void insertsUpdatesAndDeletes() throws Exception {
        Statement s = conn.createStatement();
        // The insert reports one row. In the body, the timestamp goes out as an ISO date-time with
        // an offset, not the epoch milliseconds that filters use.
        assertEquals(1, s.executeUpdate("INSERT INTO Tasks (Name, StartDate, CreatedTime) VALUES ('Test', '2026-02-03', '2026-02-03 04:05:06')"));
        assertTrue(last().contains("start_date=02-03-2026") && last().matches(".*created_time=2026-02-03T04:05:06[+-Z].*"));
        String id = column(conn, "SELECT Id FROM Tasks WHERE Name = 'Test'").get(0);
        s.executeUpdate("UPDATE Tasks SET Name = 'Tested' WHERE Id = '" + id + "'");
        assertEquals(List.of("Tested"), column(conn, "SELECT Name FROM Tasks WHERE Id = '" + id + "'"));
        s.executeUpdate("DELETE FROM Tasks WHERE Id = '" + id + "'");
        // After the delete, only the three seeded tasks remain, which sortsAndPages also counts
        // on.
        assertEquals(3, column(conn, "SELECT Id FROM Tasks").size());
        // Updating an Id the server lacks surfaces its "not found" error.
        fails("UPDATE Tasks SET Status = 'x' WHERE Id = '9999'", "not found");
        s.executeUpdate("INSERT INTO Projects (Name) VALUES ('Delta')");
        // The new project is listed third, after the two seeded ones, so deleting that Id restores
        // the original two.
        s.executeUpdate("DELETE FROM Projects WHERE Id = '" + column(conn, "SELECT Id FROM Projects").get(2) + "'");
        assertEquals(List.of("Alpha One", "Beta"), column(conn, "SELECT Name FROM Projects"));
        // Each validation failure below must be caught before any request is sent, which the
        // unchanged log size at the end proves.
        int sent = server.log.size();
        // UPDATE and DELETE need a condition on the key column Id, INSERT needs a name, and Id
        // cannot be inserted.
        fails("UPDATE Tasks SET Status = 'closed' WHERE Name = 'Ship'", "UPDATE on table 'Tasks' needs a condition on its key column 'Id'.");
        fails("DELETE FROM Tasks WHERE Status = 'done'", "DELETE on");
        fails("INSERT INTO Tasks (Status) VALUES ('open')", "name is required for insertion.");
        fails("INSERT INTO Tasks (Name, Id) VALUES ('a', '1')", "Column 'Id' in table 'Tasks' can not be inserted!");
        assertEquals(sent, server.log.size());
        // Teams tells insert from update through an action parameter.
        assertTrue(sent("INSERT INTO Teams (Name) VALUES ('Core')").contains("action=add"));
        assertTrue(sent("UPDATE Teams SET Name = 'Ops' WHERE Id = '9'").contains("action=edit"));
        // 15:30 is split into a date, a 12-hour hour of 03, minutes 30 and pm.
        assertTrue(sent("INSERT INTO Events (Title, ScheduledOn) VALUES ('Demo', '2026-03-04 15:30:00')").contains("ampm=pm&date=03-04-2026&hour=03&minutes=30"));
        // Tags are posted under /api/v3/ as a JSON array of objects whose keys are snake_case,
        // such as color_class.
        assertTrue(sent("INSERT INTO Tags (Name, ColorClass) VALUES ('x', 'red')").matches("POST /api/v3/.*tags=\\[\\{.*\"color_class\":\"red\".*"));
        // The entity id and type come from the connection's project, and the key and value are
        // sent as [{"k":"v"}].
        assertTrue(sent("INSERT INTO ProjectEntityProperties (PropertyKey, PropertyValue) VALUES ('k', 'v')").contains("entity_id=" + alpha + "&entity_type=project&project_id=" + alpha + "&property=[{\"k\":\"v\"}]"));
        // The task property update nests the pair under the row's Id: [{"9":{"k":"w"}}].
        assertTrue(sent("UPDATE TaskEntityProperties SET PropertyValue = 'w' WHERE Id = '9' AND PropertyKey = 'k'").contains("entity_type=task&id=9&project_id=" + alpha + "&property=[{\"9\":{\"k\":\"w\"}}]"));
        s.executeUpdate("INSERT INTO Clients (Name) VALUES ('C')");
        s.executeUpdate("DELETE FROM Clients WHERE Id = '" + column(conn, "SELECT Id FROM Clients").get(0) + "'");
        // The Clients delete carries the connection's project as a ProjectId JSON array.
        assertTrue(last().contains("ProjectId=[\"" + alpha + "\"]"));
        // InvoiceRate is sent as a JSON number, and WorkProjects "1,2" becomes a JSON array of
        // strings.
        assertTrue(sent("INSERT INTO Contacts (FirstName, LastName, Email, InvoiceRate, WorkProjects) VALUES ('A', 'B', 'a@b.c', '12.5', '1,2')").contains("\"invoice_rate\":12.5") && last().contains("workprojects=[\"1\",\"2\"]"));
    }

    @Test
    void runsStoredProcedures() throws Exception {
        // Parameters of the form Name = value are accepted, and the result has a success column
        // holding "true".
        ResultSet rs = conn.createStatement().executeQuery("EXEC TaskReorder TasklistId = '9', Task1 = 2, Task2 = 1");
        assertTrue(rs.next());
        assertEquals("true", rs.getString("success"));
        assertTrue(last().startsWith("POST /restapi/portal/" + acme + "/projects/" + alpha + "/tasklists/9/reorder/?json_string={\"task_order\":{"));
        // EXECUTE with @-prefixed names also works; an explicit ProjectId is accepted, and BugIds
        // is split into a JSON array.
        assertTrue(sent("EXECUTE AssociateBugs @MilestoneId = '3', @BugIds = '12,34', @ProjectId = '" + alpha + "'").endsWith("/milestones/3/bugs/?bug_ids=[\"12\",\"34\"]"));
        // The path is built from EntityType and EntityId, with the approval status sent as a
        // parameter.
        assertTrue(sent("EXEC ApproveTimelog LogId = '77', EntityType = 'Task', EntityId = '5', ApprovalStatus = 'approved'").endsWith("/projects/" + alpha + "/tasks/5/logs/77/approve/?approval_status=approved"));
        // The entity type 'TASK' is sent as a number, not as text.
        assertTrue(sent("EXEC AssociateTags TagId = '8', EntityId = '5', EntityType = 'TASK'").matches("POST /api/v3/portal/.*/tags/associate/\\?tag_id=8&entity_id=5&entityType=5"));
        // A missing required parameter fails with its name and the procedure's name.
        fails("EXEC AssociateBugs MilestoneId = '3'", "Missing BugIds parameter for stored procedure AssociateBugs!");
    }

    @Test
    void listsCatalogsAndSchemas() throws Exception {
        try (Connection c = connect("")) {
            DatabaseMetaData meta = c.getMetaData();
            // Catalogs are the portal names.
            assertEquals(List.of("Acme", "Beta Corp"), column(meta.getCatalogs()));
            // Each portal lists a fixed schema first, then its projects with spaces turned into
            // underscores.
            assertEquals(List.of("ZohoProjects", "Alpha_One", "Beta", "ZohoProjects", "Gamma"), column(meta.getSchemas()));
            assertEquals(List.of("ZohoProjects", "Gamma"), column(meta.getSchemas("Beta Corp", null)));
            // A bracketed catalog and schema send the query to that portal and project, although
            // this connection names no project.
            column(c, "SELECT * FROM [Beta Corp].[Gamma].Tasks");
            assertTrue(last().startsWith("GET /restapi/portal/" + beta + "/projects/" + gamma + "/tasks/?"));
            // The fixed schema name is accepted for Projects.
            column(c, "SELECT * FROM [Acme].[ZohoProjects].Projects");
            // An unknown catalog fails and names it.
            SQLException e = assertThrows(SQLException.class, () -> meta.getSchemas("Nope", null));
            assertTrue(e.getMessage().contains("Nope"));
        }
        // A connection bound to a project lists only that project's schema.
        assertEquals(List.of("Alpha_One"), column(conn.getMetaData().getSchemas()));
        // An unknown schema fails before any tasks request is sent.
        fails("SELECT * FROM [Acme].[Nope].Tasks", "Schema 'Nope' does not exist.");
        assertFalse(last().contains("tasks"));
    }

    static List<String> column(ResultSet rs) throws SQLException {
        List<String> values = new ArrayList<String>();
        while (rs.next()) {
            // Reads the first column of every row as text.
            values.add(rs.getString(1));
        }
        return values;
    }

    @Test
    void selectsFromValuesLists() throws Exception {
        // The alias's column names label the result, and the integer literal reads back as a Long.
        ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM (VALUES (1, 'a'), (2, 'b')) AS t(id, name)");
        assertEquals("name", rs.getMetaData().getColumnLabel(2));
        assertTrue(rs.next());
        assertEquals(1L, rs.getObject("id"));
        // An unparenthesised list gives one row per value, while a single parenthesised row stays
        // one row.
        assertEquals(List.of("1", "2", "3"), column(conn, "SELECT * FROM (VALUES 1, 2, 3)"));
        assertEquals(List.of("1"), column(conn, "SELECT * FROM (VALUES (1, 'a'))"));
        // Without an alias, the second column is labelled Column1.
        rs = conn.createStatement().executeQuery("SELECT * FROM (VALUES (1, 'x'), (NULL, 'y'), ('z', 'w'))");
        assertEquals("Column1", rs.getMetaData().getColumnLabel(2));
        List<Object> firsts = new ArrayList<Object>();
        while (rs.next()) {
            firsts.add(rs.getObject(1));
        }
        // Only the 1 is read back as a number; both NULL and 'z' come back as null.
        assertEquals(java.util.Arrays.asList(1L, null, null), firsts);
    }
}
