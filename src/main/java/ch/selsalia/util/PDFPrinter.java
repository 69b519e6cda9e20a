/*
 * Reads a whole PDF file into memory and wraps it as a Printable through the PDF renderer. It then
 * submits one print job that carries the copy count and the orientation as request attributes.
 * With the dialog, the user may change those attributes. A cancelled dialog ends the call without
 * printing.
 */
package ch.selsalia.util;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPrintPage;

import java.awt.print.PrinterException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.OrientationRequested;

/**
 * Prints a PDF file on a print service, optionally after showing the print dialog.
 */
public class PDFPrinter {

    public void doPrint(String path, PrintService service, boolean portrait, boolean withPrintDialog, int copies)
            throws IOException, PrinterException, PrintException {
        // The whole file is loaded at once. A missing file ends the call here with IOException,
        // before any job exists.
        PDFFile pdfFile = new PDFFile(ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))));

        DocFlavor flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        // Copies rejects a count below 1 with IllegalArgumentException.
        aset.add(new Copies(copies));
        aset.add(portrait ? OrientationRequested.PORTRAIT : OrientationRequested.LANDSCAPE);

        PrintService printer = service;
        if (withPrintDialog) {
            printer = ServiceUI.printDialog(null, 50, 50, new PrintService[] { service }, service, flavor, aset);
            if (printer == null) {
                // the user cancelled the dialog
                return;
            }
        }
        printer.createPrintJob().print(new SimpleDoc(new PDFPrintPage(pdfFile), flavor, null), aset);
    }
}
