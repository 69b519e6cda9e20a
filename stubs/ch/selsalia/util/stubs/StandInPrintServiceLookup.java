package ch.selsalia.util.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.standard.PrinterName;

/**
 * Stand-in for the system's printers (not part of the library): offers the printers "Label Printer" (the default)
 * and "Office Printer", which write PostScript files instead of paper. The JDK finds it through
 * META-INF/services/javax.print.PrintServiceLookup.
 */
public class StandInPrintServiceLookup extends PrintServiceLookup {

    private static final PrintService[] PRINTERS = { new StandInPrinter("Label Printer"), new StandInPrinter("Office Printer") };

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        // Only PrinterName filters here; other requested attributes are ignored, while real
        // lookups must match them all.
        PrinterName name = attributes == null ? null : (PrinterName) attributes.get(PrinterName.class);
        List<PrintService> found = new ArrayList<PrintService>();
        for (PrintService printer : PRINTERS) {
            if ((flavor == null || printer.isDocFlavorSupported(flavor)) && (name == null || name.getValue().equals(printer.getName()))) {
                found.add(printer);
            }
        }
        return found.toArray(new PrintService[0]);
    }

    @Override
    public PrintService[] getPrintServices() {
        return PRINTERS.clone();
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return PRINTERS[0];
    }
}
