/*
 * Each StandInPrinter sends print jobs to files through the JDK's PostScript stream service and
 * answers its own name. Every other query goes to a stream service created without output.
 */
package ch.selsalia.util.stubs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.print.event.PrintServiceAttributeListener;

/**
 * Stand-in for a system printer (not part of the library): it answers its own name and hands everything else to the
 * JDK's PostScript stream printer; each job writes the PostScript into a new file target/printed/&lt;name&gt;-&lt;n&gt;.ps.
 */
public class StandInPrinter implements PrintService {

    private static final StreamPrintServiceFactory POSTSCRIPT = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
            DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0];

    private static File lastFile;

    private final String name;
    private final StreamPrintService delegate;
    private int jobs = 0;

    StandInPrinter(String name) {
        this.name = name;
        this.delegate = POSTSCRIPT.getPrintService(null);
    }

    /**
     * @return the file that the last job of any stand-in printer wrote
     */
    public static synchronized File getLastFile() {
        return lastFile;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DocPrintJob createPrintJob() {
        // Unlike a system printer, each call creates a new file at once, numbered 1, 2 and so on
        // per printer, even if the job is never printed.
        File file = new File("target/printed", name + "-" + (++jobs) + ".ps");
        file.getParentFile().mkdirs();
        try {
            DocPrintJob job = POSTSCRIPT.getPrintService(new FileOutputStream(file)).createPrintJob();
            synchronized (StandInPrinter.class) {
                lastFile = file;
            }
            return job;
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Failed to open '" + file + "'", e);
        }
    }

    @Override
    public PrintServiceAttributeSet getAttributes() {
        PrintServiceAttributeSet attributes = new HashPrintServiceAttributeSet(delegate.getAttributes());
        attributes.add(new PrinterName(name, null));
        return attributes;
    }

    @Override
    public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
        return category == PrinterName.class ? category.cast(new PrinterName(name, null)) : delegate.getAttribute(category);
    }

    @Override
    public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        delegate.addPrintServiceAttributeListener(listener);
    }

    @Override
    public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        delegate.removePrintServiceAttributeListener(listener);
    }

    @Override
    public DocFlavor[] getSupportedDocFlavors() {
        return delegate.getSupportedDocFlavors();
    }

    @Override
    public boolean isDocFlavorSupported(DocFlavor flavor) {
        return delegate.isDocFlavorSupported(flavor);
    }

    @Override
    public Class<?>[] getSupportedAttributeCategories() {
        return delegate.getSupportedAttributeCategories();
    }

    @Override
    public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
        return delegate.isAttributeCategorySupported(category);
    }

    @Override
    public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
        return delegate.getDefaultAttributeValue(category);
    }

    @Override
    public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
        return delegate.getSupportedAttributeValues(category, flavor, attributes);
    }

    @Override
    public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
        return delegate.isAttributeValueSupported(attrval, flavor, attributes);
    }

    @Override
    public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
        return delegate.getUnsupportedAttributes(flavor, attributes);
    }

    @Override
    public ServiceUIFactory getServiceUIFactory() {
        return delegate.getServiceUIFactory();
    }
}
