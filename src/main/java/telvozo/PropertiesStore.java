/*
 * Reads an XML document of properties from a file that a subclass names, and writes it back
 * pretty-printed. The subclass supplies that file, an optional fallback file and a new document
 * for when nothing can be read. loadDocument must run first, because it sets both the document and
 * root, which subclasses read and change and writeDocument then saves. Read and write failures are
 * logged as warnings, not thrown.
 */
package telvozo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Keeps an XML document of properties in a file: reads it on
 * {@link #loadDocument()} and writes it back on {@link #writeDocument()}.
 */
public abstract class PropertiesStore {
    protected Element root;

    private Document document;

    private Logger logger = Logger.getLogger(this.getClass().getName());

    protected void loadDocument() {
        File file = getPropertiesFile();
        // A missing properties file falls back to the default file, if there is one, but saving
        // still goes to the properties file.
        if (!file.exists() && getDefaultFile() != null) {
            file = getDefaultFile();
        }
        try {
            document = file.exists() ? new SAXBuilder().build(file) : createDocument();
        } catch (final JDOMException | IOException ex) {
            logger.log(Level.WARNING, "Can't read " + file, ex);
            document = createDocument();
        }
        root = document.getRootElement();
    }

    protected Document newDocument() {
        return new Document();
    }

    protected abstract Document createDocument();

    protected abstract File getDefaultFile();

    protected abstract File getPropertiesFile();

    protected void writeDocument() {
        final File file = getPropertiesFile();
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            new XMLOutputter(Format.getPrettyFormat()).output(document, out);
        } catch (final IOException ex) {
            logger.log(Level.WARNING, "Can't write " + file, ex);
        }
    }
}
