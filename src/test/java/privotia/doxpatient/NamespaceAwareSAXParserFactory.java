package privotia.doxpatient;

/**
 * The host's SAX parser made namespace-aware, as Android's is: androidsvg reads element local
 * names, which the JDK's default factory leaves empty. Named by -Djavax.xml.parsers.SAXParserFactory
 * in the surefire argLine.
 */
public class NamespaceAwareSAXParserFactory extends com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl {
    public NamespaceAwareSAXParserFactory() {
        setNamespaceAware(true);
    }
}
