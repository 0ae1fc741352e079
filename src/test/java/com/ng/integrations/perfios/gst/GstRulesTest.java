package com.ng.integrations.perfios.gst;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ng.integrations.event.model.Events;
import com.ng.integrations.perfios.commons.utilities.EmbeddedFlagUtility;
import com.ng.integrations.perfios.commons.utilities.PerfiosUtility;

import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/**
 * The rules the endpoints rest on: signatures, canonical strings, keys, remote errors, the upload
 * callback's shape, the callback retries and the mock flags.
 */
class GstRulesTest extends GstTestBase {

    @Autowired
    private EmbeddedFlagUtility embeddedFlagUtility;

    @Test
    void aSignatureDoesNotVerifyForAnotherRequest() throws Exception {
        mvc.perform(get("/v2/gst/uploadTransactionStatus/U-1")).andExpect(status().isOk());

        FakeRemote.Request sent = remote.only();
        assertThat(verifies(sent)).isTrue();
        assertThat(verifies("GET", "/gst/testOrg/upload/U-2", sent)).isFalse();
        assertThat(verifies("POST", sent.path(), sent)).isFalse();
    }

    @Test
    void canonicalUriAndQueryString() throws Exception {
        assertThat(PerfiosUtility.getCanonicalUri("/o/<organisationName>/t/<perfiosTransactionId>/f/<fileId>", "org", null, "7"))
                .isEqualTo("/o/org/t/<perfiosTransactionId>/f/7");
        Map<String, String> query = new HashMap<>();
        assertThat(PerfiosUtility.getCanonicalQueryString(query)).isEmpty();
        query.put("type", "xlsx,json");
        query.put("a b", "1&2");
        assertThat(PerfiosUtility.getCanonicalQueryString(query)).isEqualTo("a+b=1%262&type=xlsx%2Cjson");
    }

    @Test
    void keysAreReadFromTheClasspathOrFromAFileByTheEmbeddedFlag() throws Exception {
        String file = Paths.get(getClass().getClassLoader().getResource("keys/perfios_public.pem").toURI()).toString();
        assertThat(embeddedFlagUtility.readPublicKey("keys/perfios_public.pem").getAlgorithm()).isEqualTo("RSA");

        properties.getMap().put("perfios.gst.fileembedded.flag", "false");
        assertThatThrownBy(() -> embeddedFlagUtility.readPublicKey("keys/perfios_public.pem")).isInstanceOf(NoSuchFileException.class);
        assertThat(embeddedFlagUtility.readPublicKey(file).getAlgorithm()).isEqualTo("RSA");
    }

    @Test
    void aRemoteErrorReachesTheCallerWithItsStatusAndFailsTheEvent() throws Exception {
        remote.reply(401, "{\"message\":\"signature does not verify\"}");
        mvc.perform(get("/v2/gst/loginTransactionStatus/L-9"))
                .andExpect(status().isUnauthorized())
                .andExpect(status().reason("{\"message\":\"signature does not verify\"}"));

        Events event = lastEvent("GSTLoginTxnStatus");
        assertThat(event.getTransactionStatus()).isEqualTo("failed");
        assertThat(event.getResponseCode()).isEqualTo(401);
        assertThat(event.getErrorMessage()).isEqualTo("{\"message\":\"signature does not verify\"}");
    }

    @Test
    void anUploadCallbackIsSuccessfulOnlyWhenCompletedAndNeverHasANullMessage() throws Exception {
        mvc.perform(post("/v2/gst/uploadcallbackjson").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"perfiosTransactionId\":\"U-8\",\"status\":\"completed\"}"))
                .andExpect(status().isOk());

        JsonNode forwarded = new ObjectMapper().readTree(remote.only().body());
        assertThat(forwarded.get("success").asBoolean()).isFalse();
        assertThat(forwarded.get("message").asText()).isEmpty();
        assertThat(forwarded.get("gstNumberStatus")).hasSize(1);
        JsonNode numberStatus = forwarded.get("gstNumberStatus").get(0);
        assertThat(numberStatus.get("gstNumber").asText()).isEmpty();
        assertThat(numberStatus.get("success").asBoolean()).isFalse();
    }

    @Test
    void aCallbackIsTriedThreeTimesWhenTheLosFails() throws Exception {
        for (int i = 0; i < 3; i++) {
            remote.reply(500, "{\"error\":\"los down\"}");
        }
        mvc.perform(post("/v2/gst/onlineCallback").contentType(MediaType.APPLICATION_JSON).content("{\"perfiosTransactionId\":\"L-10\"}"))
                .andExpect(status().isInternalServerError());

        assertThat(remote.requests).hasSize(3);
        assertThat(lastEvent("PerfiosGSTCallback").getTransactionStatus()).isEqualTo("failed");
    }

    @Test
    void aMissingMockFlagAnswers400AndCallsNobody() throws Exception {
        properties.getMap().remove("perfios.gst.upload.txnstatus.mock_flag");
        mvc.perform(get("/v2/gst/uploadTransactionStatus/U-9")).andExpect(status().isBadRequest());

        assertThat(remote.requests).isEmpty();
        assertThat(lastEvent("GSTUploadTxnStatus").getResponseCode()).isEqualTo(400);
    }
}
