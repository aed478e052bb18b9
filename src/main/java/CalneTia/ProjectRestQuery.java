/*
 * Turns a SQL operation on a project-management table into a REST request URL, driven by the
 * table's and columns' "other:" properties. addCriteria, addSortCriteria and formatField record
 * conditions, sort and field values into the inherited params map, or into the customFields and
 * jsonBody JSON builders. buildParameters then adds required conditions, paging and
 * module-specific rewrites, builds the path, serializes both builders and appends the query
 * string. Because buildParameters reads those builders, criteria added after it runs are not sent.
 * submit checks required insert columns before the base class sends the request.
 */
package CalneTia;

import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

public class ProjectRestQuery extends RestQuery {
	private final CoreConnection context;
	/**
	 * Collects conditions on udf columns as /json/<internal name> entries; sent as custom_fields
	 * when not empty.
	 */
	private final JsonBuilder customFields;
	/**
	 * Collects IN filters on the Projects table's group or assignee columns; sent as json_string
	 * when not empty.
	 */
	private final JsonBuilder jsonBody = new JsonBuilder();
	private String internalName;
	/**
	 * Counts accepted sorts; once one is accepted, later sorts are refused.
	 */
	private int sortCount = 0;
	/**
	 * Set by buildParameters and read through isPaginated.
	 */
	private boolean paginated;
	private int pageIndex;
	private int pageSize;

	/**
	 * Lowercase because params are keyed by lowercased column names.
	 */
	private static String START_DATE_KEY = "startdate";
	private static String END_DATE_KEY = "enddate";
	private static String CUSTOM_DATE_TYPE = "custom_date";

	public ProjectRestQuery(CoreConnection context, SqlStatement sql, QueryBuffer buffer) {
		super(sql, buffer);
		this.context = context;

		this.customFields = new JsonBuilder();
		this.customFields.setFormatted(false);

		this.jsonBody.setFormatted(false);
	}

	@Override
	public void submit() throws QueryException {
		// Required insert columns are checked before any request is built.
		if (operation == QueryType.INSERT) {
			validateInsertFields();
		}

		super.submit();
	}

	@Override
	protected void buildParameters() throws QueryException {
		// Kept for applyModuleSpecificFields, which dispatches on it.
		this.internalName = table.getProperty("other:internalName");
		String portalId = table.getProperty("other:PortalId");
		String projectId = table.getProperty("other:ProjectId");

		// Add any auxillery internal parameters
		if (extraValues.size() > 0) {
			// Extra values are copied first, so a later put under the same key replaces them.
			Enumeration keys = extraValues.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				params.put(key, extraValues.get(key));
			}
		}

		if (operation == QueryType.SELECT) {
			addRequiredConditions(params);
			// Paging applies only when the table enables it and no condition targets a key column.
			paginated = StringUtil.toBoolean(table.getProperty("other:paginate"), false) && !hasKeyCondition();
			if (paginated) {
				// range carries the page size and index the page index, both from setPaging.
				params.put("range", new QueryParameter("range", StringUtil.valueOf(pageSize)));
				params.put("index", new QueryParameter("index", StringUtil.valueOf(pageIndex)));
			}
		} else if (operation == QueryType.INSERT) {
			// For the teams table, inserts send action=add and updates send action=edit.
			if (StringUtil.equalsIgnoreCase(table.getProperty("other:internalName"), "teams"))
				params.put("action", new QueryParameter("action", "add"));
		} else if (operation == QueryType.UPDATE) {
			if (StringUtil.equalsIgnoreCase(table.getProperty("other:internalName"), "teams"))
				params.put("action", new QueryParameter("action", "edit"));
		}

		// buildUrl consumes portalid and projectid from params, so they reach the path but not the
		// query string; the module step receives projectId directly.
		buildUrl(portalId, projectId, params);
		applyModuleSpecificFields(projectId, params);

		String customFields = this.customFields.toString();
		if (!StringUtil.isNullOrEmpty(customFields))
			params.put("custom_fields", new QueryParameter("custom_fields", customFields));

		String jsonBody = this.jsonBody.toString();
		if (!StringUtil.isNullOrEmpty(jsonBody))
			params.put("json_string", new QueryParameter("json_string", jsonBody));

		// Perform field selection
		String selectCsv = table.getProperty("other:" + StringUtil.normalize(QueryHelper.getOperationName(operation)));
		if (StringUtil.isNullOrEmpty(selectCsv))
			selectCsv = table.getProperty("other:select");

		String[] columns = StringUtil.split(selectCsv, ';');
		// The query string is appended to the url that buildUrl set.
		this.url = this.url + buildQueryString(params, columns, true, true);
	}

	/**
	 * Collects the lowercased names of the inserted columns, then requires each normalized entry
	 * of the comma-separated other:reqinsert property to be among them; the first missing one
	 * raises error 500. Without that property nothing is checked.
	 */
	private void validateInsertFields() throws QueryException {
		Hashtable map = new Hashtable();
		for (ColumnEntry column : this.columns.getEntries())
			map.put(column.getName().toLowerCase(), true);

		if (!StringUtil.isNullOrEmpty(table.getProperty("other:reqinsert"))) {
			String[] columns = StringUtil.tokenize(table.getProperty("other:reqinsert"), ",");
			for (int i = 0; i < columns.length; i++) {
				columns[i] = StringUtil.normalize(columns[i]);
				if (!map.containsKey(columns[i])) {
					throw new QueryException("500", columns[i] + " is required for insertion.");
				}
			}
		}
	}

	private void buildUrl(String portalId, String projectId, Hashtable params) throws QueryException {
		this.url = ProjectsUrls.getBaseUrl(context);

		// The v3 property switches the path root from restapi/ to api/v3/.
		String version = (StringUtil.toBoolean(table.getProperty("other:v3"), false) ? "api/v3/" : "restapi/");
		this.url += version;

		ParentType parent = ProjectsUrls.parseEntityType(table.getProperty("other:parent"));
		// portalid and projectid are put only so buildPath can read them; both are removed at the
		// end.
		params.put("portalid", new QueryParameter("portalid", portalId));

		if (!StringUtil.isNullOrEmpty(projectId)) {
			params.put("projectid", new QueryParameter("projectid", projectId));
		}

		this.url += ProjectsUrls.buildPath(parent, params);
		// UPDATE and DELETE need the key that ends the path.
		String key = parent.getItemKey();
		// The key is looked up lowercased in params, where conditions are stored.
		if ((operation == QueryType.UPDATE || operation == QueryType.DELETE) && !key.isEmpty() && params.get(key.toLowerCase()) == null)
			throw new QueryException("500", operation + " on table '" + table.getTableName() + "' needs a condition on its key column '" + key + "'.");
		params.remove("portalid");
		params.remove("projectid");
	}

	@Override
	public boolean addCriteria(Operator operator, Operand nameValue, Operand pair, boolean throwError)
			throws QueryException {
		// A column qualifies when marked filterable and the operator is in its supported list;
		// outside SELECT any key column is accepted as well.
		boolean filterable = (StringUtil.toBoolean(nameValue.column.getProperty("other:filterable"), false)
				&& QueryHelper.supportsOperator(nameValue.column.getProperty("other:supportedoperators"), operator))
				|| (operation != QueryType.SELECT && nameValue.column.isKey());

		// With throwError false the caller just gets false and the condition is not added.
		if (!filterable) {
			if (throwError)
				throw new QueryException("500", "Column '" + nameValue.column.getName() + "' can not be used as a filter.");
			return false;
		}

		if (operator == Operator.IN) {
			String tableName = table.getProperty("other:internalName");
			String columnName = nameValue.column.getProperty("other:internalName");
			// For Projects, IN on group or assignee becomes JSON body entries, e.g. values a, b
			// give /json/filter/group[0] = a and /json/filter/group[1] = b.
			if ((StringUtil.equalsIgnoreCase(tableName, "Projects"))
					&& ((StringUtil.equalsIgnoreCase(columnName, "group")) || (StringUtil.equalsIgnoreCase(columnName, "assignee")))) {
				// These filters travel in the JSON body instead of the query string
				for (int i = 0; i < pair.getValues().size(); i++)
					jsonBody.put("/json/filter/" + columnName + "[" + i + "]", (String) pair.getValues().get(i),
							JsonType.STRING);
			} else {
				String csv;
				// Bugs, Contacts and MyMilestones take the IN list as a JSON array of strings;
				// other tables take a comma list such as a,b.
				if ((StringUtil.equalsIgnoreCase(tableName, "Bugs")) || (StringUtil.equalsIgnoreCase(tableName, "Contacts"))
						|| (StringUtil.equalsIgnoreCase(tableName, "MyMilestones"))) {
					JsonBuilder buffer = new JsonBuilder();
					buffer.setFormatted(false);
					for (int i = 0; i < pair.getValues().size(); i++)
						buffer.put("/json[" + i + "]", (String) pair.getValues().get(i), JsonType.STRING);
					csv = buffer.toString();
				} else {
					csv = StringUtil.join(",", pair.getValues());
				}

				// Stored under the lowercased column name with EQUAL, so a later condition on the
				// same column replaces it.
				params.put(nameValue.column.getName().toLowerCase(), new QueryParameter(nameValue.text, csv, Operator.EQUAL,
						nameValue.column));
			}
		} else if (StringUtil.toBoolean(nameValue.column.getProperty("other:udf"), false)) {
			// Custom-field conditions go only into the customFields builder, not into params.
			customFields.put("/json/" + nameValue.column.getProperty("other:internalName"), pair.text, JsonType.STRING);
		} else if (nameValue.column.getType() == Types.TIMESTAMP) {
			DateValue date = DateValue.parse(pair.text);
			// TIMESTAMP values are sent as the result of getTime() rather than as formatted text.
			params.put(nameValue.column.getName().toLowerCase(), new QueryParameter(nameValue.text, StringUtil.valueOf(date.getTime())));
		} else if (nameValue.column.getType() == Types.DATE) {
			DateValue date = DateValue.parse(pair.text);
			// DATE values are sent as MM-dd-yyyy.
			params.put(nameValue.column.getName().toLowerCase(), new QueryParameter(nameValue.text, date.format("MM-dd-yyyy")));
		} else {
			params.put(nameValue.column.getName().toLowerCase(), new QueryParameter(nameValue.text, pair.text, operator,
					nameValue.column));
		}

		return true;
	}

	@Override
	public boolean addSortCriteria(SortSpec info) {
		// Only the first accepted sort counts; failed attempts leave sortCount unchanged.
		if (sortCount > 0) {
			return false;
		}

		try {
			// An unknown column throws QueryException, which is caught below and reported as
			// false.
			ColumnInfo column = this.tables.find(info.getColumnName());
			if (!StringUtil.toBoolean(column.getProperty("other:sortable"), false))
				return false;

			String sortIdentifier = column.getProperty("other:internalname");
			params.put("sort_column", new QueryParameter("sort_column", sortIdentifier));
			params.put("sort_order", new QueryParameter("sort_order", ProjectsUrls.toSortOrder(info.getDirection())));
			sortCount++;
			return true;
		} catch (QueryException e) {
		}
		return false;
	}

	@Override
	public void formatField(QueryParameter field) throws QueryException {
		ColumnInfo column = field.getColumn();
		// Inserts are refused for any column lacking other:insertable set to true.
		if ((operation == QueryType.INSERT) && (!StringUtil.toBoolean(column.getProperty("other:insertable"), false))) {
			throw Errors.create("500", StringUtil.format("Column '{0}' in table '{1}' can not be inserted!",
					new String[] { column.getName(), table.getTableName() }), new Object[0]);
		}

		// The outgoing name comes from the per-operation property other:<operation name>name, then
		// other:internalName, then the lowercased column name.
		String nameProperty = QueryHelper.getOperationName(operation) + "name";
		field.setName(StringUtil.firstNonEmpty(column.getProperty("other:" + nameProperty),
				StringUtil.firstNonEmpty(column.getProperty("other:internalName"), column.getName()
				.toLowerCase())));

		String value = field.getValue();
		int type = column.getType();
		// Null values pass through untouched. DATE becomes MM-dd-yyyy, and TIMESTAMP becomes a
		// timestamp with a zone suffix.
		if ((value != null) && ((type == Types.DATE) || (type == Types.TIMESTAMP))) {
			DateValue date = DateValue.parse(value);
			value = date.format(type == Types.DATE ? "MM-dd-yyyy"
					: "yyyy-MM-dd'T'HH:mm:sszzz");
		}

		field.setValue(value);
	}

	/**
	 * For each semicolon-separated column in other:required that has no condition, adds its
	 * default or info:default as an EQUAL condition named by its internal name; with neither set
	 * it raises error 500.
	 */
	private void addRequiredConditions(Hashtable params) throws QueryException {
		String requiredColumnCsv = table.getProperty("other:required");
		if (!StringUtil.isNullOrEmpty(requiredColumnCsv)) {
			String[] columnNames = StringUtil.tokenize(requiredColumnCsv, ";");
			for (String columnName : columnNames) {
				// An unknown column name propagates the exception from find.
				ColumnInfo column = tables.find(columnName.toLowerCase());
				if (params.get(column.getName().toLowerCase()) == null) {
					String value = StringUtil.firstNonEmpty(column.getProperty("default"), column.getProperty("info:default"));
					if (StringUtil.isNullOrEmpty(value))
						throw Errors.create(
								"500",
								StringUtil.format("Missing {0} condition for table {1}. Please specify '{0}' in your query conditions.",
										new String[] { column.getName(), table.getTableName() }), new Object[0]);
					String identifier = column.getProperty("other:internalName");
					// The literal default TODAY() on a DATE column is replaced by the current
					// date.
					if ((column.getType() == Types.DATE) && (value.equals("TODAY()")))
						value = DateValue.now().format("MM-dd-yyyy");
					params.put(column.getName().toLowerCase(), new QueryParameter(identifier, value, Operator.EQUAL,
							column));
				}
			}
		}
	}

	/**
	 * Rewrites parameters for specific endpoints by internal table name; only the first matching
	 * branch runs.
	 */
	private void applyModuleSpecificFields(String projectId, Hashtable params) throws QueryException {
		if (StringUtil.equalsIgnoreCase(internalName, "Events")) {
			if ((operation == QueryType.INSERT) || (operation == QueryType.UPDATE)) {
				// scheduled_on is split into date, hour, minutes and a lowercased ampm part;
				// scheduled_on itself stays in params.
				QueryParameter field = (QueryParameter) params.get("scheduled_on");
				if ((field != null) && (!StringUtil.isNullOrEmpty(field.getValue()))) {
					DateValue date = DateValue.parse(field.getValue());
					params.put("date", new QueryParameter("date", date.format("MM-dd-yyyy")));
					params.put("hour", new QueryParameter("hour", date.format("hh")));
					params.put("minutes", new QueryParameter("minutes", date.format("mm")));
					params.put("ampm", new QueryParameter("ampm", date.format("tt").toLowerCase()));
				}
			}
		} else if (StringUtil.equalsIgnoreCase(internalName, "Tags")) {
			if ((operation == QueryType.INSERT) || (operation == QueryType.UPDATE)) {
				QueryParameter name = (QueryParameter) params.get("name");
				QueryParameter colorClass = (QueryParameter) params.get("colorclass");
				if ((name != null) && (colorClass != null)
						&& (!StringUtil.isNullOrEmpty(name.getValue())) && (!StringUtil.isNullOrEmpty(colorClass.getValue()))) {
					// An insert wraps the tag in an array, e.g. /json[0]/name, while an update
					// uses /json/name; both need name and colorclass non-empty.
					boolean asArray = operation == QueryType.INSERT;

					JsonBuilder buffer = new JsonBuilder();
					buffer.setFormatted(false);
					buffer.put("/json" + (asArray ? "[0]" : "") + "/name", name.getValue(),
							JsonType.STRING);
					buffer.put("/json" + (asArray ? "[0]" : "") + "/color_class", colorClass.getValue(),
							JsonType.STRING);
					params.remove("name");
					params.remove("colorclass");
					params.put("tags", new QueryParameter("tags", buffer.toString()));
				}
			}
		} else if (StringUtil.endsWith(internalName, "EntityProperties", false)) {
			// Put under the key ProjectId but named project_id in the request.
			params.put("ProjectId", new QueryParameter("project_id", projectId));

			QueryParameter key = null;
			// An update reads the key from propertykey, other operations from property_key.
			if (operation == QueryType.UPDATE)
				key = (QueryParameter) params.get("propertykey");
			else
				key = (QueryParameter) params.get("property_key");
			QueryParameter value = (QueryParameter) params.get("property_value");
			if ((key != null) && (value != null) && (!StringUtil.isNullOrEmpty(key.getValue()))
					&& (!StringUtil.isNullOrEmpty(value.getValue()))) {
				JsonBuilder buffer = new JsonBuilder();
				buffer.setFormatted(false);
				QueryParameter idCondition = (QueryParameter) params.get("id");
				// With an id condition on update the value nests under that id, e.g.
				// /json[0]/7/color; putRaw writes the value unquoted.
				if ((operation == QueryType.UPDATE) && (idCondition != null))
					buffer.putRaw("/json[0]/" + idCondition.getValue() + "/" + key.getValue(), value.getValue());
				else {
					buffer.putRaw("/json[0]/" + key.getValue(), value.getValue());
				}
				params.put("property", new QueryParameter("property", buffer.toString()));

				if (params.containsKey("property_key"))
					params.remove("property_key");
				else if (params.containsKey("propertykey")) {
					params.remove("propertykey");
				}
				params.remove("property_value");
			}

			// entity_type is added for every operation on these tables; ProjectEntityProperties
			// also sends the project as entity_id.
			params.put("entity_type", new QueryParameter("entity_type", table.getProperty("other:entityType")));
			if (StringUtil.equalsIgnoreCase(internalName, "ProjectEntityProperties"))
				params.put("entity_id", new QueryParameter("entity_id", projectId));
		} else if (StringUtil.equalsIgnoreCase(internalName, "TeamUsers")) {
			if (operation == QueryType.SELECT) {
				params.put("projid", new QueryParameter("projid", projectId));
			}
		} else if (StringUtil.equalsIgnoreCase(internalName, "Clients")) {
			if (operation == QueryType.DELETE) {
				// The project id is sent wrapped as a one-element JSON array, e.g. ["12"].
				params.put("project_id", new QueryParameter("ProjectId", "[\"" + projectId + "\"]"));
			}
		} else if (StringUtil.equalsIgnoreCase(internalName, "Contacts")) {
			if (operation == QueryType.INSERT) {
				JsonBuilder buffer = new JsonBuilder();
				buffer.setFormatted(false);
				// first_name, last_name and email are packed into a one-element contacts array and
				// then removed from params.
				buffer.put("/json[0]/first_name", ((QueryParameter) params.get("first_name")).getValue(),
						JsonType.STRING);
				buffer.put("/json[0]/last_name", ((QueryParameter) params.get("last_name")).getValue(),
						JsonType.STRING);
				buffer.put("/json[0]/email", ((QueryParameter) params.get("email")).getValue(), JsonType.STRING);

				QueryParameter rate = (QueryParameter) params.get("invoice_rate");
				if ((rate != null) && (!StringUtil.isNullOrEmpty(rate.getValue()))) {
					buffer.putRaw("/json[0]/invoice_rate", rate.getValue());
					params.remove("invoice_rate");
				}
				params.remove("first_name");
				params.remove("last_name");
				params.remove("email");
				params.put("contacts", new QueryParameter("contacts", buffer.toString()));
				// The builder is cleared and reused for workprojects, where a comma list such as
				// 1,2 becomes a JSON array of two strings.
				buffer.clear();

				if (params.containsKey("workprojects")) {
					String[] projects = StringUtil.tokenize(((QueryParameter) params.get("workprojects")).getValue(), ",");
					for (int i = 0; i < projects.length; i++) {
						buffer.put("/json[" + i + "]", projects[i], JsonType.STRING);
					}
					params.put("workprojects", new QueryParameter("workprojects", buffer.toString()));
				}
			}
		} else if (((StringUtil.equalsIgnoreCase(internalName, "timelogs")) || (StringUtil.equalsIgnoreCase(internalName, "mytimelogs")))
				&& (operation == QueryType.SELECT)
				&& (StringUtil.equalsIgnoreCase(((QueryParameter) params.get("viewtype")).getValue(), CUSTOM_DATE_TYPE))) {
			// CustomDate views need both startdate and enddate; they are merged into one
			// custom_date parameter and removed.
			if ((params.get(END_DATE_KEY) == null) || (params.get(START_DATE_KEY) == null))
				throw Errors
						.create("500",
								"Column 'StartDate' and 'EndDate' must be specified when ViewType is set to CustomDate.",
								new Object[0]);
			String value = buildCustomDateValue(params);
			params.put(CUSTOM_DATE_TYPE, new QueryParameter(CUSTOM_DATE_TYPE, value));

			params.remove(END_DATE_KEY);
			params.remove(START_DATE_KEY);
		}
	}

	/**
	 * Builds the unquoted form {start_date: S, end_date: E} from the two parameter values.
	 */
	private String buildCustomDateValue(Hashtable params) {
		QueryParameter startDate = (QueryParameter) params.get(START_DATE_KEY);
		QueryParameter endDate = (QueryParameter) params.get(END_DATE_KEY);
		return "{start_date: " + startDate.getValue() + ", " + "end_date" + ": "
				+ endDate.getValue() + "}";
	}

	/**
	 * True when any parameter's column is a key; parameters whose lookup throws are skipped.
	 */
	private boolean hasKeyCondition() {
		Enumeration keys = params.keys();
		while (keys.hasMoreElements())
			try {
				if (((QueryParameter) params.get(keys.nextElement()))
						.getColumn().isKey())
					return true;
			} catch (Exception ignore) {
			}
		return false;
	}

	/**
	 * Takes effect at the next buildParameters, and only when paging applies.
	 */
	public void setPaging(int pageIndex, int pageSize) {
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}

	public boolean isPaginated() {
		return this.paginated;
	}
}
