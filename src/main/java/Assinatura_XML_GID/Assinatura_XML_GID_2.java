/*
 * Signs an XML document with an enveloped XML-DSig signature inside a chosen element, using a key
 * pair from the Windows certificate store. Certificado picks the key entry: the alias in
 * Menu_Principal.CERTIFICADO_DIGITAL when it holds a key, otherwise the first alias that does.
 * Assina_XML parses the text and marks the element's Id attribute as an XML ID. It then signs the
 * element with SHA-256 and RSA over exclusive canonicalization, places the signature and the
 * signer's X.509 certificate inside the element, and writes the whole document back to a string.
 * Any failure is shown in a dialog and yields an empty string.
 */
package Assinatura_XML_GID;

import Main.Menu_Principal;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.JOptionPane;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Assina o envelope SOAP dos pedidos ao GID: assinatura XML-DSig envelopada do elemento "tag",
 * com referência ao seu Id ("CDV"), feita com a chave e o certificado do repositório do Windows.
 */
public class Assinatura_XML_GID_2 {

    /**
     * Chave e certificado do repositório do Windows: o certificado escolhido
     * (Menu_Principal.CERTIFICADO_DIGITAL), ou o primeiro que tem chave privada.
     */
    public static KeyStore.PrivateKeyEntry Certificado(String pin) throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
        // The Windows store is loaded without a stream or password, so both arguments are null.
        ks.load(null, null);
        String alias = Menu_Principal.CERTIFICADO_DIGITAL;
        // The loop keeps the chosen alias when it names a key entry and otherwise walks the
        // aliases until one does. For example, with no alias chosen and aliases A (certificate
        // only) and B (with key), alias becomes A, A fails isKeyEntry, alias becomes B, and the
        // loop stops. If no alias has a key, alias ends as the last one enumerated.
        for (Enumeration<String> aliases = ks.aliases(); (alias == null || !ks.isKeyEntry(alias)) && aliases.hasMoreElements();) {
            alias = aliases.nextElement();
        }
        // The PIN goes in as the entry's protection parameter. Assina_XML catches whatever this
        // lookup or cast throws.
        return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(pin.toCharArray()));
    }

    public String Assina_XML(String pin, String xml, String tag) {
        try {
            KeyStore.PrivateKeyEntry entrada = Certificado(pin);
            PrivateKey chave = entrada.getPrivateKey();
            X509Certificate certificado = (X509Certificate) entrada.getCertificate();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // The DOM signature API works on namespace-aware nodes, so the parser has to keep
            // namespaces.
            dbf.setNamespaceAware(true);
            // Any input carrying a DOCTYPE makes parse throw, and the method then returns the
            // empty string.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            // This takes the first element with that tag name in document order. When none exists,
            // item(0) is null and the next line throws inside the try.
            Element elemento = (Element) doc.getElementsByTagName(tag).item(0);
            // Registering Id as an ID attribute lets the "#" reference below resolve to this
            // element while signing.
            elemento.setIdAttributeNS(null, "Id", true);

            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // The reference URI is "#" plus the element's Id, e.g. "#CDV" for the GID requests.
            // The enveloped transform keeps the Signature element itself out of the digest before
            // exclusive canonicalization.
            Reference ref = fac.newReference("#" + elemento.getAttribute("Id"), fac.newDigestMethod(DigestMethod.SHA256, null),
                    Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
            SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificado))));
            // With the element as the sign context's parent, the Signature is appended as its last
            // child, so it lands inside the signed element.
            fac.newXMLSignature(si, ki).sign(new DOMSignContext(chave, elemento));

            StringWriter assinado = new StringWriter();
            // An identity transformer serializes the whole document, not just the signed element.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(assinado));
            return assinado.toString();
        } catch (Exception e) {
            // The error is shown to the user and callers receive "" in place of signed XML.
            JOptionPane.showMessageDialog(null, "Erro ao assinar o XML: " + e.toString());
            return "";
        }
    }
}
