package com.ng.integrations.perfios.gst;

import com.ng.integrations.commons.utilities.FintechConfigurationProperties;
import com.ng.integrations.event.model.Events;
import com.ng.integrations.event.repo.EventRepository;
import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Sort;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The service as the program builds it, on an in-memory database seeded by test-config.sql, with
 * its Perfios and LOS URLs pointed at a FakeRemote.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:h2:mem:gst;MODE=PostgreSQL;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1",
        "spring.datasource.username=sa",
        "spring.datasource.password=",
        "spring.sql.init.data-locations=classpath:test-config.sql"})
@AutoConfigureMockMvc
abstract class GstTestBase {

    static final FakeRemote remote;
    private static Map<String, String> loaded;

    static {
        try {
            remote = new FakeRemote();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Autowired
    MockMvc mvc;

    @Qualifier("FintechPerfiosGSTConfigurationProperties")
    @Autowired
    FintechConfigurationProperties properties;

    @Autowired
    EventRepository events;

    @BeforeEach
    void pointAtRemote() {
        if (loaded == null) {
            loaded = new HashMap<>(properties.getMap());
        }
        Map<String, String> map = properties.getMap();
        map.clear();
        map.putAll(loaded);
        map.put("perfios.gst.base_url", remote.url());
        map.put("perfios.gst.upload.base.url", remote.url());
        map.put("perfios.gst.host", remote.url().substring("http://".length()));
        map.put("perfios.gst.los.url", remote.url() + "/los");
        remote.reset();
    }

    Events lastEvent(String name) {
        return events.findAll(Sort.by(Sort.Direction.DESC, "id")).stream()
                .filter(e -> name.equals(e.getEventName())).findFirst().orElseThrow();
    }

    /** Checks X-Perfios-Signature over the canonical request rebuilt from what arrived, with the method and path given. */
    static boolean verifies(String method, String path, FakeRemote.Request request) throws Exception {
        Headers h = request.headers();
        String sha = h.getFirst("X-Perfios-Content-Sha256");
        String date = h.getFirst("X-Perfios-Date");
        String canonical = String.join("\n", method, path, request.query() == null ? "" : request.query(),
                "host:" + h.getFirst("Host"), "x-perfios-content-sha256:" + sha, "x-perfios-date:" + date,
                "host;x-perfios-content-sha256;x-perfios-date", sha);
        Signature pss = Signature.getInstance("RSASSA-PSS");
        pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        pss.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pem("keys/lender_sign_public.pem"))));
        pss.update(("PERFIOS-RSA-SHA256\n" + date + "\n" + sha256(canonical)).getBytes(StandardCharsets.UTF_8));
        return pss.verify(HexFormat.of().parseHex(h.getFirst("X-Perfios-Signature")));
    }

    static boolean verifies(FakeRemote.Request request) throws Exception {
        return verifies(request.method(), request.path(), request);
    }

    static String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem("keys/perfios_private.pem"))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] pem(String resource) throws IOException {
        try (InputStream in = GstTestBase.class.getClassLoader().getResourceAsStream(resource)) {
            return Base64.getMimeDecoder().decode(new String(in.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", ""));
        }
    }
}
