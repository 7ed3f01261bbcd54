package com.ixdanor.jsigner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point: parses the "--key=value" options and signs the document. Any failure is logged and
 * ends the JVM with exit code 1.
 */
public class JSigner {
    private static final Logger logger = LoggerFactory.getLogger(JSigner.class);

    public static void main(String[] args) {
        try {
            CommandLineOptions options = CommandLineOptions.parse(args);
            new DocumentSigner(options).signDocument();
        } catch (Exception e) {
            logger.error("Error durante el proceso de firma.", e);
            System.exit(1);
        }
    }
}
