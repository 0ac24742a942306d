/*
 * Posts an already signed event XML to the event reception URL configured for the model found in
 * its access key, over TLS with the certificate unlocked by pin. The raw reply is saved through
 * Class_Verifica_Gerar_XML before it is parsed. Its cStat then decides between storing Autorizado
 * with the protocol number, or storing xMotivo and showing it. RetornoSefaz is static and shared
 * by every instance, while nProt belongs to the instance.
 */
package nfe;

import Gerar_XML_GID.Class_Verifica_Gerar_XML;

import br.inf.portalfiscal.nfe_4.wsdl.NFeRecepcaoEvento4Stub;

import java.io.StringReader;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Envia o XML assinado de um evento (cancelamento) ao serviço de recepção de eventos da SEFAZ do
 * modelo da nota, com o certificado digital, e guarda o resultado: "Autorizado" quando o evento
 * foi registrado (cStat 135, 136 ou 155), senão o motivo.
 */
public class Class_Envia_XML_Evento_NFe {

    public static String RetornoSefaz = "";
    private String nProt = "";

    public void Envio(String xml, char[] pin, String tipo) {
        // Both results are cleared first, so a call that fails leaves them empty instead of
        // holding the previous outcome.
        RetornoSefaz = "";
        nProt = "";
        try {
            // 7 is the length of the opening chNFe tag. A missing tag makes the bounds invalid,
            // and the exception lands in the catch below.
            String chave = xml.substring(xml.indexOf("<chNFe>") + 7, xml.indexOf("</chNFe>"));
            // Positions 20 and 21 of the key hold the model, such as 55. Slot 5 of the
            // configuration row is the NFE_RECEPCAO_EVENTO URL.
            String url = Class_Web_Service.Configuracao(chave.substring(20, 22))[5];
            // Registered in HttpClient's global registry, so https connections made through
            // HttpClient afterwards present this certificate.
            Protocol.registerProtocol("https", new Protocol("https", SocketFactoryDinamico.Do_Certificado(String.valueOf(pin)), 443));

            NFeRecepcaoEvento4Stub.NfeDadosMsg dados = new NFeRecepcaoEvento4Stub.NfeDadosMsg();
            dados.setExtraElement(AXIOMUtil.stringToOM(xml));
            String retorno = new NFeRecepcaoEvento4Stub(url).nfeRecepcaoEvento(dados).getExtraElement().toString();
            new Class_Verifica_Gerar_XML().Gerar_XML_GID("RETORNO_EVENTO", retorno, "Retorno_Evento_" + tipo);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(retorno)));
            // O resultado do evento fica em retEvento/infEvento; sem ele, o do lote.
            Element resultado = doc.getElementsByTagName("retEvento").getLength() > 0
                    ? (Element) doc.getElementsByTagName("retEvento").item(0) : doc.getDocumentElement();
            String cStat = resultado.getElementsByTagName("cStat").item(0).getTextContent().trim();
            if (cStat.equals("135") || cStat.equals("136") || cStat.equals("155")) {
                RetornoSefaz = "Autorizado";
                nProt = resultado.getElementsByTagName("nProt").item(0).getTextContent().trim();
            } else {
                RetornoSefaz = resultado.getElementsByTagName("xMotivo").item(0).getTextContent();
                JOptionPane.showMessageDialog(null, "Evento de " + tipo + " não registrado na SEFAZ: " + cStat + " - " + RetornoSefaz);
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Erro no Envio do Evento da NF-e -> " + e.toString());
        }
    }

    public String retornoSefaz() {
        return RetornoSefaz;
    }

    public String retornaNProt() {
        return nProt;
    }
}
