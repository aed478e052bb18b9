/*
 * Runs a named stored procedure as one HTTP call to a REST API. execute reads the procedure's
 * declared parameters and sorts each supplied value into path ids, URL segments, aggregated values
 * or query-string pairs, using the parameter's "other:" attributes. It then builds the URL and
 * sends the request. addSpecialParams reshapes the aggregated values for a few procedure names
 * before the URL is built, and it may change parentType and the path ids, so it has to run before
 * buildPath. The params, actionName and parentType fields are shared by both methods, and ids put
 * into params stay there for later calls on the same instance.
 */
package CalneTia;

import java.util.ArrayList;
import java.util.Hashtable;

public class ApiRequestAction extends StoredProcedureAction
{
    /**
     * Path ids keyed by name, such as PortalId, ProjectId or an entity id, which
     * ProjectsUrls.buildPath turns into the URL path.
     */
    private final Hashtable params;
    private String actionName;
    private ParentType parentType;
    
    public ApiRequestAction() {
        this.params = new Hashtable();
    }
    
    @Override
    public void execute(final CoreConnection connection, final ProcedureCall call, final ExecutionPipeline pipeline) throws QueryException {
        final Instruction instruction = pipeline.getInstruction();
        this.actionName = RequestUtil.getProcedureName(call);
        this.parentType = ProjectsUrls.parseEntityType(instruction.get("parent"));
        // The HTTP method defaults to post when none is given, and v3 switches the API prefix from
        // restapi/ to api/v3/.
        final String http_method = StringUtil.defaultIfEmpty(instruction.get("method"), "post");
        final boolean useV3 = StringUtil.toBoolean(instruction.get("v3"), false);
        final StringBuilder urlParams = new StringBuilder();
        // PortalId is stored even when it is empty, while ProjectId is added only when it has a
        // value.
        this.params.put("PortalId", new QueryParameter("PortalId", instruction.get("PortalId")));
        final String ProjectId = instruction.get("ProjectId");
        if (!StringUtil.isNullOrEmpty(ProjectId)) {
            this.params.put("ProjectId", new QueryParameter("ProjectId", ProjectId));
        }
        final ArrayList<QueryParameter> params = new ArrayList<QueryParameter>();
        final ArrayList<QueryParameter> aggParams = new ArrayList<QueryParameter>();
        // Only parameters declared on the procedure are read from the instruction. A required one
        // with no value stops the call with a 500 error, and an optional empty one is skipped.
        for (final ProcedureParameter p : connection.getProcedure(connection.getCatalog(), connection.getSchema(), this.actionName).getParameters()) {
            final String value = instruction.get(p.getName());
            if (p.isRequired() && StringUtil.isNullOrEmpty(value)) {
                throw Errors.create("500", StringUtil.format("Missing {0} parameter for stored procedure {1}!", new String[] { p.getName(), this.actionName }), new Object[0]);
            }
            if (StringUtil.isNullOrEmpty(value)) {
                continue;
            }
            // The name sent is other:internalName when set, otherwise the declared parameter name.
            final QueryParameter kv = new QueryParameter(StringUtil.defaultIfEmpty(p.getAttribute("other:internalName"), p.getName()), value);
            // Branch order decides the role, so a parameter flagged both parent and inurl is used
            // only as the parent id, stored under the entity name of the parsed parent type plus
            // "Id".
            if (StringUtil.toBoolean(p.getAttribute("other:parent"), false)) {
                final String pId = ProjectsUrls.getEntityName(this.parentType) + "Id";
                this.params.put(pId, new QueryParameter(pId, value));
            }
            else if (StringUtil.toBoolean(p.getAttribute("other:inurl"), false)) {
                // In-URL values are joined with ';' and later split on ';' to fill the endpoint's
                // format placeholders in order, so values 12 and 34 build "12;34;" for {0} and
                // {1}.
                urlParams.append(value).append(";");
            }
            else if (StringUtil.toBoolean(p.getAttribute("other:agg"), false)) {
                aggParams.add(kv);
            }
            else {
                // skipurl parameters are left out of the query string entirely.
                if (StringUtil.toBoolean(p.getAttribute("other:skipurl"), false)) {
                    continue;
                }
                params.add(kv);
            }
        }
        this.addSpecialParams(params, aggParams);
        // The URL is the base URL, then the API prefix, then the path from parent type and ids,
        // then the formatted endpoint, then the query string of the plain parameters.
        final String url = ProjectsUrls.getBaseUrl(connection) + (useV3 ? "api/v3/" : "restapi/") + ProjectsUrls.buildPath(this.parentType, this.params) + StringUtil.format(instruction.get("endpoint"), StringUtil.tokenize(urlParams.toString(), ";")) + RequestUtil.toQueryString(params, true);
        final ApiRequest request = new ApiRequest(ApiClients.create(connection, url), null);
        request.execute(http_method);
        // success is set and emitted only after request.execute returns without throwing.
        instruction.put("success", "true");
        instruction.emit();
    }
    
    // Turns the aggregated parameters into the form that certain procedures expect.
    private void addSpecialParams(final ArrayList<QueryParameter> params, final ArrayList<QueryParameter> aggParams) throws QueryException {
        final JsonBuilder inJson = new JsonBuilder();
        inJson.setFormatted(false);
        // TaskReorder folds every aggregated pair into one json_string value, each under
        // /json/task_order/<name> as a number, so 123=1 and 456=2 become two numeric entries in
        // one object.
        if (StringUtil.equalsIgnoreCase(this.actionName, "TaskReorder")) {
            for (final QueryParameter p : aggParams) {
                inJson.put("/json/task_order/" + p.name, p.value, JsonType.NUMBER);
            }
            params.add(new QueryParameter("json_string", inJson.toString()));
        }
        else if (StringUtil.equalsIgnoreCase(this.actionName, "AssociateBugs") || StringUtil.equalsIgnoreCase(this.actionName, "AssociateContacts")) {
            // Only the first aggregated parameter is read, and aggParams must not be empty here or
            // get(0) throws. Its comma list becomes a JSON string array sent under the same name,
            // so "7,9" gives json[0]="7" and json[1]="9".
            final String[] ids = StringUtil.tokenize(aggParams.get(0).value, ",");
            for (int i = 0; i < ids.length; ++i) {
                inJson.put("/json[" + i + "]", ids[i], JsonType.STRING);
            }
            params.add(new QueryParameter(aggParams.get(0).name, inJson.toString()));
        }
        else if (StringUtil.equalsIgnoreCase(this.actionName, "ApproveTimelog")) {
            // ApproveTimelog adds nothing to the query string: EntityType re-points parentType and
            // EntityId becomes its path id, so EntityType must come before EntityId in parameter
            // order for the id to use the new type.
            for (final QueryParameter p : aggParams) {
                if (StringUtil.equalsIgnoreCase(p.name, "EntityType") && !StringUtil.isNullOrEmpty(p.value)) {
                    this.parentType = ProjectsUrls.parseEntityType(p.value);
                }
                else {
                    if (!StringUtil.equalsIgnoreCase(p.name, "EntityId") || StringUtil.isNullOrEmpty(p.value)) {
                        continue;
                    }
                    final String pId = ProjectsUrls.getEntityName(this.parentType) + "Id";
                    this.params.put(pId, new QueryParameter(pId, p.value));
                }
            }
        }
        else if (StringUtil.equalsIgnoreCase(this.actionName, "AssociateTags") || StringUtil.equalsIgnoreCase(this.actionName, "DissociateTags")) {
            for (final QueryParameter p : aggParams) {
                if (StringUtil.equalsIgnoreCase(p.name, "EntityType") && !StringUtil.isNullOrEmpty(p.value)) {
                    params.add(new QueryParameter("entityType", this.toEntityTypeId(p.value)));
                }
            }
        }
    }
    
    // Maps an entity type name to its numeric id; "0" when the name is not known.
    private String toEntityTypeId(final String entityType) {
        if (StringUtil.equalsIgnoreCase(entityType, "PROJECT")) {
            return "2";
        }
        if (StringUtil.equalsIgnoreCase(entityType, "MILESTONE")) {
            return "3";
        }
        if (StringUtil.equalsIgnoreCase(entityType, "TASKLIST")) {
            return "4";
        }
        if (StringUtil.equalsIgnoreCase(entityType, "TASK")) {
            return "5";
        }
        if (StringUtil.equalsIgnoreCase(entityType, "BUG")) {
            return "6";
        }
        if (StringUtil.equalsIgnoreCase(entityType, "FORUM")) {
            return "7";
        }
        if (StringUtil.equalsIgnoreCase(entityType, "STATUS")) {
            return "8";
        }
        return "0";
    }
}
