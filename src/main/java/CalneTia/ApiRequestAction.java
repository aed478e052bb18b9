package CalneTia;

import java.util.ArrayList;
import java.util.Hashtable;

public class ApiRequestAction extends StoredProcedureAction
{
    private final Hashtable params;
    private String actionName;
    private EntityType parentType;
    
    public ApiRequestAction() {
        this.params = new Hashtable();
    }
    
    @Override
    public void execute(final ConnectionContext actionParams, final ProcedureCall servletHandler, final ExecutionPipeline pipelineDescription) throws DriverException {
        final Instruction instruction = pipelineDescription.getInstruction();
        // The procedure name also picks the special handling in addSpecialParams, so it is stored
        // before the parameter loop.
        this.actionName = RequestUtil.getProcedureName(servletHandler);
        this.parentType = ProjectsUrls.parseEntityType(instruction.get("parent"));
        // The HTTP method defaults to "post" when the instruction gives none.
        final String http_method = TextUtil.defaultIfEmpty(instruction.get("method"), "post");
        final boolean useV3 = TextUtil.toBoolean(instruction.get("v3"), false);
        final StringBuilder urlParams = new StringBuilder();
        // this.params holds path segments for buildPath. The local list of the same name below
        // holds query-string pairs.
        this.params.put("PortalId", new UrlParameter("PortalId", instruction.get("PortalId")));
        final String ProjectId = instruction.get("ProjectId");
        // ProjectId is added to the path only when it is given. PortalId is always added, even
        // when empty.
        if (!TextUtil.isEmpty(ProjectId)) {
            this.params.put("ProjectId", new UrlParameter("ProjectId", ProjectId));
        }
        final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        final ArrayList<NameValuePair> aggParams = new ArrayList<NameValuePair>();
        for (final ProcedureParameter p : actionParams.getProcedure(actionParams.getCatalog(), actionParams.getSchema(), this.actionName).getParameters()) {
            final String value = instruction.get(p.getName());
            // A required parameter with no value stops the call with error "500". An empty
            // optional one is skipped entirely.
            if (p.isRequired() && TextUtil.isEmpty(value)) {
                throw Errors.create("500", TextUtil.format("Missing {0} parameter for stored procedure {1}!", new String[] { p.getName(), this.actionName }), new Object[0]);
            }
            if (TextUtil.isEmpty(value)) {
                continue;
            }
            // The query key is "other:internalName" when set, otherwise the procedure parameter
            // name.
            final NameValuePair kv = new NameValuePair(TextUtil.defaultIfEmpty(p.getAttribute("other:internalName"), p.getName()), value);
            // The attribute checks are exclusive and run in order: parent, inurl, agg, then
            // skipurl/query. A parameter marked both parent and agg is only ever used as the
            // parent id.
            if (TextUtil.toBoolean(p.getAttribute("other:parent"), false)) {
                // For example, a parent type named "Task" yields the path key "TaskId".
                final String pId = ProjectsUrls.getEntityName(this.parentType) + "Id";
                this.params.put(pId, new UrlParameter(pId, value));
            }
            else if (TextUtil.toBoolean(p.getAttribute("other:inurl"), false)) {
                // These values fill the placeholders of the "endpoint" template in declaration
                // order. A value containing ';' is split into two arguments.
                urlParams.append(value).append(";");
            }
            else if (TextUtil.toBoolean(p.getAttribute("other:agg"), false)) {
                aggParams.add(kv);
            }
            else {
                // skipurl parameters are left out of the request entirely.
                if (TextUtil.toBoolean(p.getAttribute("other:skipurl"), false)) {
                    continue;
                }
                params.add(kv);
            }
        }
        this.addSpecialParams(params, aggParams);
        // addSpecialParams must run before this line. For ApproveTimelog it can change parentType
        // and add path entries, and buildPath reads both.
        final String api_name = ProjectsUrls.getBaseUrl(actionParams) + (useV3 ? "api/v3/" : "restapi/") + ProjectsUrls.buildPath(this.parentType, this.params) + TextUtil.format(instruction.get("endpoint"), TextUtil.split(urlParams.toString(), ";")) + RequestUtil.toQueryString(params, true);
        final ApiRequest apiAction = new ApiRequest(EndpointFactory.create(actionParams, api_name), null);
        apiAction.execute(http_method);
        instruction.put("success", "true");
        instruction.emit();
    }
    
    // Turns the aggregated parameters into the form that certain procedures expect.
    private void addSpecialParams(final ArrayList<NameValuePair> params, final ArrayList<NameValuePair> aggParams) throws DriverException {
        final JsonBuilder inJson = new JsonBuilder();
        inJson.setFormatted(false);
        if (TextUtil.same(this.actionName, "TaskReorder")) {
            for (final NameValuePair p : aggParams) {
                // Each aggregated pair becomes task_order/<name> with a numeric value, sent as the
                // single query field json_string.
                inJson.setTyped("/json/task_order/" + p.name, p.value, JsonValueType.NUMBER);
            }
            params.add(new NameValuePair("json_string", inJson.toString()));
        }
        else if (TextUtil.same(this.actionName, "AssociateBugs") || TextUtil.same(this.actionName, "AssociateContacts")) {
            // Only the first aggregated parameter is read. For example, "12,34" becomes a
            // two-element array under /json and is sent under that parameter's own name.
            final String[] ids = TextUtil.split(aggParams.get(0).value, ",");
            for (int i = 0; i < ids.length; ++i) {
                inJson.set("/json[" + i + "]", ids[i]);
            }
            params.add(new NameValuePair(aggParams.get(0).name, inJson.toString()));
        }
        else if (TextUtil.same(this.actionName, "ApproveTimelog")) {
            // Aggregated pairs are read in order. EntityId is keyed by the type set by an earlier
            // EntityType pair; if there is none, it uses the instruction's "parent" type.
            for (final NameValuePair p : aggParams) {
                if (TextUtil.same(p.name, "EntityType") && !TextUtil.isEmpty(p.value)) {
                    this.parentType = ProjectsUrls.parseEntityType(p.value);
                }
                else {
                    if (!TextUtil.same(p.name, "EntityId") || TextUtil.isEmpty(p.value)) {
                        continue;
                    }
                    final String pId = ProjectsUrls.getEntityName(this.parentType) + "Id";
                    this.params.put(pId, new UrlParameter(pId, p.value));
                }
            }
        }
        else if (TextUtil.same(this.actionName, "AssociateTags") || TextUtil.same(this.actionName, "DissociateTags")) {
            for (final NameValuePair p : aggParams) {
                if (TextUtil.same(p.name, "EntityType") && !TextUtil.isEmpty(p.value)) {
                    // The type name is sent as its numeric id, e.g. "TASK" becomes "5". Unknown
                    // names send "0".
                    params.add(new NameValuePair("entityType", this.toEntityTypeId(p.value)));
                }
            }
        }
    }
    
    // Maps an entity type name to its numeric id; "0" when the name is not known.
    private String toEntityTypeId(final String entityType) {
        if (TextUtil.same(entityType, "PROJECT")) {
            return "2";
        }
        if (TextUtil.same(entityType, "MILESTONE")) {
            return "3";
        }
        if (TextUtil.same(entityType, "TASKLIST")) {
            return "4";
        }
        if (TextUtil.same(entityType, "TASK")) {
            return "5";
        }
        if (TextUtil.same(entityType, "BUG")) {
            return "6";
        }
        if (TextUtil.same(entityType, "FORUM")) {
            return "7";
        }
        if (TextUtil.same(entityType, "STATUS")) {
            return "8";
        }
        return "0";
    }
}
