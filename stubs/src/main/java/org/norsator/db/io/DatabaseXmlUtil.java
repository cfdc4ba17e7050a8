// Stand-in for the host engine's database layer: reads a database model from its XML form
// (<database><table><column/><foreign-key><reference/></foreign-key><index><index-column/></index></table></database>).
package org.norsator.db.io;

import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Index;
import org.norsator.db.model.IndexColumn;
import org.norsator.db.model.Reference;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DdlException;

public class DatabaseXmlUtil {

    private DatabaseXmlUtil() {
    }

    public static Database read(Reader reader) {
        return read(reader, true);
    }

    /**
     * Reads the model. A document that ends before its closing tags still gives the tables read so
     * far. With validate, a column with an unknown type, or a table without a name, is an error.
     */
    public static Database read(Reader reader, boolean validate) {
        Database database = null;
        Table table = null;
        ForeignKey foreignKey = null;
        Index index = null;
        XMLStreamReader xml = null;
        try {
            XMLInputFactory factory = XMLInputFactory.newFactory();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xml = factory.createXMLStreamReader(reader);
            while (xml.hasNext()) {
                int event = xml.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    String name = xml.getLocalName();
                    if (name.equals("database")) {
                        database = new Database(attr(xml, "name"));
                    } else if (name.equals("table")) {
                        table = new Table(attr(xml, "catalog"), attr(xml, "schema"), attr(xml, "name"));
                        table.setDescription(attr(xml, "description"));
                        if (validate && table.getName() == null) {
                            throw new DdlException("A table has no name");
                        }
                        if (database == null) {
                            database = new Database();
                        }
                        database.addTable(table);
                    } else if (name.equals("column") && table != null) {
                        table.addColumn(readColumn(xml, validate));
                    } else if (name.equals("foreign-key") && table != null) {
                        foreignKey = new ForeignKey(attr(xml, "name"));
                        foreignKey.setForeignTableName(attr(xml, "foreignTable"));
                        foreignKey.setForeignTableCatalog(attr(xml, "foreignTableCatalog"));
                        foreignKey.setForeignTableSchema(attr(xml, "foreignTableSchema"));
                        table.addForeignKey(foreignKey);
                    } else if (name.equals("reference") && foreignKey != null) {
                        Reference reference = new Reference();
                        reference.setLocalColumnName(attr(xml, "local"));
                        reference.setForeignColumnName(attr(xml, "foreign"));
                        foreignKey.addReference(reference);
                    } else if ((name.equals("index") || name.equals("unique")) && table != null) {
                        index = new Index(attr(xml, "name"), name.equals("unique"));
                        table.addIndex(index);
                    } else if ((name.equals("index-column") || name.equals("unique-column")) && index != null) {
                        IndexColumn column = new IndexColumn(attr(xml, "name"));
                        column.setColumn(table.findColumn(column.getName()));
                        index.addColumn(column);
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    String name = xml.getLocalName();
                    if (name.equals("table")) {
                        table = null;
                    } else if (name.equals("foreign-key")) {
                        foreignKey = null;
                    } else if (name.equals("index") || name.equals("unique")) {
                        index = null;
                    }
                }
            }
        } catch (XMLStreamException e) {
            if (database == null || table != null || !isPrematureEnd(e)) {
                throw new DdlException("Could not read the database model: " + e.getMessage(), e);
            }
        } finally {
            if (xml != null) {
                try {
                    xml.close();
                } catch (XMLStreamException e) {
                    // the reader is the caller's to close
                }
            }
        }
        if (database == null) {
            throw new DdlException("The document holds no database model");
        }
        database.initialize();
        return database;
    }

    private static boolean isPrematureEnd(XMLStreamException e) {
        String message = String.valueOf(e.getMessage()).toLowerCase();
        return message.contains("end of file") || message.contains("premature") || message.contains("eof")
                || message.contains("must be well-formed") || message.contains("xml document structures");
    }

    private static Column readColumn(XMLStreamReader xml, boolean validate) {
        Column column = new Column(attr(xml, "name"));
        String type = attr(xml, "type");
        if (type != null) {
            try {
                column.setMappedType(type);
            } catch (IllegalArgumentException e) {
                if (validate) {
                    throw new DdlException("Column " + column.getName() + " has the unknown type " + type);
                }
                column.setMappedType("VARCHAR");
            }
        }
        column.setPrimaryKey("true".equalsIgnoreCase(attr(xml, "primaryKey")));
        column.setRequired("true".equalsIgnoreCase(attr(xml, "required")));
        column.setAutoIncrement("true".equalsIgnoreCase(attr(xml, "autoIncrement")));
        column.setUnique("true".equalsIgnoreCase(attr(xml, "unique")));
        if (attr(xml, "size") != null) {
            column.setSize(attr(xml, "size"));
        }
        column.setDefaultValue(attr(xml, "default"));
        column.setDescription(attr(xml, "description"));
        return column;
    }

    private static String attr(XMLStreamReader xml, String name) {
        return xml.getAttributeValue(null, name);
    }
}
