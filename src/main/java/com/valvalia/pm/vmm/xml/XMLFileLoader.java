package com.valvalia.pm.vmm.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Loads the XML files of one directory as JDOM documents. DTDs and external entities are never
 * fetched: the entity resolver hands the parser an empty stream for each of them.
 */
public class XMLFileLoader {

    private final File dir;

    /**
     * @param dir the directory the file names are resolved against
     */
    public XMLFileLoader(File dir) {
        this.dir = dir;
    }

    /**
     * Loads one file of the directory.
     *
     * @param fileName the file name, relative to the directory
     * @return the document, or null when the file does not exist
     * @throws IllegalStateException when the file cannot be read or is not well-formed XML
     */
    public Document load(String fileName) {
        try {
            return read(fileName);
        } catch (JDOMException e) {
            // Unlike the array form, failures here are unchecked, and the message carries the full
            // path.
            throw new IllegalStateException("Cannot parse " + new File(dir, fileName) + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + new File(dir, fileName) + ": " + e.getMessage(), e);
        }
    }

    /**
     * Loads several files of the directory.
     *
     * @param fileNames the file names, relative to the directory
     * @return one document per name, in the same order; null for a file that does not exist
     * @throws ModuleInstallException when a file cannot be read or is not well-formed XML
     */
    public Document[] load(String[] fileNames) throws ModuleInstallException {
        Document[] documents = new Document[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            try {
                documents[i] = read(fileNames[i]);
            } catch (Exception e) {
                // The first failing file ends the loop and the documents read before it are
                // discarded; the exception names no tech pack.
                throw new ModuleInstallException("Cannot read " + new File(dir, fileNames[i]) + ": " + e.getMessage());
            }
        }
        return documents;
    }

    private Document read(String fileName) throws JDOMException, IOException {
        File file = new File(dir, fileName);
        // A missing path or a directory gives null rather than an error, so callers must check
        // each result.
        if (!file.isFile()) {
            return null;
        }
        return newBuilder().build(file);
    }

    /**
     * A non-validating builder that resolves every external entity to an empty stream.
     */
    static SAXBuilder newBuilder() {
        // The default SAXBuilder does not validate, so the empty DTD streams below cannot make a
        // document fail.
        SAXBuilder builder = new SAXBuilder();
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                // A fresh empty stream on every call: external DTDs and entities contribute
                // nothing and nothing is read from outside.
                return new InputSource(new ByteArrayInputStream(new byte[0]));
            }
        });
        return builder;
    }
}
