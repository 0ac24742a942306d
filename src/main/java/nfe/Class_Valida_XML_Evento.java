package nfe;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

/**
 * Valida o XML assinado do evento de cancelamento contra o esquema esquemas/envEventoCancNFe.xsd
 * (que exige a assinatura depois de cada infEvento).
 */
public class Class_Valida_XML_Evento {

    /**
     * Static: holds the result of the most recent validation, across all instances.
     */
    public static String msgn = "";

    /**
     * Never throws. Success, or the first validation error found, is reported through msgn.
     */
    public void valida(String xml) {
        try {
            SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(Class_Valida_XML_Evento.class.getResource("/esquemas/envEventoCancNFe.xsd"))
                    .newValidator().validate(new StreamSource(new StringReader(xml)));
            msgn = "XML Validado com Sucesso";
        } catch (Exception e) {
            msgn = "Erro na validação do XML do evento: " + e.getMessage();
        }
    }

    public String rotornaInfo() {
        return msgn;
    }
}
