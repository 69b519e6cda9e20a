package ch.selsalia.util;

import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrinterName;

/**
 * This class provides a set of static methods for utilizing PrintService objects easily.
 */
public class PrinterToolkit {

    /**
     * Resolves the printer with converterStringToPrintService, so case-insensitive and partial
     * names work. A name that matches nothing yields null, and the call then fails with "No
     * Printer selected".
     */
    public static void printPDF(String path, String printer, boolean portrait, boolean withPrintDialog,
            int copies) throws PrinterToolkitException {
        printPDF(path, converterStringToPrintService(printer), portrait, withPrintDialog, copies);
    }

    public static void printPDF(String path, PrintService service, boolean portrait,
            boolean withPrintDialog, int copies) throws PrinterToolkitException {
        // A null service is refused before any PDF work starts.
        if (service == null) {
            throw new PrinterToolkitException("No Printer selected");
        }
        try {
            PDFPrinter pdfPrinter = new PDFPrinter();
            pdfPrinter.doPrint(path, service, portrait, withPrintDialog, copies);
        } catch (IOException e) {
            throw new PrinterToolkitException(e);
        } catch (PrinterException e) {
            throw new PrinterToolkitException(e);
        } catch (Exception e) {
            throw new PrinterToolkitException(e);
        }
    }

    /**
     * This method will return a List of PrintService objects that belong to local printers that can be accessed via the
     * usual Java API.
     *
     * @return a List of available Printers
     */
    public static List<PrintService> getAvailablePrinters() {
        // A null flavor and null attributes ask for every service the platform knows, whatever it
        // can print.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        List<PrintService> printerList = new ArrayList<PrintService>();
        for (PrintService printer : printServices) {
            printerList.add(printer);
        }
        return printerList;
    }

    /**
     * This method returns a list of Strings representing the String-Representations of the available printers.
     *
     * @return a List of Strings containing all available Printers.
     */
    public static List<String> getAvailablePrinterNames() {
        List<String> printerNames = new ArrayList<String>();
        for (PrintService ps : getAvailablePrinters()) {
            String t = convertPrintServiceToString(ps);
            if (t != null) {
                printerNames.add(t);
            }
        }
        return printerNames;
    }

    /**
     * This Method returns the internal represenatation of the given PrintService.
     *
     * @param ps The Printservice
     * @return the name of the printer.
     */
    public static String convertPrintServiceToString(PrintService ps) {
        if (ps == null) {
            return null;
        }
        // Drops each "Win32 Printer : " prefix and the surrounding blanks, so "Win32 Printer :
        // Office " becomes "Office". The pattern has no regex metacharacters, so replaceAll acts
        // as a literal replace here.
        String t = ps.getName();
        if (t.contains("Win32 Printer : ")) {
            t = t.replaceAll("Win32 Printer : ", "");
        }
        t = t.trim();
        return t;
    }

    /**
     * This Method returns the PrintService whose name matches the given name, ignoring case. An exact match is
     * preferred over a partial one.
     *
     * @param name the name of the printer
     * @return the PrintService, or null if none matches.
     */
    public static PrintService converterStringToPrintService(String name) {
        // A null name matches nothing and returns null.
        if (name != null) {
            PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
            String smallName = name.toLowerCase();
            // The first pass looks for a whole name that is equal ignoring case, across all
            // services. So "OFFICE PRINTER" finds "Office Printer" even if an earlier service
            // merely contains that text.
            for (PrintService printer : printServices) {
                String t = convertPrintServiceToString(printer);
                if (t == null) {
                    continue;
                }
                if (t.toLowerCase().equals(smallName)) {
                    return printer;
                }
            }
            // The second pass matches substrings, and the first hit in lookup order wins.
            // "printer" returns whichever printer comes first, and an empty name matches the first
            // service.
            for (PrintService printer : printServices) {
                String t = convertPrintServiceToString(printer);
                if (t == null) {
                    continue;
                }
                if (t.toLowerCase().contains(smallName)) {
                    return printer;
                }
            }
        }
        return null;
    }

    /**
     * This method returns the default Printing Service of the underlying JRE.
     *
     * @return The default Printing Service
     */
    public static PrintService getDefaultPrinter() {
        return PrintServiceLookup.lookupDefaultPrintService();
    }

    /**
     * This method returns the Printing Service of the given name.
     *
     * @param printerName
     *            the name of the printer
     * @return a Printing Service
     */
    public static PrintService getPrinter(String printerName) {
        // The lookup matches the name against each service's PrinterName attribute, not by the
        // case-insensitive or partial rules of converterStringToPrintService. The first of several
        // hits is returned, and no hit gives null.
        AttributeSet set = new HashAttributeSet(new PrinterName(printerName, null));
        PrintService[] printers = PrintServiceLookup.lookupPrintServices(null, set);
        return (printers.length < 1) ? null : printers[0];
    }

    /**
     * Converts a list of Medias to a string
     *
     * @param medias
     *            a list of medias.
     * @return string representation of the medias.
     */
    public static String toMediasString(List<Media> medias) {
        // Writes "class:value" pairs joined by commas, with the class's full name and the medium's
        // int value. getMedia reads this format back.
        StringBuilder mediasString = new StringBuilder();
        if (medias != null && !medias.isEmpty()) {
            for (Media m : medias) {
                mediasString.
                        append(m.getClass().getName())
                        .append(":")
                        .append(m.getValue())
                        .append(",");
            }
            // At least one entry was written, so a trailing comma exists and length - 1 is not
            // negative.
            int length = mediasString.length();
            mediasString.replace(length - 1, length, "");
            return mediasString.toString();
        }
        return "";
    }

    /**
     * Creates a List of Medias from a String representation
     *
     * @param medias
     *            String with medias
     * @return List of medias (empty list if medias == null)
     * @throws PrinterToolkitException
     */
    public static List<Media> getMedia(String medias) throws PrinterToolkitException {
        // Reads the format written by toMediasString. StringTokenizer skips empty tokens between
        // commas. Some entries are dropped without error: one that lacks exactly two ":" parts, an
        // unknown or non-Media class, a class without an int constructor, or a non-numeric value.
        List<Media> media = new ArrayList<Media>();
        if (medias != null) {
            StringTokenizer mediaTokens = new StringTokenizer(medias, ",");
            boolean throwException = false;
            while (mediaTokens.hasMoreTokens()) {
                try {
                    StringTokenizer tok = new StringTokenizer(mediaTokens.nextToken(), ":");
                    if (tok.countTokens() != 2) {
                        throw new IOException("Invalid 'media' value!");
                    }
                    Class<?> mediaClass = Class.forName(tok.nextToken());
                    // The int constructors of the Media subclasses are protected, hence
                    // setAccessible. Media compares class and value, so the new instance equals
                    // the constant it was written from.
                    Constructor<?> constructor = mediaClass.getDeclaredConstructor(int.class);
                    constructor.setAccessible(true);
                    media.add((Media) constructor.newInstance(Integer.parseInt(tok.nextToken())));
                } catch (Exception e) {
                    // invalid entries are skipped
                }
            }
            if (throwException) {
                throw new PrinterToolkitException();
            }
        }
        return media;
    }

    /**
     * Prints the attributes of a printer service.
     *
     * @param printer
     *            a PrintService
     */
    public static void printAtts(final PrintService printer) {
        // Lists each attribute's name and the value the service reports for that attribute's
        // class. A null printer throws NullPointerException.
        System.out.println("  attributes:");
        for (Attribute att : printer.getAttributes().toArray()) {
            System.out.println("    name: " + att.getName());
            System.out.println("      value: " + printer.getAttribute(((javax.print.attribute.PrintServiceAttribute) att).getClass()));
        }
    }

    /**
     * For every supported medium, asks for the printable areas with that medium alone in the
     * request, so the areas listed belong to that medium. Null entries are left out.
     */
    public static final void printMediaInfo(final PrintService printer) {
        Media[] media = (Media[]) printer.getSupportedAttributeValues(Media.class, null, null);
        System.out.println("    supported media:");
        for (Media m : media) {
            System.out.println("      " + m);
            System.out.println("        supported printable areas:");
            PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
            aset.add(m);
            MediaPrintableArea[] areas = (MediaPrintableArea[]) printer.getSupportedAttributeValues(
                    MediaPrintableArea.class, null, aset);
            if (areas != null) {
                for (MediaPrintableArea area : areas) {
                    if (area != null) {
                        System.out.println("          " + area);
                    }
                }
            }
        }
    }

    /**
     * Prints the PDF file on the given printer
     *
     * @param pdfFile
     *            The file to print
     * @param service
     *            The Printer to use
     * @param copies
     *            the amount of copies
     * @throws PrinterToolkitException
     *             In case of a Failure
     */
    public static void printPDF(File pdfFile, PrintService service, int copies) throws PrinterToolkitException {
        // Prints without choosing a tray.
        printPDF(pdfFile, service, copies, null);
    }

    /**
     * Prints the PDF file on the given printer
     *
     * @param pdfFile
     *            The file to print
     * @param service
     *            The Printer to use
     * @param copies
     *            the amount of copies
     * @param trayName
     *            the name of the tray to use, or null
     * @throws PrinterToolkitException
     *             In case of a Failure
     */
    public static void printPDF(File pdfFile, PrintService service, int copies, String trayName)
            throws PrinterToolkitException {
        // The stream is closed whether printing succeeds or not. Failures keep only their message,
        // not their cause. FileNotFoundException has to be caught before IOException, its
        // superclass.
        PrintPdf pdfPrinter = new PrintPdf();
        try (FileInputStream inputStream = new FileInputStream(pdfFile)) {
            pdfPrinter.print(inputStream, "CATIT Print Job", service, copies, trayName);
        } catch (FileNotFoundException e) {
            throw new PrinterToolkitException(e.getMessage());
        } catch (IOException e) {
            throw new PrinterToolkitException(e.getMessage());
        } catch (PrinterException e) {
            throw new PrinterToolkitException(e.getMessage());
        } catch (PrintException e) {
            throw new PrinterToolkitException(e.getMessage());
        }
    }

}
