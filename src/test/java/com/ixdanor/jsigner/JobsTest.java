/*
 * Runs the signer end to end: each test builds a two-page A4 PDF with pdf(), signs it, then
 * reopens the output with iText to check its signatures, widgets, QR stamp and form fields. A test
 * signs in this JVM through sign() unless it needs the exit code, the log output or an environment
 * variable, and then it starts JSigner in a child JVM through jsigner(). One HsmStub, started in
 * start() and shared by every test, answers all signing requests, and args() points each run at
 * its port with the same secret and API key. Every test writes under target/jobs with its own base
 * name, so outputs of different tests never overwrite each other.
 */
package com.ixdanor.jsigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.itextpdf.forms.PdfAcroForm;
import com.itextpdf.forms.fields.PdfFormField;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfStream;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.annot.PdfWidgetAnnotation;
import com.itextpdf.kernel.pdf.canvas.parser.PdfTextExtractor;
import com.itextpdf.kernel.pdf.xobject.PdfImageXObject;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.SignatureUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.bouncycastle.jcajce.provider.digest.Blake2b;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.HsmStub;

/**
 * One test per job of the program, run against the HSM stand-in in stubs/. Runs that end the JVM
 * (or need a fresh one) start JSigner in a child process.
 */
class JobsTest {
    /**
     * SECRET and API_KEY are given both to HsmStub and, through args(), to every run, so the HSM
     * accepts the JWT and the api_token_key unless a test passes a different --apiTokenKey.
     */
    private static final String SECRET = "secreto-de-prueba";
    private static final String API_KEY = "clave-api";
    private static final Path DIR = Path.of("target", "jobs");
    /**
     * A black 200x80 PNG, used as the image of every visible signature.
     */
    private static final String IMAGE = DIR.resolve("firma.png").toString();
    private static HsmStub hsm;

    @BeforeAll
    static void start() throws Exception {
        // PdfPKCS7 reads certificates with BouncyCastle, whose public keys need the provider loaded.
        Security.addProvider(new BouncyCastleProvider());
        // The directory must exist before ImageIO.write and before any PDF is written into it.
        Files.createDirectories(DIR);
        BufferedImage image = new BufferedImage(200, 80, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(IMAGE));
        // Port 0 lets the server choose a free port, which args() reads back through getPort().
        hsm = new HsmStub(0, SECRET, API_KEY);
    }

    @AfterAll
    static void stop() {
        hsm.stop();
    }

    @Test
    void invisibleSignature() throws Exception {
        // Signing with no extra options gives the default invisible signature.
        String out = sign(pdf("plain", null));
        try (PdfDocument doc = new PdfDocument(new PdfReader(out))) {
            List<String> names = validSignatures(doc);
            assertEquals(1, names.size());
            // With no --fieldName the test expects a field named "Signature_" followed by exactly
            // 13 digits.
            assertTrue(names.get(0).matches("Signature_\\d{13}"), names.get(0));
            // An invisible signature is expected to have a widget rectangle of zero width.
            assertEquals(0, widget(doc, names.get(0)).getRectangle().toRectangle().getWidth());
            // No /Perms entry in the catalog means this is not a certification signature.
            assertNull(doc.getCatalog().getPdfObject().get(PdfName.Perms));
        }
        // Every accepted request overwrites lastOtp, so after this test's own signing it reflects
        // only that request; null means no OTP header was sent.
        assertNull(hsm.lastOtp);
    }

    @Test
    void visibleSignature() throws Exception {
        // The coordinates are corners, so llx=100, lly=200, urx=300, ury=300 give x 100, y 200,
        // width 300-100=200 and height 300-200=100, the rectangle checked below.
        String out = sign(pdf("visible", null), "--isSignatureVisible=true", "--signatureImage=" + IMAGE,
                "--llx=100", "--lly=200", "--urx=300", "--ury=300", "--signPage=2", "--reason=Prueba", "--location=Santiago");
        try (PdfDocument doc = new PdfDocument(new PdfReader(out))) {
            String name = validSignatures(doc).get(0);
            PdfWidgetAnnotation widget = widget(doc, name);
            assertTrue(new Rectangle(100, 200, 200, 100).equalsWithEpsilon(widget.getRectangle().toRectangle()));
            // --signPage=2 puts the widget on the second page.
            assertEquals(2, doc.getPageNumber(widget.getPage()));
            // drawsImage searches nested form XObjects as well, so it finds the image however
            // deeply the appearance wraps it.
            assertTrue(drawsImage((PdfStream) widget.getNormalAppearanceObject()));
            // Reason and location are read back from the signature dictionary.
            PdfPKCS7 signature = new SignatureUtil(doc).readSignatureData(name);
            assertEquals("Prueba", signature.getReason());
            assertEquals("Santiago", signature.getLocation());
        }
    }

    @Test
    void existingFieldIsSignedInPlaceAndUnknownNameBecomesNewField() throws Exception {
        // No coordinates are passed, and the widget is expected to keep the rectangle that pdf()
        // gave Firma1.
        String out = sign(pdf("field", "Firma1"), "--fieldName=Firma1", "--isSignatureVisible=true", "--signatureImage=" + IMAGE);
        try (PdfDocument doc = new PdfDocument(new PdfReader(out))) {
            assertEquals(List.of("Firma1"), validSignatures(doc));
            PdfWidgetAnnotation widget = widget(doc, "Firma1");
            assertTrue(new Rectangle(300, 600, 200, 80).equalsWithEpsilon(widget.getRectangle().toRectangle()));
            assertTrue(drawsImage((PdfStream) widget.getNormalAppearanceObject()));
        }
        // A field name the PDF does not have is expected to produce a new signature field with
        // that name.
        try (PdfDocument doc = new PdfDocument(new PdfReader(sign(pdf("newfield", null), "--fieldName=Nueva")))) {
            assertEquals(List.of("Nueva"), validSignatures(doc));
        }
    }

    @Test
    void countersigningKeepsEverySignatureValidAndAddsNoQr() throws Exception {
        String first = sign(pdf("counter", null));
        // The input is already signed, so --addQr is expected to have no effect.
        String second = sign(first, "--addQr=true", "--qrVal=q");
        try (PdfDocument doc = new PdfDocument(new PdfReader(second))) {
            assertEquals(2, validSignatures(doc).size());
            // 842 is the A4 page height, so the page was not extended for a QR stamp.
            assertEquals(842, doc.getPage(1).getMediaBox().getHeight());
            assertNull(PdfAcroForm.getAcroForm(doc, false).getField("checksum"));
        }
        // Called directly on the signed file, addQrToPdf is expected to hand back its first
        // argument unchanged and write no "_qr" file.
        assertEquals(first, QrHandler.addQrToPdf(first, second, 1, 100, 8, "u", "q", "d"));
        assertFalse(DIR.resolve("counter_firmado_qr.pdf").toFile().exists());
    }

    @Test
    void qrStampThenLoweredVisibleSignature() throws Exception {
        String source = pdf("qr", null);
        // The expected validation code is the first 8 bytes of the BLAKE2b-256 digest of the
        // unsigned file, as 16 upper-case hex characters.
        String code = Hex.toHexString(Arrays.copyOf(new Blake2b.Blake2b256().digest(Files.readAllBytes(Path.of(source))), 8)).toUpperCase();
        String out = sign(source, "--addQr=true", "--urlVal=https://valida.example/", "--qrVal=https://valida.example/?c=",
                "--qrDescr=Contrato", "--qrSize=100");
        // No intermediate "qr_qr.pdf" may be left next to the source.
        assertFalse(DIR.resolve("qr_qr.pdf").toFile().exists());
        try (PdfDocument doc = new PdfDocument(new PdfReader(out))) {
            validSignatures(doc);
            PdfPage page = doc.getPage(1);
            // The A4 page (595x842) is expected to grow by 110 points below its old bottom edge:
            // lower-left y goes from 0 to -110 and the height from 842 to 842+110=952.
            assertTrue(new Rectangle(0, -110, 595, 952).equalsWithEpsilon(page.getMediaBox()));
            String text = PdfTextExtractor.getTextFromPage(page);
            assertTrue(text.contains("Código de Validación: " + code), text);
            assertTrue(text.contains("https://valida.example/"), text);
            // The QR image is expected to encode qrVal followed by the validation code.
            assertEquals("https://valida.example/?c=" + code, qrText(page));
            PdfAcroForm form = PdfAcroForm.getAcroForm(doc, false);
            // The stamp also stores the code, the description and the QR size as text form fields.
            assertEquals(code, form.getField("checksum").getValueAsString());
            assertEquals("Contrato", form.getField("descripcion").getValueAsString());
            assertEquals("100", form.getField("qrsize").getValueAsString());
        }
        // The second signature goes onto the already stamped file, whose page now starts at
        // y=-110.
        String lowered = sign(out, "--isSignatureVisible=true", "--signatureImage=" + IMAGE,
                "--llx=300", "--lly=200", "--urx=500", "--ury=300");
        try (PdfDocument doc = new PdfDocument(new PdfReader(lowered))) {
            List<String> names = validSignatures(doc);
            assertEquals(2, names.size());
            Rectangle rect = widget(doc, names.get(1)).getRectangle().toRectangle();
            // Compared with the first signature's rectangle rule, the expected y is 100 instead of
            // lly=200; width 200 and height 100 still follow from the corners.
            assertTrue(new Rectangle(300, 100, 200, 100).equalsWithEpsilon(rect), rect.toString());
        }
    }

    @Test
    void qrIsStampedOnUnsignedPdfWithEmptySignatureField() throws Exception {
        // An empty signature field does not count as a signature, so the QR is expected to be
        // stamped before Firma1 is signed.
        String out = sign(pdf("formqr", "Firma1"), "--fieldName=Firma1", "--addQr=true", "--urlVal=https://valida.example/",
                "--qrVal=q", "--qrDescr=d");
        try (PdfDocument doc = new PdfDocument(new PdfReader(out))) {
            assertEquals(List.of("Firma1"), validSignatures(doc));
            // 952 is the page height after the 110-point stamp, showing the QR was added.
            assertEquals(952, doc.getPage(1).getMediaBox().getHeight());
            assertNotNull(PdfAcroForm.getAcroForm(doc, false).getField("checksum"));
        }
    }

    @Test
    void certificationLevelMakesDocMdpSignature() throws Exception {
        // --certLevel=2 is expected to yield a certification (DocMDP) signature.
        try (PdfDocument doc = new PdfDocument(new PdfReader(sign(pdf("certified", null), "--certLevel=2")))) {
            String name = validSignatures(doc).get(0);
            // The first /Reference entry of the signature dictionary holds the DocMDP transform
            // and its permission level P.
            PdfDictionary reference = new SignatureUtil(doc).getSignatureDictionary(name).getAsArray(PdfName.Reference).getAsDictionary(0);
            assertEquals(PdfName.DocMDP, reference.getAsName(PdfName.TransformMethod));
            assertEquals(2, reference.getAsDictionary(PdfName.TransformParams).getAsNumber(PdfName.P).intValue());
            // A certification signature is also registered under /Perms /DocMDP in the catalog.
            assertNotNull(doc.getCatalog().getPdfObject().getAsDictionary(PdfName.Perms).get(PdfName.DocMDP));
        }
    }

    @Test
    void attendedSigningSendsOtp() throws Exception {
        // A directory of its own, passed to the child through JWT_TOKEN_PATH, keeps this test's
        // token apart from other runs; deleting it makes the run start without a stored token.
        Path tokens = Files.createDirectories(DIR.resolve("otp"));
        Files.deleteIfExists(tokens.resolve("jwt_token.json"));
        // With purpose "Propósito General" HsmStub refuses requests without an OTP header, so a
        // successful run proves the header was sent.
        Run run = jsigner(tokens, args(pdf("otp", null), "--purpose=Propósito General", "--otpPassword=123456"));
        assertEquals(0, run.code, run.output);
        assertEquals("123456", hsm.lastOtp);
    }

    @Test
    void tokenIsReusedUntilItExpires() throws Exception {
        Path tokens = Files.createDirectories(DIR.resolve("token"));
        Path file = tokens.resolve("jwt_token.json");
        Files.deleteIfExists(file);
        String source = pdf("token", null);
        assertEquals(0, jsigner(tokens, args(source)).code);
        // The token written by the first run; the second run must read it and leave the file
        // unchanged.
        String stored = Files.readString(file);
        Run again = jsigner(tokens, args(source));
        assertEquals(0, again.code, again.output);
        assertTrue(again.output.contains("Se encontró un token válido en el archivo."), again.output);
        // This line is logged only with --debug=true, so its absence confirms the second run did
        // not enable debug output.
        assertFalse(again.output.contains("Hash calculado en Base64"), again.output);
        assertEquals(stored, Files.readString(file));

        // An expiration of 1 is compared with System.currentTimeMillis(), so the stored token
        // counts as long expired and must be replaced.
        Files.writeString(file, "{\"token\":\"caducado\",\"expiration\":1}");
        assertEquals(0, jsigner(tokens, args(source)).code);
        JSONObject renewed = new JSONObject(Files.readString(file));
        assertNotEquals("caducado", renewed.getString("token"));
        // The renewed token's expiration must lie in the future in the same millisecond units.
        assertTrue(renewed.getLong("expiration") > System.currentTimeMillis());

        // A truncated JSON file must not end the run with an error; a new valid token is expected
        // to be written over it.
        Files.writeString(file, "{\"token\":\"trunc");
        Run truncated = jsigner(tokens, args(source));
        assertEquals(0, truncated.code, truncated.output);
        assertTrue(new JSONObject(Files.readString(file)).getLong("expiration") > System.currentTimeMillis());
    }

    @Test
    void invalidOptionsPrintTheirMessageAndExitWithOne() throws Exception {
        String source = pdf("options", null);
        // Each row holds the expected message, a marker whose non-empty value means the usage text
        // must also be printed, and then the options for that case.
        String[][] cases = {
            {"El parámetro obligatorio --sourceFile no se proporcionó", "help"},
            {"Opción desconocida o formato incorrecto: --colour=red", "help", "--colour=red"},
            {"Opción desconocida o formato incorrecto: --debug", "help", "--debug"},
            {"Se requiere una imagen válida para la firma visible", "help", "--isSignatureVisible=true",
                "--signatureImage=" + DIR.resolve("no.png"), "--llx=1", "--lly=1", "--urx=2", "--ury=2"},
            {"Las coordenadas del área de firma", "help", "--isSignatureVisible=true", "--signatureImage=" + IMAGE},
            {"excede el tamaño máximo permitido (256 caracteres)", "", "--addQr=true", "--qrVal=" + "x".repeat(257)},
            {"Se requiere proveer el parámetro --otpPassword", "help", "--purpose=Propósito General"},
        };
        // Each case runs in a child JVM because JSigner.main calls System.exit(1) on failure.
        for (String[] c : cases) {
            String[] options = Arrays.copyOfRange(c, 2, c.length);
            // The first case leaves out args() entirely, so --sourceFile is absent.
            Run run = jsigner(null, c[0].contains("--sourceFile") ? options : args(source, options));
            assertEquals(1, run.code, run.output);
            assertTrue(run.output.contains(c[0]), run.output);
            // Only the qrVal case, whose value is 257 characters and one over the limit, expects
            // no usage text.
            assertEquals(!c[1].isEmpty(), run.output.contains("Uso: java -jar JSigner.jar"), run.output);
        }
    }

    @Test
    void debugLogsHashRequestAndReply() throws Exception {
        // --debug=true is expected to log the computed hash, the request body and the HSM reply.
        Run run = jsigner(null, args(pdf("debug", null), "--debug=true"));
        assertEquals(0, run.code, run.output);
        assertTrue(run.output.contains("Hash calculado en Base64: "), run.output);
        assertTrue(run.output.contains("Cuerpo de la solicitud al HSM: [{\"content"), run.output);
        assertTrue(run.output.contains("Respuesta del HSM: {\"hashes\""), run.output);
    }

    @Test
    void hsmRefusalIsLoggedAndExitsWithOne() throws Exception {
        // The wrong key is appended after the default --apiTokenKey; the test expects it to reach
        // the HSM and be refused.
        Run run = jsigner(null, args(pdf("refused", null), "--apiTokenKey=incorrecta"));
        assertEquals(1, run.code, run.output);
        // HsmStub answers 401 with a JSON error body, and the exact code and body are expected in
        // the log.
        assertTrue(run.output.contains("Error recibido del HSM. Código: 401. Respuesta: {\"error\":\"api_token_key no válido\"}"), run.output);
    }

    /** A two-page PDF, with an empty signature field on page 1 when fieldName is given. */
    private static String pdf(String name, String fieldName) throws Exception {
        String path = DIR.resolve(name + ".pdf").toString();
        // Closing the document in the try-with-resources block is what writes the file to disk.
        try (PdfDocument doc = new PdfDocument(new PdfWriter(path))) {
            doc.addNewPage(PageSize.A4);
            doc.addNewPage(PageSize.A4);
            if (fieldName != null) {
                // The field is added at x 300, y 600, width 200 and height 80, the rectangle later
                // expected on signed fields.
                PdfAcroForm.getAcroForm(doc, true).addField(
                        PdfFormField.createSignature(doc, new Rectangle(300, 600, 200, 80)).setFieldName(fieldName), doc.getPage(1));
            }
        }
        return path;
    }

    private static String[] args(String source, String... options) {
        // The output name replaces ".pdf" with "_firmado.pdf", so signing an already signed file
        // gives "x_firmado_firmado.pdf".
        List<String> all = new ArrayList<>(List.of("--sourceFile=" + source,
                "--outputFileName=" + source.replace(".pdf", "_firmado.pdf"), "--secretKey=" + SECRET,
                "--apiUrl=http://127.0.0.1:" + hsm.getPort() + "/", "--entity=Entidad", "--run=12345678",
                "--purpose=Firmar", "--apiTokenKey=" + API_KEY));
        // Extra options are appended after the defaults, so a test can add to or repeat a default
        // option.
        all.addAll(List.of(options));
        return all.toArray(new String[0]);
    }

    /** Signs in this JVM the way JSigner.main does, and returns the output file. */
    private static String sign(String source, String... options) throws Exception {
        // Unlike main, exceptions propagate here, so a failed signing fails the test with its real
        // cause.
        CommandLineOptions parsed = CommandLineOptions.parse(args(source, options));
        new DocumentSigner(parsed).signDocument();
        return parsed.getOutputFileName();
    }

    /**
     * Exit code and the merged stdout/stderr of a child JVM.
     */
    private record Run(int code, String output) {
    }

    /** Runs JSigner in a child JVM, with jwt_token.json in tokenDir (else the tests' default). */
    private static Run jsigner(Path tokenDir, String... args) throws Exception {
        // The child uses the same java binary and class path as the test JVM, so it runs the same
        // classes.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), JSigner.class.getName()));
        command.addAll(List.of(args));
        // Merging stderr into stdout captures the log output whichever stream it goes to.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (tokenDir != null) {
            // An environment variable can only be set for a new process, which is why token tests
            // run in a child JVM.
            builder.environment().put("JWT_TOKEN_PATH", tokenDir.toString());
        }
        Process process = builder.start();
        // The output is read to its end before waitFor, so a child that fills the pipe buffer
        // cannot block forever.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    /** Names of the signatures, after checking that each one verifies over its revision. */
    private static List<String> validSignatures(PdfDocument doc) throws Exception {
        // Each signature is checked for integrity against its own revision; only the last one must
        // cover the whole file, because earlier ones cover only the bytes that existed when they
        // were made.
        SignatureUtil util = new SignatureUtil(doc);
        List<String> names = util.getSignatureNames();
        for (String name : names) {
            assertTrue(util.readSignatureData(name).verifySignatureIntegrityAndAuthenticity(), name);
        }
        // An unsigned output fails here instead of passing with an empty list.
        assertFalse(names.isEmpty());
        assertTrue(util.signatureCoversWholeDocument(names.get(names.size() - 1)));
        return names;
    }

    private static PdfWidgetAnnotation widget(PdfDocument doc, String field) {
        // The first widget of the named field, enough for fields with a single widget as in these
        // tests.
        return PdfAcroForm.getAcroForm(doc, false).getField(field).getWidgets().get(0);
    }

    private static boolean drawsImage(PdfStream xobject) {
        // A stream without /Resources or without an /XObject dictionary draws no image, and the
        // method returns false.
        PdfDictionary resources = xobject.getAsDictionary(PdfName.Resources);
        PdfDictionary xobjects = resources == null ? null : resources.getAsDictionary(PdfName.XObject);
        if (xobjects != null) {
            for (PdfName key : xobjects.keySet()) {
                PdfStream child = xobjects.getAsStream(key);
                // A child that is not itself an image may be a form XObject that draws one, so the
                // search recurses into it.
                if (PdfName.Image.equals(child.getAsName(PdfName.Subtype)) || drawsImage(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String qrText(PdfPage page) throws Exception {
        // The first image XObject on the page is taken to be the QR code; null is returned when
        // the page has none.
        PdfDictionary xobjects = page.getResources().getResource(PdfName.XObject);
        for (PdfName key : xobjects.keySet()) {
            if (PdfName.Image.equals(xobjects.getAsStream(key).getAsName(PdfName.Subtype))) {
                BufferedImage image = new PdfImageXObject(xobjects.getAsStream(key)).getBufferedImage();
                // The pixels are read row by row, with the image width as the scan length that
                // RGBLuminanceSource expects.
                int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
                // HybridBinarizer turns the luminance values into black and white before
                // QRCodeReader decodes the text.
                return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
            }
        }
        return null;
    }
}
