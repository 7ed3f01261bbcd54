/*
 * Stand-in for the remote HSM signing service that HsmService calls; it is not part of JSigner.
 * It listens on 127.0.0.1, checks the Bearer JWT (HMAC256 with the given secret), the
 * api_token_key and, for a token whose purpose is "Propósito General", the OTP header; then it
 * answers each hash with a detached CMS made with a key pair and a self-signed certificate
 * created at start-up. Anything wrong is answered 401 with a JSON error body.
 *
 * Start: java -cp target/JSigner.jar stubs/HsmStub.java <port> <secret> <apiTokenKey>
 */
package stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.itextpdf.signatures.BouncyCastleDigest;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.PdfSigner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class HsmStub {
    private final HttpServer server;
    private final String secret;
    private final String apiTokenKey;
    private final KeyPair keyPair;
    private final Certificate certificate;
    /** OTP header of the last signed request, null when it had none. */
    public volatile String lastOtp;

    public HsmStub(int port, String secret, String apiTokenKey) throws Exception {
        this.secret = secret;
        this.apiTokenKey = apiTokenKey;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=HSM Stub, O=JSigner");
        long now = System.currentTimeMillis();
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), new Date(now - 60_000), new Date(now + 365L * 86_400_000),
                name, keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!authorization.startsWith("Bearer ")) {
                throw new SecurityException("Falta la cabecera Authorization: Bearer <JWT>");
            }
            DecodedJWT jwt = JWT.require(Algorithm.HMAC256(secret)).build().verify(authorization.substring(7));
            if (!apiTokenKey.equals(request.optString("api_token_key"))) {
                throw new SecurityException("api_token_key no válido");
            }
            String otp = exchange.getRequestHeaders().getFirst("OTP");
            if ("Propósito General".equals(jwt.getClaim("purpose").asString()) && (otp == null || otp.isEmpty())) {
                throw new SecurityException("Se requiere la cabecera OTP para la firma atendida");
            }
            JSONArray signed = new JSONArray();
            for (Object hash : request.getJSONArray("hashes")) {
                byte[] digest = Base64.getDecoder().decode(((JSONObject) hash).getString("content"));
                signed.put(new JSONObject().put("content", Base64.getEncoder().encodeToString(sign(digest))));
            }
            lastOtp = otp;
            reply = new JSONObject().put("hashes", signed);
        } catch (Exception e) {
            code = 401;
            reply = new JSONObject().put("error", String.valueOf(e.getMessage()));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** Detached CMS over a SHA-256 digest, with signed attributes. */
    private byte[] sign(byte[] digest) throws Exception {
        PdfPKCS7 pkcs7 = new PdfPKCS7(null, new Certificate[] {certificate}, "SHA-256", null, new BouncyCastleDigest(), false);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(pkcs7.getAuthenticatedAttributeBytes(digest, PdfSigner.CryptoStandard.CMS, null, null));
        pkcs7.setExternalDigest(signature.sign(), null, "RSA");
        return pkcs7.getEncodedPKCS7(digest, PdfSigner.CryptoStandard.CMS, null, null, null);
    }

    public static void main(String[] args) throws Exception {
        HsmStub stub = new HsmStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("HSM de prueba escuchando en http://127.0.0.1:" + stub.getPort() + "/");
    }
}
