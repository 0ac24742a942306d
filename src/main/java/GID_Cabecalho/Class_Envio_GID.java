/*
 * Sends one GID request and interprets the reply. Itens_Reserva turns the RESERVA_ESTOQUE rows of
 * a key into the ITEM list that request classes put in their payload. Enviar wraps the marshalled
 * payload in a hand-built SOAP 1.1 envelope, signs it and saves a copy. It then sets the JVM-wide
 * SSL properties, posts the envelope to the endpoint read from WEB_SERVICE_GID, saves the reply
 * and checks it. The result is true only for COD_STATUS 1. nome_status keeps the status name for
 * the caller, and mostrar_erros decides whether failures open dialogs.
 */
package GID_Cabecalho;

import Assinatura_XML_GID.Assinatura_XML_GID_2;
import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;
import Depuracao.Erros;
import Gerar_XML_GID.Class_Verifica_Gerar_XML;
import Main.Menu_Principal;

import com.procergs.cdv.remote.ItemXML;
import com.procergs.cdv.remote.ItensXML;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JOptionPane;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Envio de um pedido ao GID como nas classes do GID: o pedido em JAXB vai num envelope SOAP 1.1,
 * assinado com o PIN de TIPO_CERTIFICADO_DIGITAL, gravado em Xmls_GID/ e enviado com o certificado
 * do repositório do Windows ao endereço de WEB_SERVICE_GID. A resposta é tratada na mesma ordem:
 * COD_ERRO, COD_STATUS (1 é sucesso), faultstring; os erros vão para a janela Erros.
 */
public class Class_Envio_GID {

    /** NOME_STATUS da última resposta. */
    public String nome_status = "";
    /** Falso para não mostrar erros (consultas feitas em segundo plano). */
    public boolean mostrar_erros = true;

    /** Itens de RESERVA_ESTOQUE da chave (e do operador, quando informado) para o pedido. */
    public static ItensXML Itens_Reserva(String chave, String codigo_operador) throws SQLException {
        // One ITEM is added per matching row, so a key with no reservations yields an empty ITENS
        // list.
        ItensXML itens = new ItensXML();
        try (Connection conn = DriverManager.getConnection(Class_Conexao_Banco_de_Dados.local, Class_Conexao_Banco_de_Dados.usuario, Class_Conexao_Banco_de_Dados.senha);
                PreparedStatement ps = conn.prepareStatement("SELECT * FROM RESERVA_ESTOQUE WHERE R_CHAVE_NFE=?"
                        + (codigo_operador == null ? "" : " AND R_CODIGO_OPERADOR=?"))) {
            // The key is trimmed only for the query.
            ps.setString(1, chave.trim());
            if (codigo_operador != null) {
                ps.setString(2, codigo_operador);
            }
            try (ResultSet res = ps.executeQuery()) {
                while (res.next()) {
                    ItemXML item = new ItemXML();
                    // The product code is trimmed and parsed as a long. A non-numeric code throws
                    // NumberFormatException, which the cancel and confirm classes catch.
                    item.setCODESTOQUE(Long.parseLong(res.getString("R_CODIGO_PRODUTO").trim()));
                    itens.getITEM().add(item);
                }
            }
        }
        return itens;
    }

    /**
     * tag names the element that is signed and the saved files' tags, nome is the file-name
     * suffix, and titulo appears in error messages.
     */
    public boolean Enviar(JAXBElement<?> pedido, String tag, String nome, String titulo) {
        try (Connection conn = DriverManager.getConnection(Class_Conexao_Banco_de_Dados.local, Class_Conexao_Banco_de_Dados.usuario, Class_Conexao_Banco_de_Dados.senha);
                Statement stmt = conn.createStatement()) {
            // The JAXB context is built from the payload's declared type, so one method serves
            // every request class.
            Marshaller marshaller = JAXBContext.newInstance(pedido.getDeclaredType()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
            // Fragment mode leaves out the XML declaration, so the marshalled text can sit
            // directly inside the SOAP Body.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            StringWriter sw = new StringWriter();
            marshaller.marshal(pedido, sw);
            String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:rem=\"http://remote.cdv.procergs.com/\">"
                    + "<soapenv:Header/><soapenv:Body>" + sw + "</soapenv:Body></soapenv:Envelope>";

            // The PIN comes from the first row of TIPO_CERTIFICADO_DIGITAL and stays empty when
            // the table has no rows.
            String senha_pin = "";
            try (ResultSet rs = stmt.executeQuery("SELECT * FROM TIPO_CERTIFICADO_DIGITAL")) {
                if (rs.next()) {
                    senha_pin = rs.getString("SENHA_PIN");
                }
            }
            // The element named by tag carries Id "CDV" in the request classes, and that Id
            // becomes the signature's reference.
            String xml_assinado = new Assinatura_XML_GID_2().Assina_XML(senha_pin, envelope, tag);
            Class_Verifica_Gerar_XML gerar_xml = new Class_Verifica_Gerar_XML();
            // The copy goes to Xmls_GID/Envio_<nome>.xml and replaces the copy from any earlier
            // call with the same name.
            gerar_xml.Gerar_XML_GID("ENVIO_" + tag, xml_assinado, "Envio_" + nome);

            // Certificado do cliente e truststore da conexão SSL, como nas classes do GID.
            System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
            // These properties are process-wide and are set again on every call, so they apply to
            // every later SSL connection in the JVM. The keyStore path is cleared because the
            // Windows-MY store is opened without a file, and the alias is set only when one was
            // chosen.
            Security.addProvider(new Provider());
            System.setProperty("javax.net.ssl.keyStoreProvider", "SunMSCAPI");
            System.setProperty("javax.net.ssl.keyStoreType", "Windows-MY");
            System.clearProperty("javax.net.ssl.keyStore");
            System.setProperty("javax.net.ssl.keyStorePassword", senha_pin);
            if (Menu_Principal.CERTIFICADO_DIGITAL != null) {
                System.setProperty("javax.net.ssl.keyStoreAlias", Menu_Principal.CERTIFICADO_DIGITAL);
            }
            System.setProperty("javax.net.ssl.trustStoreType", "JKS");
            // This relative path resolves against the working directory.
            System.setProperty("javax.net.ssl.trustStore", "NFeCacerts");

            String web_service;
            try (ResultSet web = stmt.executeQuery("SELECT * FROM WEB_SERVICE_GID")) {
                // The first row is used without checking next(). An empty table makes getString
                // throw, and the exception ends in the catch below.
                web.next();
                web_service = web.getString("WEB_SERVICE");
            }
            MimeHeaders header = new MimeHeaders();
            header.addHeader("content-type", "text/xml; charset=UTF-8");
            SOAPMessage message = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL)
                    .createMessage(header, new ByteArrayInputStream(xml_assinado.getBytes(StandardCharsets.UTF_8)));
            SOAPMessage res = SOAPConnectionFactory.newInstance().createConnection().call(message, new URL(web_service));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            res.writeTo(out);
            // The raw reply is saved as Xmls_GID/Retorno_<nome>.xml before it is interpreted, so
            // it is kept even when parsing fails.
            gerar_xml.Gerar_XML_GID("RETORNO_" + tag, out.toString("UTF-8"), "Retorno_" + nome);

            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The parser is not namespace-aware, so getElementsByTagName matches names exactly as
            // written, prefix included.
            Document doc = docBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(out.toString("UTF-8"))));
            NodeList erro = doc.getElementsByTagName("NOME_ERRO");
            NodeList status = doc.getElementsByTagName("COD_STATUS");
            NodeList faultstring = doc.getElementsByTagName("faultstring");
            // COD_ERRO wins over COD_STATUS, and COD_STATUS wins over a SOAP fault. The message
            // uses the first NOME_ERRO.
            if (doc.getElementsByTagName("COD_ERRO").getLength() > 0) {
                Erros.Mensagen_Erro = "Erro no Arquivo XML de " + titulo + ": \n\nMotivo: " + erro.item(0).getTextContent();
            } else if (status.getLength() > 0) {
                // NOME_STATUS is stored before the code is tested, so the caller sees it on
                // success and on failure alike.
                nome_status = doc.getElementsByTagName("NOME_STATUS").item(0).getTextContent();
                // For example, status "1" returns true at once with no dialog, while "2" falls
                // through to an error message built from the status name.
                if (Integer.parseInt(status.item(0).getTextContent().trim()) == 1) {
                    return true;
                }
                Erros.Mensagen_Erro = "Erro no Arquivo XML de " + titulo + ": \n\nMotivo: " + nome_status;
            } else if (faultstring.getLength() > 0) {
                Erros.Mensagen_Erro = "Erro no Arquivo XML de " + titulo + ": \nMotivo: " + faultstring.item(0).getTextContent();
            } else {
                // A reply with none of the three elements returns false silently.
                return false;
            }
            if (mostrar_erros) {
                new Erros(null, true).setVisible(true);
            }
        } catch (Exception e) {
            // The stack trace is always printed. The dialog, when allowed, shortens the
            // SOAPException prefix to "Erro -> ".
            e.printStackTrace();
            if (mostrar_erros) {
                JOptionPane.showMessageDialog(null, e.toString().replace("javax.xml.soap.SOAPException: ", "Erro -> "));
            }
        }
        return false;
    }
}
