/*
 * Exercises the Flowgram runtime end to end through its HTTP API inside a Spring Boot context,
 * writing JSON bodies with single quotes and reading responses back the same way. The helpers
 * build on each other: call performs a request and swaps quotes both ways, expect adds the API
 * prefix and checks substrings, run starts a task and extracts its ID, and expectFailure waits on
 * the injected runtime for a typed failure. Most tests share an add schema (start, code, end) or
 * its variant built on the slowAdd component that the nested class registers.
 */
package wang.minggen.flowgram.runtime.starter;

import static org.assertj.core.api.Assertions.*;
import static wang.minggen.flowgram.runtime.exception.FlowRuntimeException.ErrorCode.*;

import java.util.*;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.*;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import wang.minggen.flowgram.runtime.api.WorkflowRuntime;
import wang.minggen.flowgram.runtime.bridge.*;
import wang.minggen.flowgram.runtime.example.FlowgramExampleApplication;
import wang.minggen.flowgram.runtime.exception.FlowRuntimeException.ErrorCode;
import wang.minggen.flowgram.runtime.node.*;
import wang.minggen.flowgram.runtime.store.*;

/**
 * Listing SlowAdd among the classes makes it a bean; the 20-step limit lets a self-loop fail
 * quickly, and the 3000 ms node timeout sits below the 5000 ms busy loop used to force a timeout.
 */
@SpringBootTest(classes = {FlowgramExampleApplication.class, FlowgramRuntimeStarterTest.SlowAdd.class}, properties = {
        "flowgram.runtime.max-execution-steps=20", "flowgram.runtime.default-node-timeout-ms=3000"})
@AutoConfigureMockMvc
class FlowgramRuntimeStarterTest {
    // Start passes input a to node c, which adds the constant b = 2, and end exposes sum, so input
    // a = 40 yields sum 42.
    static final String CODE = "{'nodes':[{'id':'s','type':'start'},{'id':'c','type':'code','data':{'inputsValues':{'a':{'type':'ref','content':['s','a']},"
            + "'b':{'type':'constant','content':2}},'script':{'content':'function main(p) { return {sum: p.a + p.b}; }'}}},"
            + "{'id':'e','type':'end','data':{'inputsValues':{'sum':{'type':'ref','content':['c','sum']}}}}],"
            + "'edges':[{'sourceNodeID':'s','targetNodeID':'c'},{'sourceNodeID':'c','targetNodeID':'e'}]}";
    // Only the node type is quoted as 'code', so node c becomes slowAdd and keeps inputs a and b.
    static final String SLOW_ADD = CODE.replace("'code'", "'slowAdd'");

    @Autowired
    MockMvc mvc;
    @Autowired
    WorkflowRuntime runtime;

    // Single quotes become double quotes before sending, and the reply is converted back so
    // assertions can be written with single quotes; any literal quote inside values is swapped
    // too.
    String call(String method, String path, String body) throws Exception {
        return mvc.perform(MockMvcRequestBuilders.request(HttpMethod.valueOf(method), path).contentType(MediaType.APPLICATION_JSON)
                .content(body.replace('\'', '"'))).andReturn().getResponse().getContentAsString().replace('"', '\'');
    }

    void expect(String method, String path, String body, String... parts) throws Exception {
        assertThat(call(method, "/flowgram/api" + path, body)).contains(parts);
    }

    // Splitting on quotes puts the first string value at index 3, e.g. {'taskID':'x'} gives "{",
    // "taskID", ":", "x", so the reply's first field must be the task ID.
    String run(String schema, String inputs) throws Exception {
        return call("POST", "/flowgram/api/runtime/run", "{'schema':" + schema + ",'inputs':" + inputs + "}").split("'")[3];
    }

    void expectFailure(String schema, ErrorCode errorCode) {
        // Waits up to 9000 ms; the thrown exception must expose an errorCode property equal to the
        // expected code.
        assertThatThrownBy(() -> runtime.awaitResult(run(schema, "{}"), 9000)).hasFieldOrPropertyWithValue("errorCode", errorCode);
    }

    @Test
    void validatesSchemas() throws Exception {
        expect("POST", "/runtime/validate", "{'schema':" + CODE + "}", "'valid':true");
        // Two nodes share id a, one node has no id and is reported as null, type x is unknown, and
        // two start nodes give "found 2".
        expect("POST", "/runtime/validate", "{'schema':{'nodes':[{'id':'a','type':'start'},{'id':'a','type':'start'},{'type':'x'}]}}",
                "'valid':false", "repeated: a", "repeated: null", "type: x", "found 2");
        expect("POST", "/runtime/validate", "{'schema':{'nodes':[]}}", "no nodes");
    }

    @Test
    void runsWorkflowAndReportsIt() throws Exception {
        // Prepends an unconnected comment node, which the run must tolerate.
        String taskID = run(CODE.replace("[{", "[{'id':'note','type':'comment'},{"), "{'a':40}");
        expect("GET", "/runtime/result?taskID=" + taskID, "", "'sum':42");
        // With sinceSequence=6 the earlier TASK_STARTED event is left out while event 7, the task
        // success, and the task and per-node statuses remain.
        assertThat(call("GET", "/flowgram/api/runtime/report?taskID=" + taskID + "&sinceSequence=6", "")).doesNotContain("TASK_STARTED")
                .contains("'status':'SUCCEEDED'", "'c':{'status':'SUCCEEDED'", "{'sequence':7", "'type':'TASK_SUCCEEDED'");
    }

    @Test
    void runsSingleNode() throws Exception {
        // Runs node c alone with a and b given directly, so 1 + 2 = 3 without the start node.
        String answer = call("POST", "/flowgram/api/runtime/node/run", "{'schema':" + CODE + ",'nodeID':'c','inputs':{'a':1,'b':2}}");
        expect("GET", "/runtime/result?taskID=" + answer.split("'")[3], "", "'sum':3");
        // The same action under /tasks/run-node rejects an unknown node id.
        expect("POST", "/tasks/run-node", "{'schema':" + CODE + ",'nodeID':'x'}", "NODE_NOT_FOUND");
    }

    @Test
    void cancelsTask() throws Exception {
        // a = 60000 makes SlowAdd sleep a minute, so the task is still running when cancelled.
        String taskID = run(SLOW_ADD, "{'a':60000}");
        expect("POST", "/runtime/cancel", "{'taskID':'" + taskID + "'}", "'cancelled':true");
        // A second cancel through the /tasks path reports false because the task is already
        // cancelled.
        expect("POST", "/tasks/" + taskID + "/cancel", "", "'data':false");
        expect("GET", "/tasks/" + taskID + "/result", "", "TASK_CANCELLED");
    }

    @Test
    void listsComponentsAndRunsTheirExecutors() throws Exception {
        // The listing is filtered by category and bizType; then a = 1 makes SlowAdd sleep 1 ms and
        // return 1 + 2.
        expect("GET", "/components?category=util&bizType=demo", "", "'type':'slowAdd'");
        assertThat(call("GET", "/flowgram/api/runtime/components?bizType=other", "")).isEqualTo("[]");
        expect("GET", "/runtime/result?taskID=" + run(SLOW_ADD, "{'a':1}"), "", "'sum':3");
    }

    @Test
    void versionsCanvases() throws Exception {
        expect("POST", "/canvas", "{'bizType':'o','bizId':'1','name':'first','schema':" + CODE + "}", "'success':true");
        // Saving again under the same bizType and bizId creates version 2.
        expect("POST", "/canvas", "{'bizType':'o','bizId':'1','name':'second','schema':" + CODE + "}", "'success':true");
        // A request without bizType is rejected.
        expect("POST", "/canvas", "{'bizId':'1'}", "BRIDGE_ERROR");
        expect("GET", "/canvas?bizType=o&bizId=1", "", "'version':'2'");
        assertThat(call("GET", "/flowgram/api/canvas/list?name=sec", "")).contains("second").doesNotContain("first");
        // History lists the newest version first.
        assertThat(call("GET", "/flowgram/api/canvas/history?bizType=o&bizId=1", "")).containsPattern("'version':'2'.*'version':'1'");
        expect("GET", "/canvas/version?bizType=o&bizId=1&version=1", "", "first");
        expect("DELETE", "/canvas?bizType=o&bizId=1", "", "'data':true");
        expect("GET", "/canvas?bizType=o&bizId=1", "", "'data':null");
    }

    @Test
    void runsSavedCanvas() throws Exception {
        call("POST", "/flowgram/api/canvas", "{'bizType':'r','bizId':'1','schema':" + CODE + "}");
        // Unlike /runtime/run, this endpoint returns the result itself rather than a task ID.
        expect("POST", "/tasks/run", "{'bizType':'r','bizId':'1','inputs':{'a':1}}", "'sum':3");
        expect("POST", "/tasks/run", "{'bizType':'r','bizId':'2'}", "CANVAS_NOT_FOUND");
        // The second edge now targets a missing node x, so running the saved canvas fails
        // validation naming the edge c -> x.
        call("POST", "/flowgram/api/canvas", "{'bizType':'r','bizId':'3','schema':" + CODE.replace("'targetNodeID':'e'", "'targetNodeID':'x'") + "}");
        expect("POST", "/tasks/run", "{'bizType':'r','bizId':'3'}", "VALIDATION_FAILED", "c -> x");
    }

    @Test
    void followsConditionBranches() throws Exception {
        // Port big is taken when n > 10, and only that port leads to end, whose size input is the
        // plain value big.
        String branches = "{'nodes':[{'id':'s','type':'start'},{'id':'if','type':'condition','data':{'conditions':[{'key':'big','value':"
                + "{'left':{'type':'ref','content':['s','n']},'operator':'gt','right':{'type':'constant','content':10}}}]}},"
                + "{'id':'e','type':'end','data':{'inputsValues':{'size':'big'}}}],"
                + "'edges':[{'sourceNodeID':'s','targetNodeID':'if'},{'sourceNodeID':'if','targetNodeID':'e','sourcePortID':'big'}]}";
        assertThat(runtime.awaitResult(run(branches, "{'n':20}"), 9000)).containsEntry("size", "big");
        // With n = 5 no edge reaches end, so the result is empty.
        assertThat(runtime.awaitResult(run(branches, "{'n':5}"), 9000)).isEmpty();
    }

    @Test
    void failsPastStepLimitOrTimeoutAndOnThrowingNode() {
        String code = "{'nodes':[{'id':'s','type':'start'},{'id':'c','type':'code','data':{'script':{'content':'function main() { %s }'}}}],"
                + "'edges':[{'sourceNodeID':'s','targetNodeID':'c'}]}";
        // The self-loop on s re-runs it until the 20-step limit is passed.
        expectFailure("{'nodes':[{'id':'s','type':'start'}],'edges':[{'sourceNodeID':'s','targetNodeID':'s'}]}", MAX_STEPS_EXCEEDED);
        // The 5000 ms busy wait outlasts the 3000 ms node timeout.
        expectFailure(String.format(code, "var t = Date.now(); while (Date.now() - t < 5000) {}"), NODE_TIMEOUT);
        expectFailure(String.format(code, "throw new Error(7);"), NODE_FAILED);
    }

    @Test
    void storeKeepsNewestTasks() {
        // Capacity 1, so saving b evicts the older task a.
        RuntimeStore store = new MemoryRuntimeStore(1);
        store.save(new TaskRecord("a", null));
        store.save(new TaskRecord("b", null));
        assertThat(store.get("a")).isNull();
        assertThat(store.get("b")).isNotNull();
    }

    @Test
    void servesEditorPage() throws Exception {
        // /flow forwards to the editor page, which must reference the /tasks/run endpoint.
        assertThat(mvc.perform(MockMvcRequestBuilders.get("/flow")).andReturn().getResponse().getForwardedUrl()).isEqualTo("/flow/index.html");
        assertThat(call("GET", "/flow/index.html", "")).contains("/tasks/run");
    }

    // Serves as both the component definition and its executor, so executor() returns the same
    // instance.
    static class SlowAdd implements ComponentExtension, NodeExecutor {
        public ComponentDefinition definition() {
            return new ComponentDefinition("slowAdd", "Slow add", "util", "demo");
        }

        public NodeExecutor executor() {
            return this;
        }

        public String getType() {
            return "slowAdd";
        }

        /**
         * Input a is read as any Number and used as the sleep time in ms, while b must be an
         * Integer, as the constant 2 in the schemas is.
         */
        public Map<String, Object> execute(NodeExecutionContext context) throws Exception {
            Number a = (Number) context.getInputs().get("a");
            Thread.sleep(a.longValue());
            return Collections.singletonMap("sum", a.intValue() + (Integer) context.getInputs().get("b"));
        }
    }
}
