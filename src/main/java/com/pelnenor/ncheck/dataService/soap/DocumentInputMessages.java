/*
 * Serializes a parsed DOM Document back into bytes with a default JAXP Transformer, then pairs
 * those bytes with the given headers as a Spring HttpInputMessage, so a document that has already
 * been parsed and changed can be handed to another message reader.
 */
package com.pelnenor.ncheck.dataService.soap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.w3c.dom.Document;

class DocumentInputMessages {
    
    public static HttpInputMessage buildInputMessage(HttpHeaders headers, Document doc) throws TransformerException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(baos);
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        tf.transform(source, result);
        // The bytes are captured once, so getBody returns the same stream object on every call and
        // a second reader continues where the first stopped.
        final InputStream isrc = new ByteArrayInputStream(baos.toByteArray());
        return new HttpInputMessage() {    
            @Override
            public HttpHeaders getHeaders() {
                return headers;
            }
            @Override
            public InputStream getBody() {
                return isrc;
            }
        };
    }
}
