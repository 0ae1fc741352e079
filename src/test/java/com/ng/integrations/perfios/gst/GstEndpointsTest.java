/*
 * Drives each /v2/gst endpoint through MockMvc, lets FakeRemote answer in place of Perfios or the
 * LOS, and then checks three things. It checks what went out on the wire (method, path, hashes,
 * signatures and encrypted fields), what the endpoint returned, and the status left on the Events
 * rows. When a call is expected to complete an earlier transaction, inProgress saves that event
 * first. The final test switches every mock_flag setting on and checks the canned answers while no
 * remote traffic happens.
 */
package com.ng.integrations.perfios.gst;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ng.integrations.event.model.Events;
import com.ng.integrations.event.utility.EventEntityPopulator;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Each endpoint of the service, from the request down to the fake Perfios or LOS.
 */
class GstEndpointsTest extends GstTestBase {

    /**
     * One shared mapper parses the bodies the fake remote received.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Seeds an open event with PERFIOS as the provider, so the endpoint under test has an
     * inprogress transaction under this name and refId to find and complete; workItemId and
     * tenantId stay null.
     */
    private void inProgress(String eventName, String refId) {
        Events event = EventEntityPopulator.createEntityRecord(eventName, refId, null, "PERFIOS", null);
        event.setTransactionStatus("inprogress");
        events.save(event);
    }

    @Test
    void loginStartEncryptsAndSignsAndLeavesItsEventInProgress() throws Exception {
        // The queued perfiosTransactionId L-1 is expected to become the refId of both the response
        // and the event.
        remote.reply(200, "{\"perfiosTransactionId\":\"L-1\",\"status\":\"INITIATED\"}");
        // The WorkItemId and TENANTID headers are expected to end up on the event; both GST
        // numbers must leave encrypted.
        mvc.perform(post("/v2/gst/loginStartTransaction").contentType(MediaType.APPLICATION_JSON)
                        .header("WorkItemId", "W-1").header("TENANTID", "T-1")
                        .content("{\"clientTransactionId\":\"C-1\",\"gstNumberList\":[\"29ABCDE1234F1Z5\",\"27PQRSX9876K1Z2\"]}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.body.perfiosTransactionId").value("L-1"))
                .andExpect(jsonPath("$.refId").value("L-1"));

        FakeRemote.Request sent = remote.only();
        assertThat(sent.method()).isEqualTo("POST");
        assertThat(sent.path()).isEqualTo("/gst/testOrg/transactions");
        // The hash header must equal the SHA-256 of the exact bytes that were sent, so the body
        // cannot be serialised again after it has been signed.
        assertThat(sent.headers().getFirst("X-Perfios-Content-Sha256")).isEqualTo(sha256(sent.text()));
        assertThat(verifies(sent)).isTrue();
        JsonNode numbers = mapper.readTree(sent.body()).get("gstNumberList");
        // Each list entry is decrypted separately and in order, which checks both the order and
        // the encryption of each item.
        assertThat(decrypt(numbers.get(0).asText())).isEqualTo("29ABCDE1234F1Z5");
        assertThat(decrypt(numbers.get(1).asText())).isEqualTo("27PQRSX9876K1Z2");

        // A login start stays inprogress; in these tests, only retrieving the reports or the
        // online callback closes it.
        Events event = lastEvent("GstInitTxn");
        assertThat(event.getTransactionStatus()).isEqualTo("inprogress");
        assertThat(event.getRefId()).isEqualTo("L-1");
        assertThat(event.getWorkItemId()).isEqualTo("W-1");
        assertThat(event.getTenantId()).isEqualTo("T-1");
    }

    @Test
    void loginStatusIsASignedGet() throws Exception {
        remote.reply(200, "{\"perfiosTransactionId\":\"L-2\",\"status\":\"COMPLETED\"}");
        // The status call is a GET that carries the transaction id in the path and has no body.
        mvc.perform(get("/v2/gst/loginTransactionStatus/L-2"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.body.status").value("COMPLETED"))
                .andExpect(jsonPath("$.refId").value("L-2"));

        FakeRemote.Request sent = remote.only();
        assertThat(sent.method()).isEqualTo("GET");
        assertThat(sent.path()).isEqualTo("/gst/testOrg/transactions/L-2");
        assertThat(verifies(sent)).isTrue();
        // The status call's own event is completed at once, unlike the GstInitTxn of a login
        // start.
        assertThat(lastEvent("GSTLoginTxnStatus").getTransactionStatus()).isEqualTo("completed");
    }

    @Test
    void retrieveReportsAnswersTheZipAndCompletesTheLogin() throws Exception {
        inProgress("GstInitTxn", "L-3");
        // The bytes start with the zip signature PK 3 4, and the endpoint must pass them back
        // unchanged.
        byte[] zip = {'P', 'K', 3, 4, 1, 2, 3};
        // Uses the raw reply overload so the answer carries the application/zip content type.
        remote.reply(200, "application/zip", zip);
        mvc.perform(get("/v2/gst/sync/L-3/retrievereports"))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Type", "application/zip"))
                .andExpect(content().bytes(zip));

        FakeRemote.Request sent = remote.only();
        assertThat(sent.path()).isEqualTo("/gst/testOrg/transactions/L-3/reports");
        assertThat(verifies(sent)).isTrue();
        // The seeded GstInitTxn, found by refId L-3, must now be completed.
        assertThat(lastEvent("GstInitTxn").getTransactionStatus()).isEqualTo("completed");
    }

    @Test
    void onlineCallbackIsForwardedAsGivenAndCompletesTheLogin() throws Exception {
        inProgress("GstInitTxn", "L-4");
        remote.reply(200, "{\"received\":true}");
        // The callback is forwarded to the LOS rather than to Perfios, which is why the fake sees
        // the path /los.
        mvc.perform(post("/v2/gst/onlineCallback").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"perfiosTransactionId\":\"L-4\",\"status\":\"Partial\",\"success\":true,"
                                + "\"gstNumberStatus\":[{\"gstNumber\":\"29ABCDE1234F1Z5\",\"status\":\"FAILED\"}]}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.body.received").value(true));

        FakeRemote.Request sent = remote.only();
        assertThat(sent.path()).isEqualTo("/los");
        JsonNode forwarded = mapper.readTree(sent.body());
        // Status, success and gstNumberStatus must pass through unchanged, even for a Partial
        // status with a FAILED entry.
        assertThat(forwarded.get("status").asText()).isEqualTo("Partial");
        assertThat(forwarded.get("success").asBoolean()).isTrue();
        assertThat(forwarded.at("/gstNumberStatus/0/gstNumber").asText()).isEqualTo("29ABCDE1234F1Z5");
        assertThat(lastEvent("GstInitTxn").getTransactionStatus()).isEqualTo("completed");
    }

    @Test
    void uploadStartEncryptsAndSignsTheBodyWithTheOrganisationKey() throws Exception {
        // Upload start is signed with the HMAC scheme instead of RSA.
        remote.reply(200, "{\"perfiosTransactionId\":\"U-1\"}");
        mvc.perform(post("/v2/gst/uploadStartTransaction").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"clientTransactionId\":\"C-5\",\"gstNumber\":\"29ABCDE1234F1Z5\",\"username\":\"gstuser\",\"periodFrom\":\"2023-01\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.refId").value("U-1"));

        FakeRemote.Request sent = remote.only();
        assertThat(sent.path()).isEqualTo("/gst/testOrg/upload");
        // Recomputes the HMAC over the received body with the test key, so a body changed after
        // signing would fail this check.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("test-organisation-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        assertThat(sent.headers().getFirst("X-Perfios-Signature")).isEqualTo(HexFormat.of().formatHex(mac.doFinal(sent.body())));
        assertThat(sent.headers().getFirst("X-Perfios-Algorithm")).isEqualTo("PERFIOS-HMACSHA256");
        JsonNode body = mapper.readTree(sent.body());
        // gstNumber and username arrive encrypted, while periodFrom stays plain.
        assertThat(decrypt(body.get("gstNumber").asText())).isEqualTo("29ABCDE1234F1Z5");
        assertThat(decrypt(body.get("username").asText())).isEqualTo("gstuser");
        assertThat(body.get("periodFrom").asText()).isEqualTo("2023-01");
        // Unlike the login start, the upload start event is completed straight away.
        assertThat(lastEvent("GstUploadTxn").getTransactionStatus()).isEqualTo("completed");
    }

    @Test
    void uploadFileSendsTheFilePartSignedOverAnEmptyPayload() throws Exception {
        remote.reply(200, "{\"fileId\":\"1\"}");
        // The part is named file, and the request carries no JSON body.
        mvc.perform(multipart("/v2/gst/uploadFile/U-2")
                        .file(new MockMultipartFile("file", "gstr3b.pdf", "application/pdf", "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.body.fileId").value("1"))
                .andExpect(jsonPath("$.refId").value("U-2"));

        FakeRemote.Request sent = remote.only();
        assertThat(sent.path()).isEqualTo("/gst/testOrg/upload/U-2/files");
        assertThat(sent.headers().getFirst("Content-Type")).startsWith("multipart/form-data");
        // The outgoing part keeps the original filename and content.
        assertThat(sent.text()).contains("name=\"file\"; filename=\"gstr3b.pdf\"").contains("%PDF-1.4 report");
        // The signature covers an empty payload rather than the file, so the hash header is the
        // SHA-256 of the empty string.
        assertThat(sent.headers().getFirst("X-Perfios-Content-Sha256")).isEqualTo(sha256(""));
        assertThat(verifies(sent)).isTrue();
    }

    @Test
    void uploadProcessIsASignedPostAndLeavesItsEventInProgress() throws Exception {
        remote.reply(200, "{\"perfiosTransactionId\":\"U-3\",\"status\":\"PROCESSING\"}");
        // No body is sent, and the event stays open for the report fetch or callback that comes
        // after it.
        mvc.perform(post("/v2/gst/uploadProcessTransaction/U-3"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.body.status").value("PROCESSING"));

        FakeRemote.Request sent = remote.only();
        assertThat(sent.method()).isEqualTo("POST");
        assertThat(sent.path()).isEqualTo("/gst/testOrg/upload/U-3/process");
        assertThat(verifies(sent)).isTrue();
        // The event is left inprogress under refId U-3, so a later call can find it by that id.
        Events event = lastEvent("GstUploadProcessTxn");
        assertThat(event.getTransactionStatus()).isEqualTo("inprogress");
        assertThat(event.getRefId()).isEqualTo("U-3");
    }

    @Test
    void uploadStatusIsASignedGet() throws Exception {
        remote.reply(200, "{\"status\":\"COMPLETED\"}");
        // The answer has no perfiosTransactionId, so refId U-4 can only come from the path.
        mvc.perform(get("/v2/gst/uploadTransactionStatus/U-4"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.body.status").value("COMPLETED"))
                .andExpect(jsonPath("$.refId").value("U-4"));

        FakeRemote.Request sent = remote.only();
        assertThat(sent.path()).isEqualTo("/gst/testOrg/upload/U-4");
        assertThat(verifies(sent)).isTrue();
    }

    @Test
    void uploadReportIsSignedAsTheGetItSendsAndCompletesTheProcess() throws Exception {
        // Seeds the process event that the report fetch must complete.
        inProgress("GstUploadProcessTxn", "U-5");
        byte[] pdf = "%PDF-1.4 upload report".getBytes(StandardCharsets.UTF_8);
        remote.reply(200, "application/pdf", pdf);
        mvc.perform(get("/v2/gst/reterieveReport/U-5"))
                .andExpect(status().isOk())
                .andExpect(content().bytes(pdf));

        FakeRemote.Request sent = remote.only();
        // The report fetch is a GET, and its signature must be built for a GET as well.
        assertThat(sent.method()).isEqualTo("GET");
        assertThat(sent.path()).isEqualTo("/gst/testOrg/upload/U-5/report");
        assertThat(verifies(sent)).isTrue();
        assertThat(lastEvent("GstUploadProcessTxn").getTransactionStatus()).isEqualTo("completed");
    }

    @Test
    void uploadCallbackByQueryIsTransformedForTheLosAndCompletesTheProcess() throws Exception {
        // Seeds the process event that this callback must close.
        inProgress("GstUploadProcessTxn", "U-6");
        remote.reply(200, "{\"received\":true}");
        // The callback fields arrive as query parameters, including an empty errorCode.
        mvc.perform(get("/v2/gst/uploadcallback").param("perfiosTransactionId", "U-6").param("status", "COMPLETED")
                        .param("errorCode", "").param("clientTransactionId", "C-6").param("message", "done"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.body.received").value(true));

        JsonNode forwarded = mapper.readTree(remote.only().body());
        assertThat(forwarded.get("perfiosTransactionId").asText()).isEqualTo("U-6");
        assertThat(forwarded.get("clientTransactionId").asText()).isEqualTo("C-6");
        assertThat(forwarded.get("message").asText()).isEqualTo("done");
        // Neither success nor gstNumberStatus is in the query, so the service itself must add both
        // for the LOS.
        assertThat(forwarded.get("success").asBoolean()).isTrue();
        assertThat(forwarded.at("/gstNumberStatus/0/success").asBoolean()).isTrue();
        assertThat(lastEvent("GstUploadProcessTxn").getTransactionStatus()).isEqualTo("completed");
    }

    @Test
    void uploadCallbackByJsonIsForwardedAndCompletesTheProcess() throws Exception {
        inProgress("GstUploadProcessTxn", "U-7");
        remote.reply(200, "{\"received\":true}");
        // The same callback as above, but sent as a JSON body.
        mvc.perform(post("/v2/gst/uploadcallbackjson").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"perfiosTransactionId\":\"U-7\",\"status\":\"COMPLETED\",\"errorCode\":\"\",\"clientTransactionId\":\"C-7\",\"message\":\"ok\"}"))
                .andExpect(status().isOk());

        JsonNode forwarded = mapper.readTree(remote.only().body());
        assertThat(forwarded.get("perfiosTransactionId").asText()).isEqualTo("U-7");
        assertThat(forwarded.get("status").asText()).isEqualTo("COMPLETED");
        assertThat(lastEvent("GstUploadProcessTxn").getTransactionStatus()).isEqualTo("completed");
        // Both the seeded process event and the callback's own PerfiosGSTUploadCallback event must
        // end completed.
        assertThat(lastEvent("PerfiosGSTUploadCallback").getTransactionStatus()).isEqualTo("completed");
    }

    @Test
    void mockModeAnswersTheCannedRepliesAndCallsNobody() throws Exception {
        // Changes the shared settings map in place: every existing key ending in mock_flag becomes
        // true, and no key is added.
        properties.getMap().replaceAll((name, value) -> name.endsWith("mock_flag") ? "true" : value);
        // In mock mode the call needs no headers and no clientTransactionId.
        mvc.perform(post("/v2/gst/loginStartTransaction").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"gstNumberList\":[\"29ABCDE1234F1Z5\"]}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.body.perfiosTransactionId").value("MOCKGSTLOGIN0001"));
        // X is an arbitrary id; the canned zip resource comes back whatever id is given.
        mvc.perform(get("/v2/gst/sync/X/retrievereports"))
                .andExpect(status().isOk())
                .andExpect(content().bytes(getClass().getClassLoader().getResourceAsStream("GSTOnlineRetrieveReport.zip").readAllBytes()));
        mvc.perform(post("/v2/gst/uploadProcessTransaction/X"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.body.perfiosTransactionId").value("MOCKGSTUPLOAD0001"));
        mvc.perform(get("/v2/gst/reterieveReport/X"))
                .andExpect(status().isOk())
                .andExpect(content().bytes(getClass().getClassLoader().getResourceAsStream("GSTUploadReterieveReport.pdf").readAllBytes()));
        // A JSON body holding only the id is enough to get the canned receipt.
        mvc.perform(post("/v2/gst/uploadcallbackjson").contentType(MediaType.APPLICATION_JSON).content("{\"perfiosTransactionId\":\"X\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.body.status").value("received"));
        // The fake recorded nothing, so none of the mock-mode calls went out.
        assertThat(remote.requests).isEmpty();
    }
}
