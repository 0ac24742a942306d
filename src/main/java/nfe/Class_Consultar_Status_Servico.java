/*
 * Checks whether the SEFAZ status service reports itself as operating: for NF-e when nfe is true,
 * for NFC-e otherwise. It reloads the chosen model's state, environment and status URL from the
 * database and reads the certificate PIN. It then posts a hand-built SOAP 1.2 consStatServ over a
 * client-certificate TLS connection and reads cStat from the reply. Every failure along the way,
 * including network and parsing errors, ends as false.
 */
package nfe;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.w3c.dom.Document;

/**
 * Consulta o status do serviço da SEFAZ (consStatServ) com o certificado digital do repositório do
 * Windows; em operação quando o retorno traz cStat 107.
 */
public class Class_Consultar_Status_Servico {

    public boolean Status_Servico(boolean nfe) {
        String url;
        String cUF;
        String tpAmb;
        if (nfe) {
            Class_Web_Service web_service = new Class_Web_Service();
            // Estado and Sefaz each run their own query, filling the static fields that are read
            // right after.
            web_service.Estado();
            web_service.Sefaz();
            url = Class_Web_Service.NfeStatusServico;
            cUF = Class_Web_Service.CodigoEstado;
            tpAmb = Class_Web_Service.Ambiente;
        } else {
            Class_Web_Service_NFCe.Estado();
            Class_Web_Service_NFCe.Sefaz();
            url = Class_Web_Service_NFCe.NfeStatusServico;
            cUF = Class_Web_Service_NFCe.CodigoEstado;
            tpAmb = Class_Web_Service_NFCe.Ambiente;
        }
        try {
            String senha_pin = "";
            try (Connection conn = DriverManager.getConnection(Class_Conexao_Banco_de_Dados.local, Class_Conexao_Banco_de_Dados.usuario, Class_Conexao_Banco_de_Dados.senha);
                    Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT * FROM TIPO_CERTIFICADO_DIGITAL")) {
                // Only the first row's SENHA_PIN is used; with no row the PIN stays empty.
                if (rs.next()) {
                    senha_pin = rs.getString("SENHA_PIN");
                }
            }
            // A conexão usa o seu próprio protocolo https, sem mexer no SSL padrão da JVM que o GID usa.
            SocketFactoryDinamico socketFactory = SocketFactoryDinamico.Do_Certificado(senha_pin);
            URL endereco = new URL(url);
            HttpClient cliente = new HttpClient();
            // Sets a ten-second limit for opening the connection. SocketFactoryDinamico receives
            // this value through HttpConnectionParams when it connects.
            cliente.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
            cliente.getHostConfiguration().setHost(endereco.getHost(), endereco.getPort() == -1 ? 443 : endereco.getPort(),
                    new Protocol("https", socketFactory, 443));
            PostMethod post = new PostMethod(endereco.getPath());
            // tpAmb and cUF are copied straight from the configuration row, so a null value
            // appears as the text null inside the envelope.
            String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
                    + "<nfeDadosMsg xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/NFeStatusServico4\">"
                    + "<consStatServ versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><tpAmb>" + tpAmb + "</tpAmb><cUF>" + cUF
                    + "</cUF><xServ>STATUS</xServ></consStatServ></nfeDadosMsg></soap12:Body></soap12:Envelope>";
            post.setRequestEntity(new StringRequestEntity(envelope, "application/soap+xml", "utf-8"));
            cliente.executeMethod(post);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc;
            try (InputStream in = post.getResponseBodyAsStream()) {
                doc = factory.newDocumentBuilder().parse(in);
            } finally {
                // Releasing in finally returns the connection even when parsing fails.
                post.releaseConnection();
            }
            // The factory is not namespace aware, so this matches the literal tag name cStat. The
            // result is true only when the first such element reads 107 after trimming.
            return doc.getElementsByTagName("cStat").getLength() > 0
                    && doc.getElementsByTagName("cStat").item(0).getTextContent().trim().equals("107");
        } catch (Exception e) {
            // Sem resposta do serviço: fora de operação.
            e.printStackTrace();
            return false;
        }
    }
}
