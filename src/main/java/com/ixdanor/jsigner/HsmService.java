/*
 * Supplies iText with a detached signature produced by a remote signing API. sign reads the data
 * iText passes, hashes it with SHA-256, gets a JWT from JwtTokenStorage and posts the Base64 hash
 * to the configured API URL. It then returns the decoded "content" of the first entry in the
 * reply's "hashes" array as the signature bytes. modifySigningDictionary labels the signature as
 * Adobe.PPKLite with the adbe.pkcs7.detached subfilter, which matches a container built outside
 * the document. All settings come from the CommandLineOptions given at construction and are read
 * again on each call.
 */
package com.ixdanor.jsigner;

import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.signatures.IExternalSignatureContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HsmService implements IExternalSignatureContainer {

    private static final Logger logger = LoggerFactory.getLogger(HsmService.class);
    /**
     * Holds the API URL, credentials, purpose, OTP and debug flag; sign and sendToHSM read these
     * on every call and never store their own copies.
     */
    private final CommandLineOptions options;

    public HsmService(CommandLineOptions options) {
        this.options = options;
    }

    /**
     * Any failure in hashing, token retrieval, the HTTP exchange or Base64 decoding is logged and
     * rethrown as GeneralSecurityException. That is the only checked exception the iText interface
     * allows here.
     */
    @Override
    public byte[] sign(InputStream data) throws GeneralSecurityException {
        try {
            // Paso 1: Calcular el hash SHA-256
            byte[] hash = computeHash(data);
            // The API expects the digest as Base64 text, so the 32-byte SHA-256 digest becomes a
            // 44-character string.
            String base64Hash = Base64.getEncoder().encodeToString(hash);

            if (options.getDebugMode()) {
                logger.info("Hash calculado en Base64: {}", base64Hash);
            }

            // Paso 2: Obtener el JWT usando el almacenamiento local o generar uno nuevo
            String jwtToken = JwtTokenStorage.getJwtToken(options.getEntity(), options.getRun(), options.getPurpose(),
                    options.getSecretKey());
            if (options.getDebugMode()) {
                logger.info("JWT obtenido.");
            }

            // Paso 3: Enviar el hash a la API de firma
            String signedContentBase64 = sendToHSM(base64Hash, jwtToken);
            logger.info("Contenido firmado recibido del HSM en Base64.");

            // Paso 4: Convertir el contenido firmado de Base64 a bytes
            return Base64.getDecoder().decode(signedContentBase64);

        } catch (Exception e) {
            logger.error("Error durante la comunicación con el HSM.", e);
            throw new GeneralSecurityException("Error en la firma con el HSM", e);
        }
    }

    /**
     * Reads the stream to its end without closing it, because the stream belongs to the caller. A
     * failure is rethrown as IOException, which sign then wraps again.
     */
    private byte[] computeHash(InputStream data) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int bytesRead;
            // read returns -1 at the end of the stream, and only bytesRead bytes go into the
            // digest, so a short final chunk is not padded with stale buffer contents.
            while ((bytesRead = data.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
            return digest.digest();
        } catch (Exception e) {
            logger.error("Error al calcular el hash SHA-256.", e);
            throw new IOException("Error al calcular el hash", e);
        }
    }

    private String sendToHSM(String base64Hash, String jwtToken) throws IOException {
        // A new connection is opened for each signature. The JWT is sent twice: as the Bearer
        // header here and as the "token" field in the body.
        HttpURLConnection conn = (HttpURLConnection) new URL(options.getApiUrl()).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + jwtToken);

        String purpose = options.getPurpose();
        logger.info("Propósito de firma seleccionado: {}", purpose);
        // The OTP header is added only when the purpose matches this exact string; any other
        // purpose, or a difference in case or accent, sends no OTP.
        if ("Propósito General".equals(purpose)) {
            logger.info("Enviando cabecera OTP al HSM.");
            conn.setRequestProperty("OTP", options.getOtpPassword());
        }

        // Must be set before getOutputStream, otherwise the connection will not accept a request
        // body.
        conn.setDoOutput(true);

        JSONObject hashObject = new JSONObject()
                .put("content-type", "application/json")
                .put("content", base64Hash);

        // The body holds api_token_key, token and a one-element "hashes" array. sendToHSM later
        // reads the signature back from index 0 of the reply's array with the same name.
        JSONObject requestBody = new JSONObject()
                .put("api_token_key", options.getApiTokenKey())
                .put("token", jwtToken)
                .put("hashes", new JSONArray().put(hashObject));

        if (options.getDebugMode()) {
            // Solo se registran los hashes; el cuerpo completo lleva credenciales
            logger.info("Cuerpo de la solicitud al HSM: {}", requestBody.getJSONArray("hashes"));
        }

        // Enviar la solicitud
        try (OutputStream os = conn.getOutputStream()) {
            os.write(requestBody.toString().getBytes());
            os.flush();
        }

        // Leer la respuesta del servidor
        int responseCode = conn.getResponseCode();
        // Only status 200 counts as success; any other code, including other 2xx codes such as
        // 201, goes to the error branch.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            try (InputStream is = conn.getInputStream()) {
                String response = new String(is.readAllBytes());
                if (options.getDebugMode()) {
                    logger.info("Respuesta del HSM: {}", response);
                }
                JSONObject jsonResponse = new JSONObject(response);
                // A reply without "hashes", with an empty array, or without "content" throws
                // JSONException; sign turns that into GeneralSecurityException.
                return jsonResponse.getJSONArray("hashes").getJSONObject(0).getString("content");
            }
        } else {
            // Leer y registrar el mensaje de error
            try (InputStream errorStream = conn.getErrorStream()) {
                // A reply with no body has no error stream
                String errorResponse = errorStream != null ? new String(errorStream.readAllBytes()) : "";
                logger.error("Error recibido del HSM. Código: {}. Respuesta: {}", responseCode, errorResponse);
            }
            // Thrown after the body has been logged, so the caller's exception carries only the
            // status code.
            throw new IOException("Error en la comunicación con el HSM. Código de respuesta: " + responseCode);
        }
    }

    @Override
    public void modifySigningDictionary(PdfDictionary signDic) {
        // These values tell PDF readers to validate the bytes from sign as a detached PKCS#7
        // container over the signed byte ranges.
        signDic.put(PdfName.Filter, PdfName.Adobe_PPKLite);
        signDic.put(PdfName.SubFilter, PdfName.Adbe_pkcs7_detached);
    }

}
