/*
 * Drives PrinterToolkit against the two StandInPrinter services. It covers lookup by exact and
 * partial name, console dumps of media and attributes, and Media lists turned into a string and
 * back. Each PDF print is checked by reading the PostScript file written last. Page orientation
 * comes from each page's transform matrix and the copy count from its NumCopies entry.
 */
package ch.selsalia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;

import org.junit.jupiter.api.Test;

import ch.selsalia.util.stubs.StandInPrinter;

class PrinterToolkitTest {

    /**
     * Captures the number in a line such as "/NumCopies 2".
     */
    private static final Pattern NUM_COPIES = Pattern.compile("/NumCopies (\\d+)");
    /**
     * Matches a whole "[a b c d e f] concat" line and captures a to d, the rotation and scale
     * part; the translation e f is not needed.
     */
    private static final Pattern MATRIX = Pattern.compile("^\\[(\\S+) (\\S+) (\\S+) (\\S+) \\S+ \\S+\\] concat$");

    /** What the stand-in's last PostScript file asks for: each page's orientation, and the copies */
    private static String printed() throws Exception {
        // Reads the file of the most recent job, so call it right after the print being checked.
        List<String> lines = Files.readAllLines(StandInPrinter.getLastFile().toPath());
        List<String> pages = new ArrayList<String>();
        String copies = null;
        for (int i = 0; i < lines.size(); i++) {
            Matcher numCopies = NUM_COPIES.matcher(lines.get(i));
            if (numCopies.find()) {
                copies = numCopies.group(1);
            } else if (lines.get(i).startsWith("%%Page:")) {
                // Steps forward from the page header to the first concat line, which holds that
                // page's transform.
                Matcher m = MATRIX.matcher(lines.get(++i));
                while (!m.matches()) {
                    m = MATRIX.matcher(lines.get(++i));
                }
                // [a b c d e f] concat: a portrait page has b = c = 0, a turned (landscape) page a = d = 0
                boolean portrait = Float.parseFloat(m.group(2)) == 0 && Float.parseFloat(m.group(3)) == 0;
                boolean landscape = Float.parseFloat(m.group(1)) == 0 && Float.parseFloat(m.group(4)) == 0;
                // For example, [0 1 -1 0 e f] has a = d = 0 and counts as landscape; a matrix with
                // all four nonzero gives "?".
                pages.add(portrait ? "portrait" : landscape ? "landscape" : "?");
            }
        }
        // Gives text such as "[landscape, landscape] x2"; with no NumCopies line the count reads
        // "xnull".
        return pages + " x" + copies;
    }

    @Test
    void findsPrinters() {
        assertTrue(PrinterToolkit.getAvailablePrinterNames().containsAll(List.of("Label Printer", "Office Printer")));
        assertEquals("Label Printer", PrinterToolkit.getDefaultPrinter().getName());
        assertEquals("Office Printer", PrinterToolkit.getPrinter("Office Printer").getName());
        // Per these checks, lookup ignores case and accepts part of a name. "printer" matches both
        // services and yields Label Printer, while null or an unmatched name yields null.
        assertEquals("Office Printer", PrinterToolkit.converterStringToPrintService("OFFICE PRINTER").getName());
        assertEquals("Office Printer", PrinterToolkit.converterStringToPrintService("office").getName());
        assertEquals("Label Printer", PrinterToolkit.converterStringToPrintService("printer").getName());
        assertNull(PrinterToolkit.converterStringToPrintService("fax"));
        assertNull(PrinterToolkit.converterStringToPrintService(null));

        // System.out is swapped for a buffer so both dumps can be checked, and restored in finally
        // even if a call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            PrinterToolkit.printMediaInfo(PrinterToolkit.getDefaultPrinter());
            PrinterToolkit.printAtts(PrinterToolkit.getDefaultPrinter());
        } finally {
            System.setOut(out);
        }
        assertTrue(captured.toString().contains("      iso-a4\n        supported printable areas:\n          (12.7,12.7)->"), captured.toString());
        assertTrue(captured.toString().contains("    name: printer-name\n      value: Label Printer"), captured.toString());
    }

    @Test
    void turnsMediaIntoStringsAndBack() throws Exception {
        List<Media> media = List.of(MediaSizeName.ISO_A4, MediaTray.MANUAL);
        String medias = PrinterToolkit.toMediasString(media);
        // Each entry is class name, colon, value. Reading back drops unknown classes and entries
        // without a colon. null yields an empty list, and an empty list yields an empty string.
        assertEquals("javax.print.attribute.standard.MediaSizeName:" + MediaSizeName.ISO_A4.getValue()
                + ",javax.print.attribute.standard.MediaTray:" + MediaTray.MANUAL.getValue(), medias);
        assertEquals(media, PrinterToolkit.getMedia(medias + ",no.such.Media:1,malformed"));
        assertEquals(List.of(), PrinterToolkit.getMedia(null));
        assertEquals("", PrinterToolkit.toMediasString(List.of()));
    }

    @Test
    void printsAPdfFile() throws Exception {
        // The media name iso-a4 gives an A4 page whose width is 595.27 points: 210 mm / 25.4 × 72.
        // The file name shows which printer got the job.
        PrinterToolkit.printPDF(new File("src/test/resources/landscape.pdf"), PrinterToolkit.getPrinter("Label Printer"), 2, "iso-a4");
        assertEquals("[landscape, landscape] x2", printed());
        assertTrue(Files.readString(StandInPrinter.getLastFile().toPath()).contains("/PageSize [595.27"));
        assertTrue(StandInPrinter.getLastFile().getName().startsWith("Label Printer-"));

        PrinterToolkit.printPDF(new File("src/test/resources/portrait.pdf"), PrinterToolkit.getPrinter("Label Printer"), 1);
        assertEquals("[portrait] x1", printed());

        // a stream that has only its first part available at once
        byte[] pdf = Files.readAllBytes(new File("src/test/resources/portrait.pdf").toPath());
        // A full page in the output shows that reading went beyond the 100 bytes the first stream
        // offers.
        new PrintPdf().print(new SequenceInputStream(new ByteArrayInputStream(pdf, 0, 100), new ByteArrayInputStream(pdf, 100, pdf.length)),
                "Stream Job", PrinterToolkit.getDefaultPrinter(), 2);
        assertEquals("[portrait] x2", printed());

        assertThrows(PrinterToolkitException.class,
                () -> PrinterToolkit.printPDF(new File("no/such.pdf"), PrinterToolkit.getDefaultPrinter(), 1));
    }

    @Test
    void printsAPdfByPathAndPrinterName() throws Exception {
        // Here landscape.pdf with false and portrait.pdf with true each print in their own
        // orientation, and the lower-case name finds Office Printer.
        PrinterToolkit.printPDF("src/test/resources/landscape.pdf", "office printer", false, false, 3);
        assertEquals("[landscape, landscape] x3", printed());
        assertTrue(StandInPrinter.getLastFile().getName().startsWith("Office Printer-"));

        PrinterToolkit.printPDF("src/test/resources/portrait.pdf", "office printer", true, false, 1);
        assertEquals("[portrait] x1", printed());

        PrinterToolkitException e = assertThrows(PrinterToolkitException.class,
                () -> PrinterToolkit.printPDF("src/test/resources/portrait.pdf", "fax", true, false, 1));
        assertEquals("No Printer selected", e.getMessage());
    }
}
