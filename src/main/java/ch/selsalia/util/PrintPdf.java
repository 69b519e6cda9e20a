/*
 * Reads a PDF from a stream into memory, parses it with PDFFile and wraps it as a PDFPrintPage
 * printable that is sent to a given PrintService. Both print overloads funnel into initialize,
 * which builds the request attributes: optional job name, a tray matched by name, copies,
 * collation, and an orientation and printable area chosen from the first page's shape. The
 * printable area is then shifted to the bottom of the first supported area large enough to hold
 * it.
 */
package ch.selsalia.util;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFPrintPage;

import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.SheetCollate;

public class PrintPdf {
    /**
     * Replaced on every initialize call by a job created from that call's printer.
     */
    private DocPrintJob dpjob = null;

    public boolean print(InputStream inputStream, String jobName, PrintService printer, int copies) throws IOException,
            PrinterException, PrinterToolkitException, PrintException {
        return print(inputStream, jobName, printer, copies, null);
    }

    public boolean print(InputStream inputStream, String jobName, PrintService printer, int copies, String trayName)
            throws IOException, PrinterException, PrinterToolkitException, PrintException {
        // Reads to the end of the stream without closing it, so the caller keeps ownership of the
        // stream.
        byte[] pdfContent = inputStream.readAllBytes();
        return initialize(pdfContent, jobName, printer, copies, trayName);
    }

    private boolean initialize(final byte[] pdfContent, String jobName, PrintService printer, int copies,
            String trayName) throws IOException, PrinterException, PrinterToolkitException, PrintException {
        // first, wrap the content in a PDFFile which gives us access to
        // the pages
        ByteBuffer bb = ByteBuffer.wrap(pdfContent);
        PDFFile pdfFile = new PDFFile(bb);

        // next create the printable pages
        PDFPrintPage pages = new PDFPrintPage(pdfFile);

        // now, create the print job
        dpjob = printer.createPrintJob();

        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        if (jobName != null) {
            aset.add(new JobName(jobName, null));
        }
        if (trayName != null) {
            // The instanceof check covers both a null result and a non-array result. A tray is
            // added only when its toString matches trayName exactly, case included; otherwise no
            // Media attribute is set.
            Object trayValues = printer.getSupportedAttributeValues(Media.class, null, null);
            if (trayValues instanceof Media[]) {
                System.out.println("Available trays:");
                Media[] trays = (Media[]) trayValues;
                for (Media tray : trays) {
                    System.out.println(tray);
                    if (trayName.equals(tray.toString())) {
                        aset.add(tray);
                        break;
                    }
                }
            }
        }
        aset.add(new Copies(copies));
        aset.add(SheetCollate.COLLATED);

        float w = 0;
        float h = 0;
        // Only the first page decides orientation and area, even for mixed-size documents.
        if (pdfFile.getNumPages() > 0) {
            PDFPage page = pdfFile.getPage(0);
            // page size from points to millimetres
            w = page.getWidth() * 25.4f / 72.0f;
            h = page.getHeight() * 25.4f / 72.0f;

            MediaPrintableArea requestedArea = null;
            // A square page (w equal to h) takes the portrait branch.
            if (w > h) {
                System.out.println("is landscape");
                aset.add(OrientationRequested.REVERSE_LANDSCAPE);
                requestedArea = new MediaPrintableArea(0, 0, 25, 60, MediaPrintableArea.MM);
                aset.add(requestedArea);
            } else {
                System.out.println("is portrait");
                aset.add(OrientationRequested.REVERSE_PORTRAIT);
                requestedArea = new MediaPrintableArea(0, 0, 60, 25, MediaPrintableArea.MM);
                aset.add(requestedArea);
            }
            // The query passes aset, so the orientation and requested area already added can
            // influence the supported values.
            MediaPrintableArea[] supportedAreas = (MediaPrintableArea[]) printer.getSupportedAttributeValues(
                    MediaPrintableArea.class, null, aset);
            if (supportedAreas != null) {
                for (MediaPrintableArea area : supportedAreas) {
                    if (fitsInArea(requestedArea, area)) {
                        int unit = MediaPrintableArea.MM;
                        // Aligns the bottom edges: with requested y 0 and height 25 inside a
                        // supported height of 40, yt = 0 + 40 - 25 = 15.
                        float yt = requestedArea.getY(unit) + area.getHeight(unit) - requestedArea.getHeight(unit);
                        MediaPrintableArea adjustedArea = new MediaPrintableArea(requestedArea.getX(unit), yt,
                                requestedArea.getWidth(unit), requestedArea.getHeight(unit), unit);
                        // The adjusted area takes the requested one's place, so the set holds a
                        // single printable area.
                        aset.remove(requestedArea);
                        aset.add(adjustedArea);
                        break;
                    }
                }
            }
            // PRINTABLE flavor lets PDFPrintPage render each page itself.
            dpjob.print(new SimpleDoc(pages, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null), aset);
        } else {
            // Reached after the print job was created, but nothing has been sent to it.
            throw new IllegalArgumentException("Unable to print PDF, no pages found");
        }
        // Every failure surfaces as an exception, so a returned value is always true.
        return true;
    }

    /**
     * Compares only width and height in millimetres and ignores x and y offsets; a null argument
     * never fits.
     */
    private boolean fitsInArea(MediaPrintableArea inner, MediaPrintableArea outer) {
        if (inner == null || outer == null) {
            return false;
        }
        int unit = MediaPrintableArea.MM;
        return inner.getWidth(unit) <= outer.getWidth(unit)
                && inner.getHeight(unit) <= outer.getHeight(unit);
    }
}
