/*
 * Stamps a validation block onto one page of an unsigned PDF before it is signed. It writes a copy
 * named "<basename>_qr.pdf" next to the input and extends the chosen page downward. In that new
 * strip it draws a QR code whose text is qrVal followed by a BLAKE2b-256 checksum of the input
 * file, with a title and note beside it. It also adds hidden read-only form fields holding the
 * checksum, the description and the QR size. addQrToPdf returns the path to sign next: the new
 * copy, or the unchanged input when the input already has signatures. generateQrImage and
 * calculateChecksum are standalone helpers that addQrToPdf calls.
 */
package com.ixdanor.jsigner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.itextpdf.forms.PdfAcroForm;
import com.itextpdf.forms.fields.PdfFormField;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.properties.TextAlignment;
import com.itextpdf.signatures.SignatureUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.jcajce.provider.digest.Blake2b;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QrHandler {

    private static final Logger logger = LoggerFactory.getLogger(QrHandler.class);

    /**
     * The checksum is computed from the input file's bytes, so it identifies the original
     * document, not the stamped copy that is returned.
     */
    public static String addQrToPdf(String inputPdf, String outputPdf, int pageNumber, int qrSize,
            int checksumLength, String urlVal, String qrVal, String qrDescr) throws Exception {
                
                // The output name comes from the input's base name, e.g. /docs/a.pdf gives
                // /docs/a_qr.pdf. A bare "a.pdf" has no parent, so it gives ./a_qr.pdf. An
                // existing file with that name is overwritten.
                String outPdf = FilenameUtils.getBaseName(inputPdf) + "_qr.pdf";

                Path path = Paths.get(inputPdf);               
                Path parent = path.getParent();
                String destPath = parent != null ? parent.toString() : ".";
                            
                outPdf =  destPath + "/" +outPdf;

        try (PdfDocument pdfDoc = new PdfDocument(new PdfReader(inputPdf), new PdfWriter(outPdf))) {
            // Enlarging the page and adding fields would alter content that earlier signatures
            // cover, so a signed file gets no QR: the copy that close() writes is removed, and the
            // input itself is returned for signing.
            if (hasExistingSignatures(pdfDoc)) {
                // The document is closed before the delete so that the written copy is complete
                // and no longer held open.
                pdfDoc.close();
                Files.deleteIfExists(Paths.get(outPdf));
                logger.warn("El archivo: {}, tiene firmas previas, no se agrega el QR.", inputPdf);
                return inputPdf;
            }

            // Page numbers are 1-based; 0 or a number past the last page raises
            // IllegalArgumentException.
            if (pageNumber < 1 || pageNumber > pdfDoc.getNumberOfPages()) {
                throw new IllegalArgumentException("El número de página es inválido: " + pageNumber);
            }

            PdfPage page = pdfDoc.getPage(pageNumber);
            logger.info("Número de página seleccionado: {}", pageNumber);
            logger.info("Tamaño inicial del MediaBox: {}", page.getMediaBox());

            // Calcular el checksum
            String checksum = calculateChecksum(inputPdf, checksumLength).toUpperCase();
            logger.info("Checksum calculado: {}", checksum);

              // Obtener tamaño actual de la página
              Rectangle originalMediaBox = page.getMediaBox();

              float originalHeight = originalMediaBox.getHeight();
              float originalWidth = originalMediaBox.getWidth();

              // Se amplía la página hacia abajo para dejar espacio al QR
              float additionalHeight = qrSize + 10; 
              float newBottom = originalMediaBox.getBottom() - additionalHeight; 
              float newHeight = originalHeight + additionalHeight;
  
              Rectangle newMediaBox = new Rectangle(originalMediaBox.getLeft(), newBottom, originalWidth, newHeight);
              page.setMediaBox(newMediaBox);
              // The CropBox is set to the same rectangle, so a viewer that honours an existing,
              // smaller CropBox still shows the new strip.
              page.setCropBox(newMediaBox);
  
              logger.info("Tamaño ajustado del MediaBox y CropBox: {}", newMediaBox);
  
              float qrMarginLeft = 20;  
              float qrMarginBottom = 5; 
  
              // In the A4 example the QR's lower-left corner is at (20, -105), and its top at -5
              // stays inside the strip.
              float qrPositionX = newMediaBox.getLeft() + qrMarginLeft;
              float qrPositionY = newMediaBox.getBottom() + qrMarginBottom; 
              logger.info("Posición del QR ajustada: X={} Y={}", qrPositionX, qrPositionY);

              String qrContent = qrVal + checksum;
              BufferedImage qrImage = generateQrImage(qrContent, qrSize);
  
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              ImageIO.write(qrImage, "png", baos);
              Image qrITextImage = new Image(ImageDataFactory.create(baos.toByteArray()));
  
              Canvas canvas = new Canvas(new PdfCanvas(page), newMediaBox);
              qrITextImage.setFixedPosition(qrPositionX, qrPositionY);
              // generateQrImage renders qrSize pixels per side, and this scales the image to
              // qrSize points so it fills the reserved height.
              qrITextImage.scaleToFit(qrSize, qrSize);
              canvas.add(qrITextImage);
  
              PdfFont titleFont = PdfFontFactory.createFont();
              PdfFont noteFont = PdfFontFactory.createFont();
  
              // Text starts 5 points right of the QR and 30 points below its top: (125, -35) in
              // the A4 example, with the note 30 points lower at -65.
              float textStartX = qrPositionX + qrSize + 5; 
              float textStartY = qrPositionY + qrSize - 30; 
  
              Paragraph titleParagraph = new Paragraph("Código de Validación: " + checksum)
                      .setFont(titleFont)
                      .setFontSize(10)
                      .setFontColor(new DeviceRgb(0, 0, 128)); 
              canvas.showTextAligned(titleParagraph, textStartX, textStartY, TextAlignment.LEFT);


              Paragraph noteParagraph = new Paragraph("Nota: Este documento posee firma electrónica avanzada.\nValide el código en: " + urlVal + "\n O escanee el código QR.")

                      .setFont(noteFont)
                      .setFontSize(8)
                      .setFontColor(new DeviceRgb(0, 0, 0));
              canvas.showTextAligned(noteParagraph, textStartX, textStartY - 30, TextAlignment.LEFT);
  

              // Passing true creates an AcroForm when the document has none, so the hidden fields
              // always have a form to join.
              PdfAcroForm form = PdfAcroForm.getAcroForm(pdfDoc, true);
  
              // Campos ocultos con los datos de validación
              PdfFormField field = PdfFormField.createText(pdfDoc);
              field.setFieldName("checksum");
              field.setValue(checksum);
              field.setReadOnly(true);
              field.setVisibility(PdfFormField.HIDDEN);
              form.addField(field, page);
              PdfFormField fieldDesc = PdfFormField.createText(pdfDoc);
              fieldDesc.setFieldName("descripcion");
              fieldDesc.setValue(qrDescr);
              fieldDesc.setReadOnly(true);
              fieldDesc.setVisibility(PdfFormField.HIDDEN);
              form.addField(fieldDesc, page);

              PdfFormField fieldQrSize = PdfFormField.createText(pdfDoc);
              fieldQrSize.setFieldName("qrsize");
              fieldQrSize.setValue(String.valueOf(qrSize));
              fieldQrSize.setReadOnly(true);
              fieldQrSize.setVisibility(PdfFormField.HIDDEN);
              form.addField(fieldQrSize);
  
              // Closing here writes the output file before its path is returned; the
              // try-with-resources close that follows has nothing left to do.
              pdfDoc.close();  
              logger.info("QR y texto agregados correctamente en la página: {}", pageNumber);
              return outPdf;

        }
    }

    private static boolean hasExistingSignatures(PdfDocument pdfDoc) {
        SignatureUtil signatureUtil = new SignatureUtil(pdfDoc);
        // The document counts as signed when getSignatureNames lists at least one signature field.
        return !signatureUtil.getSignatureNames().isEmpty();
    }

    public static BufferedImage generateQrImage(String content, int size) throws WriterException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        // Content too long to fit a QR code throws WriterException, which addQrToPdf passes on to
        // its caller.
        BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, size, size);
        BufferedImage qrImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                // Dark modules become black pixels and light ones white; TYPE_INT_RGB ignores the
                // alpha byte in these values.
                qrImage.setRGB(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        return qrImage;
    }

    /**
     * BLAKE2b-256 yields 32 bytes, so length must be between 0 and 32. A larger value makes
     * arraycopy throw ArrayIndexOutOfBoundsException, and a negative one throws
     * NegativeArraySizeException. The result is lower-case hex.
     */
    public static String calculateChecksum(String filePath, int length) throws IOException {
        Blake2b.Blake2b256 digest = new Blake2b.Blake2b256();
        try (FileInputStream fis = new FileInputStream(filePath)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        byte[] hash = digest.digest();
        byte[] truncatedHash = new byte[length];
        System.arraycopy(hash, 0, truncatedHash, 0, length);

        StringBuilder hexString = new StringBuilder();
        for (byte b : truncatedHash) {
            // The mask turns the signed byte into 0-255, e.g. -1 becomes 255 and gives "ff"; 0x0a
            // gives "a", which the next line pads to "0a".
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }
}
