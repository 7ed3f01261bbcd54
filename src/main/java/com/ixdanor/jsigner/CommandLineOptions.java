/*
 * Turns "--name=value" command-line arguments into an immutable set of signing options and checks
 * them before any signing work starts. parse starts from a table of defaults, overwrites entries
 * from the arguments, converts the numeric and boolean values and passes everything to the
 * constructor. The constructor stores every field first and then runs the validators, which read
 * those fields. A validator that finds a problem logs it, usually prints the usage text, and ends
 * the process with exit code 1 instead of throwing. Later stages read the values only through the
 * getters.
 */
package com.ixdanor.jsigner;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineOptions {
    private final String sourceFile;
    private final String outputFileName;
    private final String fieldName;
    private final String signatureImage;
    private final boolean isSignatureVisible;
    private final String reason;
    private final String location;
    private final String secretKey;
    private final String apiUrl;
    private final String entity;
    private final String run;
    private final String purpose;
    private final String apiTokenKey;
    /**
     * Lower-left and upper-right corners of the visible signature box. DocumentSigner turns them
     * into a rectangle with width urx - llx and height ury - lly.
     */
    private final float llx;
    private final float lly;
    private final float urx;
    private final float ury;
    private final int signPage;
    /**
     * Passed unchanged to PdfSigner.setCertificationLevel. The usage text lists 0 to 3, but
     * nothing here checks the range.
     */
    private final int certLevel;
    private final boolean debug;
    /**
     * Required only when purpose is exactly "Propósito General"; for any other purpose it may stay
     * empty.
     */
    private final String otpPassword;
    private final boolean addQr;
    private final String urlVal;
    private final String qrVal;
    private final String qrDescr;
    private final int qrSize;
    
    private static final Logger logger = LoggerFactory.getLogger(CommandLineOptions.class);

    /**
     * Each name must match a getter once its first letter is upper-cased, because
     * validateMandatoryParams builds "get" + capitalize(name) and calls that method by reflection.
     * A name with no such getter ends the process through the reflection catch.
     */
    private static final String[] REQUIRED_PARAMS = {
        "sourceFile", "outputFileName", "secretKey", "apiUrl", "entity", "run", "purpose", "apiTokenKey"
    };
    
    /**
     * Every field is assigned before any validation, because the validators read the fields
     * directly and through the getters. The checks run in a fixed order: mandatory values,
     * visibility (only when visible), QR (only when addQr), then OTP. The first failing check ends
     * the process, so later checks never report.
     */
    public CommandLineOptions(String sourceFile, String outputFileName, String fieldName,
                              String signatureImage, boolean isSignatureVisible, String reason, String location,
                              String secretKey, String apiUrl, String entity, String run, String purpose,
                              String apiTokenKey, float llx, float lly, float urx, float ury, int signPage, int certLevel,
                              boolean debug, String otpPassword, boolean addQr, String urlVal,String qrVal, String qrDescr, int qrSize) {
        this.sourceFile = sourceFile;
        this.outputFileName = outputFileName;
        this.fieldName = fieldName;
        this.signatureImage = signatureImage;
        this.isSignatureVisible = isSignatureVisible;
        this.reason = reason;
        this.location = location;
        this.secretKey = secretKey;
        this.apiUrl = apiUrl;
        this.entity = entity;
        this.run = run;
        this.purpose = purpose;
        this.apiTokenKey = apiTokenKey;
        this.llx = llx;
        this.lly = lly;
        this.urx = urx;
        this.ury = ury;
        this.signPage = signPage;
        this.certLevel = certLevel;
        this.debug = debug;
        this.otpPassword = otpPassword; 
        this.addQr = addQr;
        this.urlVal = urlVal;
        this.qrVal = qrVal; 
        this.qrDescr = qrDescr;  
        this.qrSize= qrSize;
        validateMandatoryParams();
        if (isSignatureVisible) {
            validateSignatureVisibilityParams();
        }
        if(addQr){
            validateQrOptions();
        }
        // The comparison is exact and case-sensitive, so any other spelling of the purpose skips
        // the OTP check.
        if ("Propósito General".equals(purpose)) {
            validateOtpPassword();
        }
    }
    // Getters
     public String getSourceFile() { 
    	 return sourceFile; 
    	 }
     public String getOutputFileName() { 
    	 return outputFileName; 
    	 }
     public String getFieldName() {
         return fieldName;
     }
     public String getSignatureImage() {
    	 return signatureImage; 
    	 }
     public boolean isSignatureVisible() { 
    	 return isSignatureVisible; 
    	 }
     public String getReason() { 
    	 return reason; 
    	 }
     public String getLocation() { 
    	 return location; 
    	 }
     public String getSecretKey(){
    	 return secretKey; 
    	 }
     public String getApiUrl(){
    	 return apiUrl; 
    	 }
     public String getEntity() {
    	 return entity; 
    	 }
     public String getRun(){
    	 return run; 
    	 }
     public String getPurpose() { 
    	 return purpose; 
    	 }
     public String getApiTokenKey(){ 
    	 return apiTokenKey; 
    	 }
     public float getLlx() { 
    	 return llx; 
    	 }
     public float getLly() { 
    	 return lly; 
    	 }
     public float getUrx() { 
    	 return urx; 
    	 }
     public float getUry() { 
    	 return ury; 
    	 }
     public int getSignPage() {
    	 return signPage;
    	 }
     public int getCertLevel() {
    	 return certLevel;
    	 }
     public boolean getDebugMode() {
    	 return debug;
    	 }
     public String getOtpPassword() { 
    	 return otpPassword;
    	 }
     public boolean isAddQr(){
    	 return addQr;
    	 }
     public String getUrlVal() {
         return urlVal;
     }
     public String getQrVal() {
         return qrVal;
     }
     public String getQrDescr() {
         return qrDescr;
     }
     public int getQrSize() {
         return qrSize;
     }

	    /**
	     * Arguments that do not start with "--" are ignored without a message. A non-numeric value
	     * for a float or int option makes Float.parseFloat or Integer.parseInt throw
	     * NumberFormatException out of parse. A boolean option is true only for "true" in any
	     * letter case; every other value becomes false.
	     */
	    public static CommandLineOptions parse(String[] args) throws UnsupportedEncodingException {
	    // The map holds every accepted option name and its default, so any key not seeded here is
	    // rejected below. Adding an option means adding a default here, a constructor parameter
	    // and a getter.
	    Map<String, String> defaultValues = new HashMap<>();
	    defaultValues.put("sourceFile", "");
	    defaultValues.put("outputFileName", "");
	    defaultValues.put("fieldName", "");
	    defaultValues.put("signatureImage", "");
	    defaultValues.put("isSignatureVisible", "false");
	    defaultValues.put("reason", "Firma Digital");
	    defaultValues.put("location", "Chile");
	    defaultValues.put("secretKey", "");
	    defaultValues.put("apiUrl", "");
	    defaultValues.put("entity", "");
	    defaultValues.put("run", "");
	    defaultValues.put("purpose", "");
	    defaultValues.put("apiTokenKey", "");
	    defaultValues.put("llx", "0"); 
	    defaultValues.put("lly", "0");
	    defaultValues.put("urx", "0");
	    defaultValues.put("ury", "0");
	    defaultValues.put("signPage", "1");
	    defaultValues.put("certLevel", "0");
	    defaultValues.put("debug","false");
	    defaultValues.put("otpPassword", "");
	    defaultValues.put("addQr", "false");
	    defaultValues.put("urlVal", "");
	    defaultValues.put("qrVal","");
	    defaultValues.put("qrDescr", "");
	    defaultValues.put("qrSize", "100");

	    for (String arg : args) {
	        if (arg.startsWith("--")) {
	            // The limit of 2 keeps any further '=' inside the value: "--qrVal=a=b" gives key
	            // "qrVal" and value "a=b". An argument without '=', such as "--debug", yields one
	            // part and is rejected.
	            String[] parts = arg.substring(2).split("=", 2);
	            if (parts.length == 2 && defaultValues.containsKey(parts[0])) {
	                // A repeated option overwrites the earlier one, so the last occurrence wins.
	                defaultValues.put(parts[0], parts[1]);
	            } else {
	                System.err.println("Opción desconocida o formato incorrecto: " + arg);
	                showHelp();
	                System.exit(1);
	            }
	        }
	    }
	    // Every get here returns a non-null string because each key was seeded above. This matters
	    // because the validators call isEmpty and toString on these values.
	    return new CommandLineOptions(
	    		defaultValues.get("sourceFile"),
	            defaultValues.get("outputFileName"),
	            defaultValues.get("fieldName"),
	            defaultValues.get("signatureImage"),
	            Boolean.parseBoolean(defaultValues.get("isSignatureVisible")),
	            defaultValues.get("reason"),
	            defaultValues.get("location"),
	            defaultValues.get("secretKey"),
	            defaultValues.get("apiUrl"),
	            defaultValues.get("entity"),
	            defaultValues.get("run"),
	            defaultValues.get("purpose"),
	            defaultValues.get("apiTokenKey"),
	            Float.parseFloat(defaultValues.get("llx")),
	            Float.parseFloat(defaultValues.get("lly")),
	            Float.parseFloat(defaultValues.get("urx")),
	            Float.parseFloat(defaultValues.get("ury")),
	            Integer.parseInt(defaultValues.get("signPage")),
	            Integer.parseInt(defaultValues.get("certLevel")),
	            Boolean.parseBoolean(defaultValues.get("debug")),
	            defaultValues.get("otpPassword"),
	            Boolean.parseBoolean(defaultValues.get("addQr")),
	            defaultValues.get("urlVal"),
	            defaultValues.get("qrVal"),
	            defaultValues.get("qrDescr"),
	            Integer.parseInt(defaultValues.get("qrSize"))
	    );
	}

    /**
     * A required value fails only when it is the empty string. A value made only of spaces passes
     * this check.
     */
    private void validateMandatoryParams() {
        for (String param : REQUIRED_PARAMS) {
            try {
                // "apiTokenKey", for example, becomes a call to getApiTokenKey, and the returned
                // String is compared as text.
                String value = this.getClass().getDeclaredMethod("get" + capitalize(param)).invoke(this).toString();
                if (value.isEmpty()) {
                    logger.error("Error: El parámetro obligatorio --{} no se proporcionó o está vacío.", param);
                    logger.info("Por favor, revise los parámetros requeridos y vuelva a intentarlo.");
                    showHelp();
                    System.exit(1);
                }
            } catch (ReflectiveOperationException e) {
                logger.error("Error interno al validar el parámetro obligatorio: --{}", param, e);
                System.exit(1);
            }
        }
    }

    private void validateSignatureVisibilityParams() {
        // A visible signature always needs an image file that exists, even when the signature
        // reuses a named field.
        if (signatureImage.isEmpty() || !new File(signatureImage).exists()) {
            logger.error("Error: Se requiere una imagen válida para la firma visible (--signatureImage). La ruta proporcionada es: {}", signatureImage);
            logger.info("Por favor, asegúrese de que el archivo existe y la ruta es correcta.");
            showHelp();
            System.exit(1);
        }
        // The coordinates are checked only when no field name is given, since a named field can
        // supply the position. One zero or negative corner is enough to fail: llx=0 with the other
        // three positive ends the process. isBlank treats a name of spaces as no name, unlike the
        // isEmpty checks elsewhere.
        if ((llx <= 0 || lly <= 0 || urx <= 0 || ury <= 0) && fieldName.isBlank()) {
            logger.error("Error: Las coordenadas del área de firma (--llx, --lly, --urx, --ury) deben ser mayores a 0. " +
                         "Valores actuales: llx={}, lly={}, urx={}, ury={}", llx, lly, urx, ury);
            logger.info("Por favor, revise las coordenadas proporcionadas.");
            showHelp();
            System.exit(1);
        }
    }
    
    private void validateOtpPassword() {
        // Only emptiness is checked; the OTP value itself is not inspected.
        if (otpPassword.isEmpty()) {
            logger.error("Error: Se requiere proveer el parámetro --otpPassword junto con la clave OTP para la firma atendida: (Propósito General).");
            showHelp();
            System.exit(1);
        }
    }
    
    private void validateQrOptions() {
        // A qrVal of 257 characters ends the process, while 256 passes. Unlike the other
        // validators, this one prints no usage text.
        if (addQr && qrVal != null && qrVal.length() > 256) {
            logger.error("El texto personalizado del QR excede el tamaño máximo permitido (256 caracteres).");
            System.exit(1);
        }
    }

    /**
     * Expects a non-empty string, since substring(0, 1) on "" throws. The only caller passes names
     * from REQUIRED_PARAMS.
     */
    private String capitalize(String str) {
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
    /**
     * Writes to standard output, while the unknown-option message in parse goes to standard error.
     */
    public static void showHelp() {
        System.out.println("Uso: java -jar JSigner.jar [opciones...]");
        System.out.println();
        System.out.println("Opciones disponibles:");
        System.out.println("  --sourceFile=<path>            Archivo PDF a firmar (Obligatorio).");
        System.out.println("  --outputFileName=<path>        Nombre del archivo firmado (Obligatorio).");
        System.out.println("  --fieldName=<name>             (Opcional) Campo de firma en el PDF.");
        System.out.println("  --signatureImage=<path>        (Opcional) Ruta de la imagen de firma visible.");
        System.out.println("  --isSignatureVisible=<true|false> (Opcional) Define si la firma será visible o invisible.");
        System.out.println("  --reason=<text>                (Opcional) Razón asociada a la firma.");
        System.out.println("  --location=<text>              (Opcional) Ubicación asociada a la firma.");
        System.out.println("  --secretKey=<text>             (Obligatorio) Clave secreta para firmar el token JWT.");
        System.out.println("  --apiUrl=<url>                 (Obligatorio) URL del servicio HSM para la firma remota.");
        System.out.println("  --entity=<text>                (Obligatorio) Entidad asociada al token JWT.");
        System.out.println("  --run=<text>                   (Obligatorio) Identificador del usuario o proceso asociado al token JWT.");
        System.out.println("  --purpose=<text>               (Obligatorio) Propósito del token JWT.");
        System.out.println("  --apiTokenKey=<text>           (Obligatorio) Clave del token de autenticación para el HSM.");
        System.out.println("  --otpPassword=<text>           (Opcional) Clave del OTP del HSM cuando la firma està establecida en modo atendida.");
        System.out.println("  --llx=<float>                  Coordenada X inferior izquierda del área de firma.");
        System.out.println("  --lly=<float>                  Coordenada Y inferior izquierda del área de firma.");
        System.out.println("  --urx=<float>                  Coordenada X superior derecha del área de firma.");
        System.out.println("  --ury=<float>                  Coordenada Y superior derecha del área de firma.");
        System.out.println("  --signPage=<int>               Número de la página donde se aplicará la firma (por defecto: 1).");
        System.out.println("  --addQr=<true|false>           Activa o desactiva la funcionalidad de agregar un QR.");
        System.out.println("  --urlVal=<text>                Url de validación que se incluirá en el texto descriptivo del QR.");
        System.out.println("  --qrVal=<text>                 Url de validación completa que se incluirá en el QR.");
        System.out.println("  --qrDescr=<text>               Descripción que se agregará como metadato invisible al archivo PDF.");
        System.out.println("  --qrSize=<int>                 Tamaño del código QR (en pixeles).");
        System.out.println("  --debug=<true|false>           Activa el modo de depuración detallada");
        System.out.println("  --certLevel=<int>              Nivel de certificación del documento firmado:");
        System.out.println("                                  0 - NOT_CERTIFIED: Documento no certificado.");
        System.out.println("                                  1 - CERTIFIED_NO_CHANGES_ALLOWED: Certificación que no permite cambios posteriores.");
        System.out.println("                                  2 - CERTIFIED_FORM_FILLING: Permite completar formularios.");
        System.out.println("                                  3 - CERTIFIED_FORM_FILLING_AND_ANNOTATIONS: Permite completar formularios y agregar anotaciones.");
        System.out.println();
        System.out.println("Ejemplo de uso:");
        System.out.println("  java -jar JSigner.jar --sourceFile=documento.pdf --outputFileName=firmado.pdf");
        System.out.println("                        --secretKey=12345 --apiUrl=https://hsm.example.com --entity=\"Entidad\" --run=12345678");
        System.out.println("                        --purpose=Firmar --apiTokenKey=token --isSignatureVisible=true --signatureImage=firma.png");
        System.out.println("                        --llx=100 --lly=200 --urx=300 --ury=400 --signPage=1 --certLevel=1");
    }
}
