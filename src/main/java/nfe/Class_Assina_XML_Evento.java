/*
 * Parses the event XML and signs each infEvento in it with the certificate entry, which is fetched
 * once from the PIN. It then serializes the document back without an XML declaration. Each
 * signature carries the certificate in its KeyInfo and is appended as the last child of the
 * infEvento's parent. Any failure, from the PIN lookup to serialization, shows a dialog naming
 * tipo and returns an empty string, so callers must treat empty output as failure.
 */
package nfe;

import Assinatura_XML_GID.Assinatura_XML_GID_2;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JOptionPane;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Assina cada infEvento do XML de evento da NF-e (XML-DSig envelopada, referência ao Id do
 * infEvento, C14N, RSA-SHA1) com a chave e o certificado do repositório do Windows; a assinatura
 * fica no elemento evento, depois do infEvento.
 */
public class Class_Assina_XML_Evento {

    public String Assina_XML_Evento(String pin, String xml, String tipo) {
        try {
            KeyStore.PrivateKeyEntry certificado = Assinatura_XML_GID_2.Certificado(pin);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the lookup by namespace below. Without it no
            // infEvento is matched, and the XML comes back unsigned.
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            NodeList eventos = doc.getElementsByTagNameNS("http://www.portalfiscal.inf.br/nfe", "infEvento");
            // Appending Signature elements adds no infEvento elements, so the live node list keeps
            // its length while the loop runs.
            for (int i = 0; i < eventos.getLength(); i++) {
                Element infEvento = (Element) eventos.item(i);
                // Marking Id as an ID attribute lets the "#" + Id reference resolve to this
                // element; without it the signer cannot find the element by URI.
                infEvento.setIdAttributeNS(null, "Id", true);
                // The reference URI is the Id prefixed with #. For example, Id ID110111 followed
                // by the key gives #ID110111 followed by the key, and the element is digested with
                // SHA-1 after both transforms.
                Reference ref = fac.newReference("#" + infEvento.getAttribute("Id"), fac.newDigestMethod(DigestMethod.SHA1, null),
                        Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                                fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)), null, null);
                SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                        fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
                fac.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(
                        kif.newX509Data(Collections.singletonList((X509Certificate) certificado.getCertificate())))))
                        .sign(new DOMSignContext(certificado.getPrivateKey(), infEvento.getParentNode()));
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // No indentation is requested, so the signed elements are written with the same
            // whitespace they were parsed and signed with.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter assinado = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(assinado));
            return assinado.toString();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Erro ao assinar o XML de " + tipo + ": " + e.toString());
            return "";
        }
    }
}
