/*
 * Reads a ReturnCode from a parsed response Document and, when a ReturnValue element is found,
 * changes the document in place so that element becomes the root, carrying over attributes from
 * the tags it replaces. The code comes back as the return value, and the changed Document is what
 * the caller binds the payload from.
 */
package com.pelnenor.ncheck.dataService.soap;

import com.pelnenor.ncheck.dataService.bo.util.ReturnCode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ReturnCodeParser {

    /**
     * @param d XML Document
     * 
     * Reads the return code from the response and, when a ReturnValue element is present,
     * makes it the document root, copying the attributes of the replaced outer tags onto it.
     *     case WRAPPED: - the nested tags lie one level deeper and the found element is renamed to
     *              {@literal}<b>ReturnValue</b><br><br>
     *     case BARE: - the nested tags are the children of the outer tag</br>
     *     
     * and returns {@link ReturnCode}
     */
    public static ReturnCode parseReturnCode(Document d, SoapStyle style){
        // Error is the fallback and stays when no Code element is found; valueOf throws
        // IllegalArgumentException if the Code text is not a constant name.
        ReturnCode code=ReturnCode.Error;
        NodeList docNodes = d.getChildNodes();
        Node outerNode = docNodes.item(0);
        Node returnValueElement = null;
        NodeList nestedNodes;
        
        
        switch (style){
        case WRAPPED: // nested tags are inside the first child of the outer tag
            nestedNodes = firstElementChild(docNodes.item(0)).getChildNodes();
            for (int i = 0; i < nestedNodes.getLength(); i++){
                // WRAPPED matches with contains, so prefixed names such as ns:ReturnValue or
                // ns:Code also match.
                if (nestedNodes.item(i).getNodeName().contains("ReturnValue")) 
                    returnValueElement = nestedNodes.item(i);
                else if (nestedNodes.item(i).getNodeName().contains("Code"))
                    code = ReturnCode.valueOf(nestedNodes.item(i).getFirstChild().getNodeValue());
            }
            // Both outer levels' attributes are copied onto the new root, so attributes declared
            // on those levels, such as namespace declarations, stay with the moved element.
            NamedNodeMap outerNodeAttributes = outerNode.getAttributes();
            NamedNodeMap nestedNodeAttributes = firstElementChild(outerNode).getAttributes();
            if(returnValueElement!=null){
                d.renameNode(returnValueElement, null, "ReturnValue");
                d.replaceChild(returnValueElement, outerNode);
            }
            // With no ReturnValue the root is still the outer tag, so it just receives its child's
            // attributes.
            Element e = d.getDocumentElement();
            for (int i = 0, n = outerNodeAttributes.getLength(); i < n; i++){
                Node nde = outerNodeAttributes.item(i);
                e.setAttribute(nde.getNodeName(), nde.getNodeValue());
            }
            for (int i = 0, n = nestedNodeAttributes.getLength(); i < n; i++){
                Node nde = nestedNodeAttributes.item(i);
                e.setAttribute(nde.getNodeName(), nde.getNodeValue());
            }
            break;
        case BARE:
            // BARE compares whole names ignoring case, so prefixed tags do not match and the code
            // stays Error.
            nestedNodes = docNodes.item(0).getChildNodes();
            for (int i = 0; i < nestedNodes.getLength(); i++){
                if (nestedNodes.item(i).getNodeName().equalsIgnoreCase("ReturnValue")) 
                    returnValueElement = nestedNodes.item(i);
                else if (nestedNodes.item(i).getNodeName().equalsIgnoreCase("Code"))
                    code = ReturnCode.valueOf(nestedNodes.item(i).getFirstChild().getNodeValue());
            }
            outerNodeAttributes = outerNode.getAttributes();
            if(returnValueElement!=null){
                d.replaceChild(returnValueElement, outerNode);
                e = d.getDocumentElement();
                for (int i = 0, n = outerNodeAttributes.getLength(); i < n; i++){
                    Node nde = outerNodeAttributes.item(i);
                    e.setAttribute(nde.getNodeName(), nde.getNodeValue());
                }
            }
            break;
        }
        return code;
    }

    /**
     * Skips whitespace text and other non-element nodes and returns null when there is no element
     * child, which makes the WRAPPED getChildNodes call throw NullPointerException.
     */
    private static Node firstElementChild(Node parent){
        Node child = parent.getFirstChild();
        while (child != null && child.getNodeType() != Node.ELEMENT_NODE)
            child = child.getNextSibling();
        return child;
    }
}
