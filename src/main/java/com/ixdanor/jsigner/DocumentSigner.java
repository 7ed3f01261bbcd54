/*
 * Signs a PDF through an external signature container backed by HsmService and writes the result
 * to the output path. signDocument first opens the source once only to look for already signed
 * fields. That answer decides whether a QR code may be stamped into an intermediate copy first and
 * whether iText writes in append mode. It then reuses or creates the signature field, sets a
 * visible or invisible appearance from the options, signs, and removes the intermediate QR copy.
 * getAdditionalHeight supplies a vertical offset read from a "qrsize" form field whenever no QR is
 * stamped in this run.
 */
package com.ixdanor.jsigner;

import com.itextpdf.forms.PdfAcroForm;
import com.itextpdf.forms.fields.PdfFormField;
import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.StampingProperties;
import com.itextpdf.signatures.IExternalSignatureContainer;
import com.itextpdf.signatures.PdfSignatureAppearance;
import com.itextpdf.signatures.PdfSigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentSigner {
    private static final Logger logger = LoggerFactory.getLogger(DocumentSigner.class);
    private final CommandLineOptions options;

    public DocumentSigner(CommandLineOptions options) {
        this.options = options;
    }

    public void signDocument() throws IOException, GeneralSecurityException, Exception {
        logger.info("Iniciando proceso de firma para el documento: {}", options.getSourceFile());

        boolean hasPreviousSignatures;

        // The detection reader is closed before the signing reader opens, so the source is not
        // held open twice. An error during detection propagates and stops signing.
        try (PdfReader detectionReader = new PdfReader(options.getSourceFile())) {
            hasPreviousSignatures = detectPreviousSignatures(detectionReader);
        }
        String inputPDF = options.getSourceFile();
        String outputPDF = options.getOutputFileName();
        float qrSize=0f;
        boolean stampQr=false;
        
        // QR stamping happens only on documents with no signature yet. A signed document always
        // takes the else branch.
        if (!hasPreviousSignatures && options.isAddQr()) {
        	inputPDF = QrHandler.addQrToPdf(
                options.getSourceFile(),
                options.getOutputFileName(),
                options.getSignPage(), 
                options.getQrSize(),
                8,  
                options.getUrlVal(),
                options.getQrVal(),
                options.getQrDescr()
            );
            
            // The handler hands back the source itself when it stamps nothing
            stampQr=!inputPDF.equals(options.getSourceFile());
            
        }else {
        	// Reached when the document is already signed or no QR is wanted. After a fresh QR
        	// stamp in this run, qrSize stays 0.
        	qrSize = getAdditionalHeight(inputPDF);
        }
        

        
        // Reads the QR copy when one was made and the source otherwise, and writes directly to the
        // output path.
        try (PdfReader reader = new PdfReader(inputPDF);
             FileOutputStream os = new FileOutputStream(outputPDF)) {

            StampingProperties stampingProperties = new StampingProperties();
            if (hasPreviousSignatures) {
            	// Append mode keeps the original bytes and adds the new signature as an
            	// incremental update, so earlier signatures stay valid.
            	stampingProperties.useAppendMode();
                logger.info("Se detectaron firmas previas en el documento. Modo append activado.");
            } else {
                logger.info("No se detectaron firmas previas. Modo estándar activado.");
            }

            PdfSigner signer = new PdfSigner(reader, os, stampingProperties);
            PdfSignatureAppearance appearance = signer.getSignatureAppearance()
                    .setReason(options.getReason())
                    .setLocation(options.getLocation())
                    .setLayer2Text("")
                    .setPageNumber(options.getSignPage());
            
            // Passing true makes getAcroForm create a form when the document has none.
            PdfAcroForm acroForm = PdfAcroForm.getAcroForm(signer.getDocument(), true);
            boolean preExistField = false;

            if (acroForm != null && options.getFieldName() != null && !options.getFieldName().isEmpty()) {
                PdfFormField existingField = acroForm.getField(options.getFieldName());
                if (existingField != null) {
                    preExistField = true;
                    signer.setFieldName(options.getFieldName());
                    logger.info("Se reutilizará el campo de firma existente: {}", options.getFieldName());
                }
            }

            if (!preExistField) {
                // From parse the name is never null. An empty name becomes "Signature_" followed
                // by the current time in milliseconds.
                String uniqueFieldName = (options.getFieldName().isEmpty())
                        ? "Signature_" + System.currentTimeMillis()
                        : options.getFieldName();
                signer.setFieldName(uniqueFieldName);
                logger.info("No se encontró un campo de firma existente. Se creará un nuevo campo: {}", uniqueFieldName);
            }

            if (options.isSignatureVisible()) {
                // A missing image only logs a warning, and signing continues without an image. The
                // constructor's check normally guarantees the file exists.
                if (new File(options.getSignatureImage()).exists()) {
                    try (InputStream imageStream = new FileInputStream(options.getSignatureImage())) {
                        ImageData signatureImage = ImageDataFactory.create(imageStream.readAllBytes());
                        appearance.setImage(signatureImage);
                        appearance.setImageScale(-1);
                        logger.info("Imagen de firma asignada correctamente desde: {}", options.getSignatureImage());
                    } catch (IOException e) {
                        logger.error("Error al cargar la imagen de la firma desde: {}", options.getSignatureImage(), e);
                        throw e;
                    }
                } else {
                    logger.warn("La imagen de firma no fue encontrada en la ruta especificada: {}", options.getSignatureImage());
                }

                if (!preExistField) {
                    // Example: llx=100, lly=200, urx=300, ury=400 and qrSize=50 give a box at
                    // x=100, y=150 with width 200 and height 200. The box moves down by qrSize but
                    // keeps its height.
                    appearance.setPageRect(new Rectangle(
                            options.getLlx(),
                            options.getLly()-qrSize,
                            options.getUrx() - options.getLlx(),
                            options.getUry() - options.getLly()
                    ));
                    logger.info("Configurando las coordenadas del área de firma en un nuevo campo.");
                } else {
                    logger.info("El campo de firma ya existe. Se omite la configuración de las coordenadas.");
                }
            } else {
            	// A zero-size rectangle gives an invisible signature with no widget area on the
            	// page.
            	appearance.setPageRect(new Rectangle(0, 0, 0, 0));
                logger.info("La firma es invisible. No se asignará ninguna imagen ni coordenadas.");
            }

            signer.setCertificationLevel(options.getCertLevel());
            IExternalSignatureContainer external = new HsmService(options);
            // 8192 is the number of bytes iText reserves in the file for the container that
            // HsmService returns. A larger container does not fit.
            signer.signExternalContainer(external, 8192);
            
			// The intermediate QR file is removed after signing, where a failed delete only logs a
			// warning, or by the catch below when signing fails.
			if (stampQr) {
				File file = new File(inputPDF);
				if (file.exists()) {
					if (file.delete()) {
						logger.info("Archivo _QR eliminado exitosamente: " + inputPDF);
					} else {
						logger.warn("No se pudo eliminar el archivo _QR.");
					}
				} else {
					logger.warn("El archivo _QR no existe.");
				}

			}

            logger.info("Firma completada en el documento: {}", options.getOutputFileName());
        } catch (Exception e) {
            if (stampQr) {
                new File(inputPDF).delete();
            }
            throw e;
        }
    }

    /**
     * Returns true at the first field with a widget whose value dictionary holds /Contents. The
     * reader is always closed here, and errors are logged and rethrown.
     */
    private boolean detectPreviousSignatures(PdfReader reader) throws IOException {
        // A PdfDocument built from a reader alone opens read-only, so detection never changes the
        // file.
        try (PdfDocument pdfDoc = new PdfDocument(reader)) {
            PdfAcroForm acroForm = PdfAcroForm.getAcroForm(pdfDoc, false);  
            if (acroForm != null) {
                Map<String, PdfFormField> fields = acroForm.getFormFields();  
                for (Map.Entry<String, PdfFormField> entry : fields.entrySet()) {
                    PdfFormField field = entry.getValue();
                    // Fields without widgets are skipped, and only the value dictionary of a field
                    // with widgets is inspected.
                    if (field.getWidgets() != null && !field.getWidgets().isEmpty()) {
                        // Value dictionary of the field: a signed field holds /Contents there
                        PdfDictionary value = field.getPdfObject().getAsDictionary(PdfName.V);
                        if (value != null && value.containsKey(PdfName.Contents)) {
                            logger.info("Se detectó una firma previa en el campo: {}", entry.getKey());
                            return true;
                        }
                    }
                }
            }
            logger.info("No se detectaron firmas previas en el documento.");
        } catch (Exception e) {
            logger.error("Error al intentar detectar firmas previas en el documento.", e);
            throw e;
        } finally {
            reader.close();
        }
        return false;
    }

    public static float getAdditionalHeight( String pdfPath) {
    	float additionalHeight = 0f;

        // Returns 0 when there is no form, no "qrsize" field, an empty or non-numeric value, or a
        // read error. Only IOException is caught and logged; other exceptions propagate. A field
        // value of "50", for example, yields 50f.
        try (PdfDocument pdfDoc = new PdfDocument(new PdfReader(pdfPath))) {
            PdfAcroForm form = PdfAcroForm.getAcroForm(pdfDoc, false);
            if (form != null) {
                PdfFormField field = form.getField("qrsize");
                if (field != null) {
                	String fieldValue = field.getValueAsString();
                    if (fieldValue != null && !fieldValue.isEmpty()) {
                        try {
                            additionalHeight = Float.parseFloat(fieldValue);
                          
                        } catch (NumberFormatException e) {
                            logger.warn("El valor del campo 'qrsize' no es un número válido en el PDF: {}", pdfPath);
                        }
                    }
                } else {
                    logger.info("El campo 'qrsize' no está presente en el PDF: {}", pdfPath);
                }
            }
        } catch (IOException e) {
            logger.error("Error al leer el PDF: {}", pdfPath, e);
        }

        return additionalHeight;
    }
}
