/*
 * Lists the printer names, prints the PDF at args[0] on the printer named args[1] with args[2]
 * copies, then reports the file StandInPrinter wrote last.
 */
package ch.selsalia.util.example;

import ch.selsalia.util.PrinterToolkit;
import ch.selsalia.util.stubs.StandInPrinter;

/**
 * Prints a PDF file: Example &lt;pdf file&gt; &lt;printer name&gt; &lt;copies&gt;
 */
public class Example {

    public static void main(String[] args) throws Exception {
        System.out.println("Printers: " + PrinterToolkit.getAvailablePrinterNames());
        PrinterToolkit.printPDF(args[0], args[1], true, false, Integer.parseInt(args[2]));
        System.out.println("Printed " + args[0] + " on '" + args[1] + "'; the stand-in wrote " + StandInPrinter.getLastFile());
    }
}
