/*
 * Points a device's firmware download addresses at an HTTP server on port 5000 of this device's
 * local IP address when local firmware updates are enabled. rewriteFirmwareUrls first sets the
 * shared FirmwareChecker.stopped flag. It then edits the shared products.xml so matching product
 * entries point at the device's product.xml. Finally it edits that product.xml so each http URL
 * keeps only its file name under the same host and directory. xpathLiteral builds the matching
 * expression, selectNodes runs it, and saveDocument writes each document back over its file.
 */
package com.galsaza.utils.FirmwareUpdateWithApp;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.NetworkUtils;

import config.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 把固件 XML 中的下载地址改写为本机 5000 端口服务地址
 */
public class ProductsXmlUpdater {
    public static void rewriteFirmwareUrls(DeviceItem deviceItem) {
        // Returns before any work when local updates are disabled; past this check the
        // FirmwareChecker.stopped flag is set before products.xml is even looked for, so checking
        // stops even when nothing gets rewritten.
        if(!AppConfig.localFirmwareUpdate){
            return ;
        }
        // 停止检查固件
        FirmwareChecker.stopped = true;

        final String uuidPrefix = deviceItem.devStatus.uuid.replaceAll("\\s*", "").substring(0, 8);
        final String xmlName = uuidPrefix+deviceItem.project;
        final String productsXmlPath = FirmwarePaths.rootDir + "/products.xml";

        File file = new File(productsXmlPath);
        if (!file.exists()) {
            return;
        }
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            try {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // 解析器不支持这些特性时按默认方式解析
            }
            dbFactory.setIgnoringElementContentWhitespace(true);
            DocumentBuilder db = dbFactory.newDocumentBuilder();
            Document document = db.parse(file);
            Element root = document.getDocumentElement();
            // For UUID prefix "abcd1234" and project "X" this yields
            // /productList/product[UUID='abcd1234'][productid='X']; quoting through xpathLiteral
            // keeps a quote inside either value from breaking the expression.
            String xpath = String.format("/productList/product[UUID=%s][productid=%s]", xpathLiteral(uuidPrefix), xpathLiteral(deviceItem.project));
            NodeList products = selectNodes(xpath, root);
            String host = String.format("http://%s:5000", NetworkUtils
                    .getLocalIpAddress(WAApplication.instance.getApplicationContext()));
            String productXmlUrl = host + "/" + xmlName + "/product.xml";
            for (int i = 0; i < products.getLength(); i++) {
                Element product = (Element) products.item(i);
                // Each matched product must contain a major-url element; otherwise item(0) is null
                // and the unchecked NullPointerException leaves this method, since only checked
                // parse and I/O exceptions are caught.
                product.getElementsByTagName("major-url").item(0).setTextContent(productXmlUrl);
            }
            // products.xml is saved before product.xml is looked for, so when the device directory
            // has no product.xml this first rewrite still stands.
            saveDocument(productsXmlPath, document);

            File productXmlFile = new File(FirmwarePaths.rootDir + "/" + xmlName + "/product.xml");
            if (!productXmlFile.exists()) {
                return;
            }
            document = db.parse(productXmlFile);
            root = document.getDocumentElement();
            NodeList list = root.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element urlNode = (Element) list.item(i);
                    String url = urlNode.getTextContent();
                    if (url.startsWith("http")) {
                        int index = url.lastIndexOf("/");
                        urlNode.setTextContent(host + "/" + xmlName + "/" + url.substring(index + 1));
                    }
                }
            }
            saveDocument(productXmlFile.getAbsolutePath(), document);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the whole document with indentation over the file at path; the stream is closed
     * in finally even when the transform fails, and every error is only printed.
     */
    public static void saveDocument(String path, Document document) {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        try {
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource xmlSource = new DOMSource();
            xmlSource.setNode(document);
            FileOutputStream outputStream = new FileOutputStream(path);
            try {
                StreamResult outputTarget = new StreamResult();
                outputTarget.setOutputStream(outputStream);
                transformer.transform(xmlSource, outputTarget);
            } finally {
                outputStream.close();
            }
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * XPath 1.0 string literals cannot escape quotes, so the value is wrapped in whichever quote
     * it lacks, and a value holding both is split with concat: a'b"c becomes
     * concat('a',"'",'b"c'). A null value becomes the literal 'null'.
     */
    static String xpathLiteral(String value) {
        String s = String.valueOf(value);
        if (!s.contains("'")) {
            return "'" + s + "'";
        }
        if (!s.contains("\"")) {
            return "\"" + s + "\"";
        }
        return "concat('" + s.replace("'", "',\"'\",'") + "')";
    }

    /**
     * Builds a fresh XPath for each call and returns null when the expression is invalid, so a
     * caller's getLength would then throw.
     */
    public static NodeList selectNodes(String xpathStr, Object object) {
        XPathFactory xpFactory = XPathFactory.newInstance();
        XPath xpath = xpFactory.newXPath();
        NodeList nodes = null;
        try {
            nodes = (NodeList) xpath.evaluate(xpathStr, object, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        return nodes;
    }
}
