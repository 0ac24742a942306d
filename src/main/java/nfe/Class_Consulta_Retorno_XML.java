/*
 * Reads the tax service's synchronous XML answer to an NF-e submission and stores selected values
 * in static fields. `retorno` first hands the raw answer to `Gerar_XML_GID` and then clears the
 * previous results. It then parses the answer with namespace awareness and collects the `cStat`,
 * `xMotivo` and `nProt` element texts. The getters read these static fields, so every instance
 * sees the values from the most recent `retorno` call, on any instance.
 */
package nfe;

import Gerar_XML_GID.Class_Verifica_Gerar_XML;

import java.io.StringReader;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Class_Consulta_Retorno_XML {

/**
 * These fields are static, so concurrent or interleaved `retorno` calls overwrite each other's
 * results.
 */
public static String Resultado;
public static String retornoSEFAZ;
public static String XMLRetorno;
public static String Motivo;
public static String nProt;
public static String cStat;

	
 public void retorno(String xmlRetornoSincrono) {
       
        try {
		
    
    Class_Verifica_Gerar_XML gerar_xml = new Class_Verifica_Gerar_XML();		
    // The raw answer is passed on with two fixed labels before parsing, so it is handed over even
    // when parsing later fails.
    gerar_xml.Gerar_XML_GID("RETORNO_NFE",xmlRetornoSincrono, "Retorno_NFE");
    XMLRetorno = xmlRetornoSincrono;
    // The previous call's results are cleared first, so an answer that cannot be read, or that
    // has no cStat, xMotivo or nProt, leaves them empty instead of stale.
    Resultado = "";
    retornoSEFAZ = "";
    nProt = "";
    cStat = "";
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // Any DOCTYPE in the answer makes parsing throw, which ends in the error dialog below.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder docBuilder = factory.newDocumentBuilder();
    Document doc = docBuilder.parse(new InputSource(new StringReader(xmlRetornoSincrono)));
    NodeList nodeListMotivo = doc.getDocumentElement().getElementsByTagName("xMotivo");
    NodeList nodeListProtocolo = doc.getDocumentElement().getElementsByTagName("nProt");
    NodeList nodeListStatus = doc.getDocumentElement().getElementsByTagName("cStat");
    String respostaSefaz = "";
    String protocolo = "";
  
  
    boolean autorizado = false;
    // Each match overwrites `cStat`, so it holds the last `cStat` in document order. For example,
    // with a batch status followed by a protocol status, the protocol's value is kept.
    for (int i = 0; i < nodeListStatus.getLength(); i++) {
            Element element = (Element)nodeListStatus.item(i);
            cStat = element.getTextContent();
   }
    // Every `xMotivo` is appended to `Resultado` with a newline. `retornoSEFAZ` follows only the
    // last one, so an "Autorizado" motive followed by a different one ends as "Não Autorizado".
    for (int i = 0; i < nodeListMotivo.getLength(); i++) {
                Element element = (Element)nodeListMotivo.item(i);
                respostaSefaz += element.getTextContent() + "\n";
                if(element.getTextContent().startsWith("Autorizado")){
                                retornoSEFAZ = "Autorizado";
                                autorizado = true;
                }             else{
                                retornoSEFAZ = "Não Autorizado";
                }
     }


                for (int i = 0; i < nodeListProtocolo.getLength(); i++) {
                       Element element = (Element)nodeListProtocolo.item(i);
                       // Protocol numbers accumulate with a trailing newline each, so nProt keeps
                       // that newline even when there is a single protocol.
                       protocolo = protocolo + element.getTextContent() + "\n";
                       nProt = protocolo;		
       }
                System.out.println(XMLRetorno);
           // `Resultado` is set only after all lookups finish, so a parse failure leaves it empty.
           Resultado = respostaSefaz;
         } catch(Exception ex) {
            // Failures are shown in a dialog and not rethrown; callers see only the fields'
            // current values.
            JOptionPane.showMessageDialog(null, "Erro na Consulta da NF-e -> " + ex.toString());				
        }
    }
               
    public String retornaResultado(){
          return Resultado;
     }
    public String retornaResultadoSEFAZ(){
            return retornoSEFAZ;
     }
    public String retornoXML(){
            return XMLRetorno;
    }
    public String retornonProt(){
            return nProt;
    }
    
    public String retorno_cStat(){
			return cStat;
    }
}
