/*
 * Extends Spring's Simple XML converter for SOAP-style bodies. Writing serializes the request with
 * a shared Persister, reparses it into a DOM, renames root and children to the configured names
 * and namespace, and streams it out. Reading parses the response and lets ReturnCodeParser extract
 * the code and lift ReturnValue to the root. Only for an Ok code and a target other than
 * EmptyWrapper is the document then reserialized and bound by the parent converter. The outcome is
 * an NCheckServiceObject held in a field that each read replaces, so concurrent reads on one
 * instance share it.
 */
package com.pelnenor.ncheck.dataService.soap;

import com.pelnenor.ncheck.logging.AppLogger;
import com.pelnenor.ncheck.dataService.bo.util.NCheckServiceObject;
import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;
import com.pelnenor.ncheck.dataService.wrappedarrays.EmptyWrapper;
import com.pelnenor.ncheck.dataService.wrappedarrays.StringValueWrapper;
import com.pelnenor.ncheck.dataService.wrappedarrays.StringWrapper;
import com.pelnenor.ncheck.dataService.wrappedarrays.WrappedObjectList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.simpleframework.xml.core.Persister;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.xml.SimpleXmlHttpMessageConverter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * <h3>This class deal with SOAP serialization and deserialization, giving the opportunity 
 * to obtain response result or return code individually</h3>
 *
 */
public class SoapMessageConverter extends SimpleXmlHttpMessageConverter{

    private static final String logTag = null;
    /**
     * Static and created by the first instance, so all converters share one Persister.
     */
    private static Persister serializer;
    /**
     * Per instance because a DocumentBuilder is not thread-safe; it stays null if configuration
     * fails, and later parse calls then throw NullPointerException, which readInternal catches.
     */
    private DocumentBuilder documentBuilder;
    private Transformer transformer;
    private SoapStyle style;
    private SoapStyle readStyle;
    private String namespace;
    private String elementName; 
    private List<String> childNames;
    private Class<?> targetClass;
    private NCheckServiceObject<Object> result;
    
    /**
     * The instance-field null checks always pass for a new object; only the static serializer
     * check differs across instances.
     */
    private SoapMessageConverter(){
        if(serializer==null)
            serializer = new Persister();
        if(documentBuilder==null)
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // refuse DOCTYPE declarations so responses cannot pull in external entities
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // the parser does not support the feature
                }
                documentBuilder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        if(transformer==null)
            try {
                transformer = TransformerFactory.newInstance().newTransformer();
            } catch (TransformerConfigurationException | TransformerFactoryConfigurationError
                    e) {
                e.printStackTrace();
            }
    }
    
    /**
     * Builds an instance that writes and reads in {@link SoapStyle#BARE} style
     * @param clazz - {@link Class} object of the value contained in the returned {@link NCheckServiceObject}
     */
    public SoapMessageConverter(Class<?> clazz){
        this(clazz, SoapStyle.BARE, SoapStyle.BARE, null, null, null);
    }
    
    /**
     * 
     * @param clazz - {@link Class} object of the value contained in the returned {@link NCheckServiceObject}
     * @param style - {@link SoapStyle} requested to use when preparing request body
     * @param readStyle - {@link SoapStyle} analyzed by parser to obtain the {@link ReturnCode}
     * @param elementName - Outer document tag name
     * @param childNames  - Nested tags names
     * @param namespace   - Namespace of the outer document tag
     */
    public SoapMessageConverter(Class<?> clazz, SoapStyle style, SoapStyle readStyle, 
            String elementName, List<String> childNames, String namespace){
        this();
        this.targetClass=clazz;
        this.elementName=elementName;
        this.childNames=childNames;
        this.style=style;
        this.readStyle=readStyle;
        this.namespace=namespace;
        // Replaced on every read, so this value is only visible before the first response.
        this.result = new NCheckServiceObject<>();
    }
    
    /**
     * Writes obj with the Persister, decodes the bytes with the platform default charset and
     * parses them back into a DOM; any failure is printed and null is returned, so writeInternal
     * then throws NullPointerException on getFirstChild.
     */
    private Document toDocument(Object obj){
        Document document = null;
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            serializer.write(obj, out);
            String outputString = new String(out.toByteArray());
            InputSource is = new InputSource(new StringReader(outputString));
            document = documentBuilder.parse(is);
        } catch (SAXException | IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if(out!=null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return document;
    }
    
    /**
     * Pretty-prints the document as UTF-8 to standard output and the app log, as a diagnostic
     * after a failed read or write.
     */
    private static void logDocument(Document document){
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); 
            transformer.setOutputProperty(OutputKeys.INDENT, "yes"); 
            final StringWriter out = new StringWriter(); 
            transformer.transform(new DOMSource(document), new StreamResult(out));
            System.out.println(out.toString());
            AppLogger.logInfo(logTag, out.toString());
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns straight after a successful transform, so the document is logged only when writing
     * fails.
     */
    private void writeDocument(Document document, HttpOutputMessage outputMessage){
        try {
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(outputMessage.getBody());
            transformer.transform(source, result);
            return;
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        logDocument(document);
    }

    /**
     * Renames element children in order, skipping text nodes, because j counts only elements:
     * children a, whitespace, b with names [x, y] give x and y. childNames needs at least as many
     * entries as element children, or get throws IndexOutOfBoundsException.
     */
    private void renameChildren(NodeList children, List<String> childNames, Document doc) {
        int j=0;
        for (int i = 0; i < children.getLength(); i++) {
            Node item = children.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                doc.renameNode(item, null, childNames.get(j++));
            }
        }
    }

    @Override
    protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage) throws IOException {
        Document d =null;
        // A fresh holder per read, so a previous response's value cannot carry over into this one.
        result = new NCheckServiceObject<>();
        try {
            d = documentBuilder.parse(inputMessage.getBody());
            // Must run before reserialization, since it moves ReturnValue to the root, which is
            // the shape the parent converter binds to targetClass.
            result.setCode(ReturnCodeParser.parseReturnCode(d, readStyle));
            if(result.getCode()==ReturnCode.Ok
                    && !targetClass.equals(EmptyWrapper.class)){
                // parse consumed the original body, so the changed document is wrapped as a new
                // input message.
                HttpInputMessage msg = DocumentInputMessages.buildInputMessage(inputMessage.getHeaders(), d);
                // Binds to targetClass from the constructor, not the clazz argument Spring passes
                // in.
                Object value = super.readInternal(targetClass, msg);
                result.setValue(value);
            }
            return result;
        } catch (HttpMessageNotReadableException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (TransformerFactoryConfigurationError e) {
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        // Reached only after a caught failure; the holder keeps any code already set, and d is
        // null if parsing itself failed.
        logDocument(d);
        return result;
    }

    @Override
    protected void writeInternal(Object request, HttpOutputMessage outputMessage) throws IOException {
        Document doc;
        Node topNode;
        String name;
        switch (this.style){
        case BARE:
            // StringWrapper and StringValueWrapper both reduce to a single text root in the
            // serialization namespace, differing only in the root name string or base64Binary.
            if(request instanceof StringWrapper){
                doc = toDocument(request);
                topNode = doc.getFirstChild();
                name = "string";
            }
            else if(request instanceof StringValueWrapper){
                doc = toDocument(request);
                topNode = doc.getFirstChild();
                name = "base64Binary";
            }
            else if(request instanceof WrappedObjectList){
                // written the same way as WRAPPED
                doc = toDocument(request);
                topNode = doc.getFirstChild();
                topNode = doc.renameNode(topNode,this.namespace,this.elementName);
                renameChildren(topNode.getChildNodes(), this.childNames, doc);
                writeDocument(doc, outputMessage);
                return;
            }
            else{
                // written by SimpleXmlHttpMessageConverter
                super.writeInternal(request, outputMessage);
                return;
            }
           
            // The renamed root ends up holding only the value's text, with no child elements.
            topNode = doc.renameNode(topNode, "http://schemas.microsoft.com/2003/10/Serialization/",name);
            NodeList childNodes = topNode.getChildNodes();
            // Item 1 is read because item 0 is taken to be the whitespace before the first
            // element; removing item 0 and calling setTextContent then replaces all remaining
            // children with that text.
            String value = childNodes.item(1).getFirstChild().getNodeValue();
            topNode.removeChild(childNodes.item(0));
            topNode.setTextContent(value);
            writeDocument(doc,outputMessage);
            break;
            
        case WRAPPED:
            // Same renaming as the WrappedObjectList branch, applied to every request type.
            doc = toDocument(request);
            topNode = doc.getFirstChild();
            topNode = doc.renameNode(topNode,this.namespace,this.elementName);
            renameChildren(topNode.getChildNodes(), this.childNames, doc);
            writeDocument(doc, outputMessage);
            break;
        }
    }
}
