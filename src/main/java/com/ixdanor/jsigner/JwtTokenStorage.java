/*
 * Caches an HMAC-SHA256 signed JWT in static fields and in a JSON file, so runs within 15 minutes
 * of each other reuse one token. getJwtToken first checks validity; when nothing is in memory,
 * that check loads the token and its expiry (epoch milliseconds) from the file. If the token is
 * absent, the JSON is unreadable or the expiry has passed, it deletes the file, signs a new token
 * from entity, run, purpose and secret, and writes it back. While a cached token is still valid it
 * is returned as is, even if the arguments differ from the ones it was built with. The state is
 * static, so every caller in the JVM shares it.
 */
package com.ixdanor.jsigner;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtTokenStorage {

    private static final Logger logger = LoggerFactory.getLogger(JwtTokenStorage.class);
    /**
     * Resolved once when the class loads, e.g. JWT_TOKEN_PATH=/tmp gives /tmp/jwt_token.json;
     * without the variable the file lands in the working directory.
     */
    private static final String TOKEN_FILE = System.getenv("JWT_TOKEN_PATH") != null
            ? System.getenv("JWT_TOKEN_PATH") + File.separator + "jwt_token.json"
            : "jwt_token.json";
    /**
     * 15 * 60 * 1000 = 900000 ms; this fits in int arithmetic before widening to long.
     */
    private static final long TOKEN_LIFESPAN = 15 * 60 * 1000; // 15 minutos en milisegundos

    /**
     * Stays null until a token is loaded or generated; isTokenValid uses null to decide whether to
     * read the file.
     */
    private static String jwtToken;
    /**
     * Epoch milliseconds; starts at 0, so a token loaded without a readable expiry is always
     * treated as expired.
     */
    private static long expirationTime;

    // Método para obtener el token JWT desde el archivo o generar uno nuevo si es
    // necesario
    public static String getJwtToken(String entity, String run, String purpose, String secret) {
        logger.info("Intentando obtener un token JWT válido.");
        // Once a token is in memory, its validity depends only on expirationTime, and the file is
        // not reread.
        if (!isTokenValid()) {
            logger.info("El token actual no es válido o ha expirado.");

            // The file is deleted first, so if generation throws, no stale file remains for the
            // next run.
            deleteTokenFile();
            generateNewToken(entity, run, purpose, secret);
            saveTokenToFile();
            logger.info("Nuevo token JWT generado y almacenado en el archivo.");
        } else {
            logger.info("Se encontró un token válido en el archivo.");

        }
        return jwtToken;
    }

    // Método para generar un nuevo token JWT
    private static void generateNewToken(String entity, String run, String purpose, String secret) {
        try {
            // Formatear la fecha de expiración en ISO 8601
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, 15); // Expiración en 15 minutos
            String expirationISO = isoFormat.format(calendar.getTime());

            // Generación del token JWT
            jwtToken = JWT.create()
                    .withClaim("entity", entity)
                    .withClaim("run", run)
                    .withClaim("expiration", expirationISO)
                    .withClaim("purpose", purpose)
                    .sign(Algorithm.HMAC256(secret));

            // The JWT has no standard exp claim, so this in-memory value, not the token itself,
            // decides when a new one is generated.
            expirationTime = System.currentTimeMillis() + TOKEN_LIFESPAN;
            logger.info("Token JWT generado exitosamente. Expira en: {}", expirationISO);
        } catch (Exception e) {
            logger.error("Error al generar el token JWT.", e);
            throw new RuntimeException("Error al generar el JWT.", e);
        }
    }

    // Método para verificar si el token es válido
    private static boolean isTokenValid() {
        logger.debug("Verificando si el token JWT es válido.");
        if (jwtToken == null) {
            logger.debug("El token JWT no está cargado en memoria. Intentando cargarlo desde el archivo.");
            loadTokenFromFile();
        }
        // Strict comparison: at exactly expirationTime the token already counts as expired.
        boolean isValid = jwtToken != null && System.currentTimeMillis() < expirationTime;
        if (isValid) {
            logger.info("El token JWT es válido y no ha expirado.");
        } else {
            logger.warn("El token JWT no es válido o ha expirado.");
        }
        return isValid;
    }

    // Método para cargar el token desde el archivo
    private static void loadTokenFromFile() {
        File file = new File(TOKEN_FILE);
        if (!file.exists()) {
            logger.warn("El archivo de token JWT no existe. Se generará un nuevo token.");
            // Returning leaves jwtToken null, so isTokenValid reports invalid and a new token is
            // generated.
            return;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            StringBuilder jsonContent = new StringBuilder();
            String line;
            // readLine drops line breaks, which JSON parsing does not need.
            while ((line = reader.readLine()) != null) {
                jsonContent.append(line);
            }
            JSONObject json = new JSONObject(jsonContent.toString());
            // An empty or truncated file, or one without "token" or "expiration", throws
            // JSONException. It is handled below like an expired token, so the caller deletes the
            // file and generates a new one.
            jwtToken = json.getString("token");
            // If "token" parses but this line throws, jwtToken is set while expirationTime stays
            // 0, so the token is still judged expired.
            expirationTime = json.getLong("expiration");
            logger.info("Token JWT cargado desde el archivo. Expira en: {}", expirationTime);
        } catch (JSONException e) {
            logger.warn("El archivo de token JWT no es válido. Se generará un nuevo token.", e);
        } catch (IOException e) {
            logger.error("Error al leer el archivo del token JWT.", e);
            // Read errors other than bad JSON are unchecked and abort getJwtToken, which
            // HsmService.sign then wraps.
            throw new RuntimeException("Error al leer el archivo del token JWT.", e);
        }
    }

    // Método para guardar el token en el archivo
    private static void saveTokenToFile() {
        // FileWriter creates or truncates the file; the directory must already exist, otherwise
        // the IOException becomes a RuntimeException.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(TOKEN_FILE))) {
            JSONObject json = new JSONObject();
            json.put("token", jwtToken);
            // Stored as a JSON number in epoch milliseconds, the form loadTokenFromFile reads back
            // with getLong.
            json.put("expiration", expirationTime);
            writer.write(json.toString());
            logger.info("Token JWT guardado en el archivo: {}", TOKEN_FILE);
        } catch (IOException e) {
            logger.error("Error al guardar el token JWT en el archivo.", e);
            throw new RuntimeException("Error al guardar el token JWT en el archivo.", e);
        }
    }

    private static void deleteTokenFile() {
        File file = new File(TOKEN_FILE);
        // A failed delete only logs a warning; saveTokenToFile overwrites the file afterwards
        // anyway.
        if (file.exists()) {
            if (file.delete()) {
                logger.info("Archivo de token eliminado debido a expiración.");
            } else {
                logger.warn("No se pudo eliminar el archivo de token.");
            }
        }
    }
}
