/*
 * Builds a stock-search request from the given filters, signs it, records it, sends it over SOAP
 * to the service address stored in the database, and loads the returned items into the shared
 * static armazena_produtos holder. The constructor opens one Firebird connection and Statement
 * that every query of the instance reuses. Pesquisar_Estoque_Gid marshals the request with JAXB
 * and wraps it in a SOAP envelope. It then signs the envelope with the PIN read from
 * TIPO_CERTIFICADO_DIGITAL, sets JVM-wide TLS properties for the Windows certificate store, and
 * hands off to Envia_XML_GID. Envia_XML_GID posts the envelope, saves and parses the reply, and
 * either shows an error dialog or copies each ESTOQUE element's fields, calling Apta_Reposicao to
 * decide how part names are cleaned.
 */
package GID_Pesquisar_Estoque;

import Assinatura_XML_GID.Assinatura_XML_GID_2;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import Depuracao.Erros;

import Estoque.Array_Armazena_Produtos;

import GID_Cabecalho.Class_Cabecalho_GID;

import Gerar_XML_GID.Class_Verifica_Gerar_XML;

import Main.Menu_Principal;

import com.procergs.cdv.remote.InfPesquisarEstoque;
import com.procergs.cdv.remote.ObjectFactory;
import com.procergs.cdv.remote.PesquisarEstoqueGid;
import com.procergs.cdv.remote.PesquisarEstoqueParamXML;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;

import javax.swing.JOptionPane;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Class_Pesquisar_Estoque_Gid {
    
    /**
     * One connection and Statement per instance, opened in the constructor and reused by every
     * query here, including Apta_Reposicao. Running a new query on the same Statement closes the
     * ResultSet it returned before, so each query's rows are read before the next query runs.
     */
    private Connection conn = null;
    private Statement stmt = null;
    
    /**
     * Connection settings are copied from Class_Conexao_Banco_de_Dados when the instance is
     * created, so later changes to those static values do not reach an existing instance.
     */
    String databaseURL = Class_Conexao_Banco_de_Dados.local;
    String user = Class_Conexao_Banco_de_Dados.usuario;
    String password = Class_Conexao_Banco_de_Dados.senha;
    String driverName = "org.firebirdsql.jdbc.FBDriver";
    
    /**
     * Static, so every instance and every search writes into the same holder. The setters are
     * called once per returned ESTOQUE element, in a fixed order starting with SetCodigo.
     */
    public static Array_Armazena_Produtos armazena_produtos =new Array_Armazena_Produtos();
    
    /**
     * If the driver or the connection fails, a dialog is shown and stmt stays null, so any later
     * search on this instance returns at once, with nothing sent.
     */
    public Class_Pesquisar_Estoque_Gid() {
        try {
            // Loading the Firebird driver class registers it with DriverManager before
            // getConnection looks for a driver that accepts the URL.
            Class.forName(driverName);
            this.conn = DriverManager.getConnection(this.databaseURL, this.user, this.password);
            this.stmt = this.conn.createStatement();
        } catch (ClassNotFoundException | SQLException e) {
            JOptionPane.showMessageDialog(null, e.toString());
        }
    }
    
    public void Pesquisar_Estoque_Gid(String nome, String marca, String modelo, String ano, String placa, String codigo_nota, String chassi, String ultimo_item_pesquisado){
        if (this.stmt == null) {
            return;
        }
        try {
        System.out.println(nome);
        InfPesquisarEstoque inf_estoque = new InfPesquisarEstoque();
        // The header block comes from Class_Cabecalho_GID on every call. The part name is always
        // set, even when blank. Each optional filter below is set only when it has non-whitespace
        // text, so a value of "  " leaves that element out of the request.
        inf_estoque.setCDV(Class_Cabecalho_GID.Cabecalho_GID());
        inf_estoque.setNOMEPECA(nome);
            if (marca.trim().length() > 0){
                inf_estoque.setNOMEMARCA(marca);
            }
            if (modelo.trim().length() > 0){
                inf_estoque.setNOMEMODELO(modelo);
            }
            if (ano.trim().length() > 0){
                inf_estoque.setANOMODELO(ano);
            }
            if (placa.trim().length() > 0){
                inf_estoque.setPLACAVEICULO(placa);
            }
            if (codigo_nota.trim().length() > 0){
                inf_estoque.setCODNOTA(codigo_nota);
            }
            if (chassi.trim().length() > 0){
                inf_estoque.setCHASSIVEICULO(chassi);
            }
                // ultimo_item_pesquisado must be a decimal long such as "0", which parses to 0L.
                // An empty or non-numeric value throws NumberFormatException, which the catch
                // below turns into a dialog before anything is signed or sent.
                inf_estoque.setULTIMOITEMPESQUISADO(Long.parseLong(ultimo_item_pesquisado));
        PesquisarEstoqueGid pesquisar_gid = new PesquisarEstoqueGid();
        PesquisarEstoqueParamXML pesquisar = new PesquisarEstoqueParamXML();
        // Builds the object tree root-down: the filters go into the param object with id "CDV",
        // and that object goes into the root that is marshalled.
        pesquisar.setId("CDV");
        pesquisar.setInfPesquisarEstoque(inf_estoque);
        pesquisar_gid.setPESQUISARESTOQUE(pesquisar);

        JAXBContext context = JAXBContext.newInstance(PesquisarEstoqueGid.class);

        Marshaller marshaller = context.createMarshaller();

        ObjectFactory factory = new ObjectFactory();
        // Wrapping the root through ObjectFactory as a JAXBElement supplies the element name the
        // marshaller needs for the root tag.
        JAXBElement<PesquisarEstoqueGid> element = factory.createPesquisarEstoqueGid(pesquisar_gid);

        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
        // JAXB_FRAGMENT suppresses the XML declaration, so the output can be dropped straight into
        // the SOAP Body below. Formatted output is off, so no indentation whitespace is added.
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        StringWriter sw = new StringWriter();
        marshaller.marshal(element, sw);
        String xml = sw.toString();

        StringBuilder soapMessage = new StringBuilder();

        // The envelope is assembled as plain text with the marshalled fragment as the only Body
        // content. This full string, declaration included, is what gets signed next.
        soapMessage.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:rem=\"http://remote.cdv.procergs.com/\" xmlns:xd=\"http://www.w3.org/2000/09/xmldsig#/\">")
                .append("<soapenv:Header/>")
                .append("<soapenv:Body>")
                .append(xml)
                .append("</soapenv:Body>")
                .append("</soapenv:Envelope>");
                
                
        String xml_assinado = "";
        
        String senha_pin = "";
        // Only the first row of TIPO_CERTIFICADO_DIGITAL is used. With no row, senha_pin and
        // xml_assinado stay empty, and that empty string is what is recorded and passed on to
        // Envia_XML_GID.
        String sql = "SELECT * FROM TIPO_CERTIFICADO_DIGITAL";
        ResultSet rs = this.stmt.executeQuery(sql);
        if (rs.next()) {
            senha_pin = rs.getString("SENHA_PIN");
            Assinatura_XML_GID_2 assinar = new Assinatura_XML_GID_2();
            // Assina_XML gets the PIN, the whole envelope and the tag name "PESQUISAR_ESTOQUE".
            // Its returned text replaces the unsigned envelope from here on.
            xml_assinado = assinar.Assina_XML(senha_pin, soapMessage.toString(), "PESQUISAR_ESTOQUE");
              
        }
        
        Class_Verifica_Gerar_XML gerar_xml = new Class_Verifica_Gerar_XML();
        // The signed request is stored under the type ENVIO_PESQUISA before sending; Envia_XML_GID
        // stores the reply the same way under RETORNO_PESQUISA.
        gerar_xml.Gerar_XML_GID("ENVIO_PESQUISA", xml_assinado, "Envio_Pesquisa_Estoque");
         
                
                    String arquivoCacertsGeradoTodosOsEstados="NFeCacerts";

                    // Opens the current Windows user's certificate store through the SunMSCAPI
                    // provider. load(null, null) opens it because this store needs no file or
                    // password.
                    KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");

                    ks.load(null, null);
                    Enumeration<String> aliasesEnum = ks.aliases();
                    // alias starts as Menu_Principal.CERTIFICADO_DIGITAL but is overwritten by
                    // each alias visited. With an empty store it keeps that value, and when no
                    // entry holds a key it ends as the last alias enumerated.
                    String alias = Menu_Principal.CERTIFICADO_DIGITAL;
                    // uses the first alias in the Windows store that holds a private key
                    while (aliasesEnum.hasMoreElements()) {
                        alias = aliasesEnum.nextElement();
                        if (ks.isKeyEntry(alias)) {
                           break;
                        }
                    }

                        // These are JVM-wide system properties, so they apply to every later TLS
                        // connection in the process, not only this search. The client key comes
                        // from the Windows store under the chosen alias. Trust comes from the JKS
                        // file NFeCacerts, which is resolved against the working directory because
                        // the name has no path.
                        System.setProperty("java.protocol.handler.pkgs","com.sun.net.ssl.internal.www.protocol");
                        Security.addProvider(new Provider());   
                        System.setProperty("javax.net.ssl.keyStoreProvider","SunMSCAPI");
                        System.setProperty("javax.net.ssl.keyStoreType", "Windows-MY");
                        // Clearing first drops any keystore file, password or truststore left set
                        // by an earlier call, before the values for this call are written.
                        System.clearProperty("javax.net.ssl.keyStore");
                        System.clearProperty("javax.net.ssl.keyStorePassword");
                        System.clearProperty("javax.net.ssl.trustStore");
                        System.setProperty("javax.net.ssl.keyStoreAlias", alias);
                        System.setProperty("javax.net.ssl.keyStorePassword", senha_pin);
                        System.setProperty("javax.net.ssl.trustStoreType","JKS");
                        System.setProperty("javax.net.ssl.trustStore", arquivoCacertsGeradoTodosOsEstados);
                        
        String web_service;
        String sql_web_service = "SELECT * FROM WEB_SERVICE_GID";
        // Only the first row of WEB_SERVICE_GID is read, and its WEB_SERVICE column is the full
        // endpoint URL passed to Envia_XML_GID. With an empty table next() returns false, and
        // getString then raises SQLException, handled by the catch below.
        ResultSet web = stmt.executeQuery(sql_web_service);
        web.next();
        web_service = web.getString("WEB_SERVICE");
        Envia_XML_GID(xml_assinado, web_service);

        }
        catch (NumberFormatException | JAXBException | SQLException | KeyStoreException | NoSuchProviderException | IOException | NoSuchAlgorithmException | CertificateException e) {
            // Any checked failure while building, signing or configuring ends here with a dialog.
            // Envia_XML_GID is the last step and handles its own errors, so a request that reaches
            // this catch was never sent.
            JOptionPane.showMessageDialog(null, e.toString());
        }   
        
    }
    
    /**
     * Posts the signed envelope as a SOAP 1.1 message to urlAddress and waits for the reply. The
     * reply is read with a fixed order of checks: a COD_ERRO element wins, then a NOME_STATUS
     * element, then a SOAP faultstring. When none is present, nothing is shown and nothing is
     * loaded. The inner catch handles transport and parsing failures; the outer one only a failure
     * to create the factory.
     */
    private void Envia_XML_GID(String envelope, String urlAddress) {
        try{
            MessageFactory factory = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
            try {
                MimeHeaders header = new MimeHeaders();
                header.addHeader("content-type", "text/xml; charset=UTF-8");

                System.out.println("estoque 1");
                System.out.println("estoque header "+header);
                System.out.println("estoque envelope "+envelope);
                // The message is built from the UTF-8 bytes of the signed string, matching the
                // charset declared in the content-type header.
                SOAPMessage message = factory.createMessage(header, new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8)));

                SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
                SOAPConnection con = soapConnectionFactory.createConnection();
                System.out.println("estoque 2");
                URL url = new URL(urlAddress);
                System.out.println("estoque 3");
                System.out.println("estoque message "+message);
                System.out.println("estoque url "+url);
                // call blocks until the reply arrives and returns it as a SOAPMessage.
                SOAPMessage res = con.call(message, url);
                System.out.println("estoque 4");
                ByteArrayOutputStream in = new ByteArrayOutputStream();
                message.writeTo(in);
                System.out.println("estoque 5");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                res.writeTo(out);
                System.out.println("estoque 6");
                Class_Verifica_Gerar_XML gerar_xml = new Class_Verifica_Gerar_XML();
                // The raw reply is saved before parsing, so it is kept even when parsing or the
                // checks below fail.
                gerar_xml.Gerar_XML_GID("RETORNO_PESQUISA", out.toString("UTF-8"), "Retorno_Pesquisa_Estoque");
                System.out.println("estoque 7");
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // The parser rejects any DOCTYPE and does not expand entity references. It is not
                // namespace-aware, so getElementsByTagName below matches literal tag names among
                // all descendants. Unprefixed names such as COD_ERRO or faultstring therefore
                // match only when the reply writes them without a prefix.
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                docBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(new InputSource(new StringReader(out.toString("UTF-8"))));
                System.out.println("estoque 8");
                System.out.println("Retorno Consulta Estoque -> " + out.toString("UTF-8"));
                
                NodeList faultstring = doc.getDocumentElement().getElementsByTagName("faultstring");
                System.out.println("estoque 9");
                NodeList nodeList_erro = doc.getDocumentElement().getElementsByTagName("COD_ERRO");
                NodeList nodeList_nome_erro = doc.getDocumentElement().getElementsByTagName("NOME_ERRO");
                System.out.println("estoque 10");
                NodeList nodeList_codigo_status = doc.getDocumentElement().getElementsByTagName("COD_STATUS");
                NodeList nodeList_status = doc.getDocumentElement().getElementsByTagName("NOME_STATUS");
                System.out.println("estoque 11");
                

                NodeList nodeList_tag = doc.getDocumentElement().getElementsByTagName("ESTOQUE");   
                System.out.println("estoque 12");
                
                // A COD_ERRO anywhere in the reply takes precedence, and the dialog shows the text
                // of the first NOME_ERRO. Mensagen_Erro is set before the modal dialog is created
                // and shown.
                if (nodeList_erro.getLength() > 0) {
                    Element erro = (Element) nodeList_nome_erro.item(0);
                            Erros.Mensagen_Erro = ("Erro no Arquivo XML de Pesquisar Estoque: "
                                    + "\nMotivo: " + erro.getTextContent() + "");
                            Erros erros = new Erros(null, true);
                            erros.setVisible(true);
                } else{
                    if (nodeList_status.getLength() > 0) {
                            Element stats = (Element) nodeList_codigo_status.item(0);
                            Element msgn_stats = (Element) nodeList_status.item(0);
                            // Only COD_STATUS 1 loads items, and any other number shows
                            // NOME_STATUS. A non-numeric code raises NumberFormatException,
                            // handled by the inner catch. Only the first COD_STATUS and
                            // NOME_STATUS are read, even if the reply holds more.
                            if (Integer.parseInt(stats.getTextContent()) == 1) {
                                for (int i = 0; i < nodeList_tag.getLength(); i++) {
                                    
                                    Element elemento = (Element) nodeList_tag.item(i);
                                    // Parsing SITUACAO_PECA means a non-numeric value throws
                                    // NumberFormatException here, ending the loop with the items
                                    // before it already stored in the holder.
                                    Integer situacao_peca = Integer.parseInt(elemento.getElementsByTagName("SITUACAO_PECA").item(0).getTextContent());
                                    armazena_produtos.SetCodigo(elemento.getElementsByTagName("COD_ESTOQUE").item(0).getTextContent());
                                    // Apta_Reposicao runs a database query each time it is called,
                                    // so each element triggers two queries: one for this log line
                                    // and one in the name branch below.
                                    System.out.println("Apta_Reposicao() " +Apta_Reposicao());
                                    // The name is NOME_PECA with any U+0093 character removed and
                                    // trimmed. When NOME_ORIGINARIO exists, " / " and that
                                    // element's text, also without U+0093, are appended. When
                                    // Apta_Reposicao returns "S", a fixed bracketed marker is also
                                    // removed after the trim. Example: NOME_PECA "Filtro " and
                                    // NOME_ORIGINARIO "ABC" give "Filtro / ABC". "Filtro" followed
                                    // by a space and the marker becomes "Filtro " with that space
                                    // kept, since the trim runs before the removal.
                                    if (elemento.getElementsByTagName("NOME_ORIGINARIO").item(0) != null) {
                                        System.out.println("nome "+elemento.getElementsByTagName("NOME_PECA").item(0).getTextContent());
                                        if (Apta_Reposicao().equals("S")) {
                                            armazena_produtos.SetNome(elemento.getElementsByTagName("NOME_PECA").item(0).getTextContent().replace("\u0093","").trim().replace("[ N\u00e3o apta \u00e0 reposi\u00e7\u00e3o ]", "")+" / "+elemento.getElementsByTagName("NOME_ORIGINARIO").item(0).getTextContent().replace("\u0093",""));
                                        } else {
                                            armazena_produtos.SetNome(elemento.getElementsByTagName("NOME_PECA").item(0).getTextContent().replace("\u0093","").trim()+" / "+elemento.getElementsByTagName("NOME_ORIGINARIO").item(0).getTextContent().replace("\u0093",""));
                                        }
                                    } else {
                                        System.out.println("2");
                                        if (Apta_Reposicao().equals("S")) {
                                            armazena_produtos.SetNome(elemento.getElementsByTagName("NOME_PECA").item(0).getTextContent().replace("\u0093","").trim().replace("[ N\u00e3o apta \u00e0 reposi\u00e7\u00e3o ]", ""));
                                        } else {
                                            armazena_produtos.SetNome(elemento.getElementsByTagName("NOME_PECA").item(0).getTextContent().replace("\u0093","").trim());
                                        }
                                    }
                                        // These five tags are read straight from item(0), so every
                                        // ESTOQUE element must contain them. The tags below are
                                        // optional and fall back to an empty string, so the holder
                                        // receives a value for each field.
                                        armazena_produtos.SetMarca(elemento.getElementsByTagName("NOME_MARCA").item(0).getTextContent());
                                        armazena_produtos.SetModelo(elemento.getElementsByTagName("NOME_MODELO").item(0).getTextContent());
                                        armazena_produtos.SetSituacao_Peca(elemento.getElementsByTagName("SITUACAO_PECA").item(0).getTextContent());
                                        armazena_produtos.SetPeca_Acoplada(elemento.getElementsByTagName("PECA_ACOPLADA").item(0).getTextContent());
                                        armazena_produtos.SetTipo_Veiculo(elemento.getElementsByTagName("TXT_TIPO_VEICULO").item(0).getTextContent());
                                        if (elemento.getElementsByTagName("COD_NOTA").item(0) != null) {
                                            armazena_produtos.SetCodigo_Nota(elemento.getElementsByTagName("COD_NOTA").item(0).getTextContent());
                                        } else {
                                            armazena_produtos.SetCodigo_Nota("");
                                        }
                                        if (elemento.getElementsByTagName("ANO_MODELO").item(0) != null) {
                                            armazena_produtos.SetAno(elemento.getElementsByTagName("ANO_MODELO").item(0).getTextContent());
                                        } else {
                                            armazena_produtos.SetAno("");
                                        }
                                        if (elemento.getElementsByTagName("PLACA_VEICULO").item(0) != null) {
                                            armazena_produtos.SetPlaca(elemento.getElementsByTagName("PLACA_VEICULO").item(0).getTextContent());
                                        } else {
                                            armazena_produtos.SetPlaca("");
                                        }
                                        if (elemento.getElementsByTagName("NRO_GRUPO").item(0) != null) {
                                            armazena_produtos.SetGrupo(elemento.getElementsByTagName("NRO_GRUPO").item(0).getTextContent());
                                        } else {
                                            armazena_produtos.SetGrupo("");
                                        }
                                        if (elemento.getElementsByTagName("OBSERVACAO").item(0) != null) {
                                            armazena_produtos.SetObservacoes(elemento.getElementsByTagName("OBSERVACAO").item(0).getTextContent());
                                        } else {
                                            armazena_produtos.SetObservacoes("");
                                        }
                                        if (elemento.getElementsByTagName("CHASSI_VEICULO").item(0) != null) {
                                            armazena_produtos.SetChassi(elemento.getElementsByTagName("CHASSI_VEICULO").item(0).getTextContent());
                                        } else {
                                            armazena_produtos.SetChassi("");
                                        }
                                }
                            } else {
                                Erros.Mensagen_Erro = ("Erro no Arquivo XML de Pesquisar Estoque: "
                                                + "\nMotivo: " + msgn_stats.getTextContent() + "");
                                        Erros erros = new Erros(null, true);
                                        erros.setVisible(true);
                            }
                        }else{
                            if (faultstring.getLength() > 0) {
                                Element erro = (Element) faultstring.item(0);
                                Erros.Mensagen_Erro = ("Erro no Arquivo XML de Pesquisar Estoque: "
                                        + "\nMotivo: " + erro.getTextContent() + "");
                                Erros erros = new Erros(null, true);
                                erros.setVisible(true);
                            }

                        }
                }
            }catch (IOException | SOAPException | UnsupportedOperationException | ParserConfigurationException | SAXException | DOMException | NumberFormatException ex) {
                System.out.println("estoque erro");
                ex.printStackTrace();

                // An exception whose text exactly matches the host-only SOAPException message is
                // shown as a temporary-unavailability notice. Any other failure shows its own
                // text, with the SOAPException class prefix replaced.
                if (ex.toString().equals("javax.xml.soap.SOAPException: secweb.procergs.com.br")) {
                    JOptionPane.showMessageDialog(null, "O sistema GID est\u00e1 momentaneamente indispon\u00edvel! Tente novamente em alguns instantes!");
                } else {
                    JOptionPane.showMessageDialog(null, ex.toString().replace("javax.xml.soap.SOAPException: ", "Erro -> "));
                }

            }
        } catch (SOAPException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, ex.toString().replace("javax.xml.soap.SOAPException: ", "Erro -> "));
        }
    }

    /**
     * Returns "S" only when the first row of MSGM_GID has APTA_REPOSICAO equal to "S". It returns
     * "N" when there is no row, the value differs, or a failure occurs; a failure, including a
     * null column value, also shows a dialog. It shares stmt with the rest of the class, so
     * calling it closes any ResultSet still open on that Statement.
     */
    public String Apta_Reposicao() {
        String info = "N";
        try {
            
            String sql = "SELECT * FROM MSGM_GID";
            
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                if (rs.getString("APTA_REPOSICAO").equals("S")) {
                    info = "S";
                }
            }

        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.toString());
        }

        return info;
    }

}
