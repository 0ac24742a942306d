/*
 * Queries a remote stock service for one stock code and loads each returned item into a shared
 * product store. The constructor opens a Firebird JDBC connection. Consultar_Estoque_Gid then
 * builds a JAXB request, wraps it in a SOAP 1.1 envelope, signs it with a PIN read from the
 * database and saves the signed copy. It also points the JVM-wide SSL properties at a Windows
 * certificate store entry and reads the endpoint URL from the database. Envia_XML_GID posts the
 * envelope, saves and parses the response, and either reports an error or copies each ESTOQUE
 * element's fields into armazena_produtos. Apta_Reposicao reads a database flag that decides how
 * part names are cleaned, and the static GAMBI flag silences some of the dialogs.
 */
package GID_Consultar_Estoque;

import Assinatura_XML_GID.Assinatura_XML_GID_2;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import Depuracao.Erros;

import Estoque.Array_Armazena_Produtos;

import GID_Cabecalho.Class_Cabecalho_GID;

import Gerar_XML_GID.Class_Verifica_Gerar_XML;

import Main.Menu_Principal;

import com.procergs.cdv.remote.ConsultaEstoqueParamXML;
import com.procergs.cdv.remote.ConsultarEstoqueGid;
import com.procergs.cdv.remote.InfEstoque;
import com.procergs.cdv.remote.ObjectFactory;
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

public class Class_Consultar_Estoque_Gid {

    /**
     * All queries in this class share this one Statement, and under JDBC rules each new
     * executeQuery on it closes the ResultSet it returned before, so results must be read before
     * the next query runs.
     */
    private Connection conn = null;
    private Statement stmt = null;
    /**
     * These initializers run before the constructor body, so the connection uses whatever values
     * the Class_Conexao_Banco_de_Dados statics hold when the instance is created.
     */
    String databaseURL = Class_Conexao_Banco_de_Dados.local;
    String user = Class_Conexao_Banco_de_Dados.usuario;
    String password = Class_Conexao_Banco_de_Dados.senha;
    String driverName = "org.firebirdsql.jdbc.FBDriver";
    
    /**
     * Static, so it is shared by every instance. When true, the catch block of
     * Consultar_Estoque_Gid and the COD_ERRO branch skip their dialogs; the status and SOAP fault
     * dialogs are still shown.
     */
    public static Boolean GAMBI = false;
    /**
     * Static, so every instance and every call writes through the setters of this same object.
     */
    public static Array_Armazena_Produtos armazena_produtos = new Array_Armazena_Produtos();
            
    /**
     * If the driver or connection fails, only a dialog is shown and stmt stays null. Any later
     * query on this instance then returns at once, with nothing sent.
     */
    public Class_Consultar_Estoque_Gid() {
        try {
            Class.forName(driverName);
            conn = DriverManager.getConnection(databaseURL, user, password);
            stmt = conn.createStatement();
        } catch (ClassNotFoundException | SQLException e) {
            JOptionPane.showMessageDialog(null, e.toString());
        }
    }

    /**
     * Pesquisa Estoque <br>
     */
    public void Consultar_Estoque_Gid(String codigo_estoque) {
            // Stays null only when the constructor's connection attempt failed.
            if (stmt == null) {
                return;
            }

            try {
                InfEstoque est = new InfEstoque();
                // Long.parseLong rejects empty or non-numeric input with NumberFormatException,
                // which the catch below reports; for example "00123" is sent as 123.
                est.setCODESTOQUE(Long.parseLong(codigo_estoque));
                est.setCDV(Class_Cabecalho_GID.Cabecalho_GID());  
                
                ConsultaEstoqueParamXML param = new ConsultaEstoqueParamXML();
                param.setId("CDV");
                param.setInfEstoque(est);

                ConsultarEstoqueGid con = new ConsultarEstoqueGid();
                con.setCONSULTARESTOQUE(param);
                
                JAXBContext context = JAXBContext.newInstance(ConsultarEstoqueGid.class);
                Marshaller marshaller = context.createMarshaller();
                // JAXB_FRAGMENT omits the XML declaration so the output can go inside the SOAP
                // Body; unformatted output keeps the fragment on a single line.
                JAXBElement<ConsultarEstoqueGid> element = new ObjectFactory().createConsultarEstoqueGid(con);
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
                marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
                StringWriter sw = new StringWriter();
                marshaller.marshal(element, sw);

                String xml = sw.toString();

                StringBuilder soapMessage = new StringBuilder();
                // The envelope is assembled as text, with the marshalled request as the only child
                // of Body, and the whole string is what gets signed.
                soapMessage.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                        .append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:rem=\"http://remote.cdv.procergs.com/\" xmlns:xd=\"http://www.w3.org/2000/09/xmldsig#/\">")
                        .append("<soapenv:Header/>")
                        .append("<soapenv:Body>")
                        .append(xml)
                        .append("</soapenv:Body>")
                        .append("</soapenv:Envelope>");

                // Only the first row of TIPO_CERTIFICADO_DIGITAL is read; its SENHA_PIN serves
                // both to sign the envelope and, further down, as the SSL key store password.
                String xml_assinado = "";
                String senha_pin = "";
               
                String sql = "SELECT * FROM TIPO_CERTIFICADO_DIGITAL";
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    senha_pin = rs.getString("SENHA_PIN");
                    Assinatura_XML_GID_2 assinar = new Assinatura_XML_GID_2();
                    xml_assinado = assinar.Assina_XML(senha_pin, soapMessage.toString(),"CONSULTAR_ESTOQUE");
                }
                Class_Verifica_Gerar_XML gerar_xml = new Class_Verifica_Gerar_XML();
                // The signed request is handed to Gerar_XML_GID under the ENVIO_CONSULTA kind
                // before it is sent, so it is stored even if the send fails.
                gerar_xml.Gerar_XML_GID("ENVIO_CONSULTA", xml_assinado, "Envio_Consulta_Estoque");

                // A relative file name, so as a trust store path it resolves against the JVM's
                // working directory.
                String arquivoCacertsGeradoTodosOsEstados = "NFeCacerts";

                // Windows-MY through the SunMSCAPI provider exposes the current user's Windows
                // certificate store; load(null, null) is required before aliases can be read, and
                // no file or password is involved. Outside Windows this throws and lands in the
                // catch below.
                KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
                ks.load(null, null);
                //Captura os nomes dos certificados do repositorio
                Enumeration<String> aliasesEnum = ks.aliases();
                //Atribuindo o nome do certificado na variável alias
                String alias = Menu_Principal.CERTIFICADO_DIGITAL;
                //Percorre os certificados do repositorio ate encontrar o primeiro com chave privada
                while (aliasesEnum.hasMoreElements()) {
                    // Each alias overwrites the preset, so the loop ends on the first entry with a
                    // private key, or on the last alias when none has one; the Menu_Principal
                    // value survives only when the store is empty.
                    alias = aliasesEnum.nextElement();
                    if (ks.isKeyEntry(alias)) {
                        break;
                    }
                }

                // Registers the com.sun JSSE provider and its protocol handler package before the
                // SSL properties below are set.
                System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
                Security.addProvider(new Provider());
                
                // These are JVM-wide system properties, so they apply to every later SSL
                // connection in the process. Clearing the file-based key store, password and trust
                // store first drops any values set earlier.
                System.setProperty("javax.net.ssl.keyStoreProvider", "SunMSCAPI");
                System.setProperty("javax.net.ssl.keyStoreType", "Windows-MY");
                System.clearProperty("javax.net.ssl.keyStore");
                System.clearProperty("javax.net.ssl.keyStorePassword");
                System.clearProperty("javax.net.ssl.trustStore");
                System.setProperty("javax.net.ssl.keyStoreAlias", alias);
                System.setProperty("javax.net.ssl.keyStorePassword", senha_pin);
                System.setProperty("javax.net.ssl.trustStoreType", "JKS");
                System.setProperty("javax.net.ssl.trustStore", arquivoCacertsGeradoTodosOsEstados);
                
                // The first row of WEB_SERVICE_GID supplies the endpoint URL; running this query
                // closes the certificate ResultSet, which has already been read.
                ResultSet web = stmt.executeQuery("SELECT * FROM WEB_SERVICE_GID");
                web.next();
                String web_service = web.getString("WEB_SERVICE");

                // Called last, after the signed envelope and all SSL properties are in place.
                Envia_XML_GID(xml_assinado, web_service);
            } catch (NumberFormatException | JAXBException | SQLException | KeyStoreException | NoSuchProviderException | IOException | NoSuchAlgorithmException | CertificateException e) {
            
                // These console lines print on every caught exception, whatever GAMBI holds.
                System.out.println("é aqui");
                System.out.println("GAMBI " + GAMBI);
                if(GAMBI == false)            
                {
                JOptionPane.showMessageDialog(null, e.toString());                
                e.printStackTrace();
                }    
                
            }

       }

    /**
     * Posts the signed envelope to urlAddress and interprets the reply. The outer catch covers
     * only the creation of the MessageFactory; every later failure is handled by the inner catch.
     */
    private void Envia_XML_GID(String envelope, String urlAddress) {
        try {
            MessageFactory factory = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
            try {
                MimeHeaders header = new MimeHeaders();
                header.addHeader("content-type", "text/xml; charset=UTF-8");

                // The envelope bytes are parsed into the message as they are, so the signed
                // content is sent without being rebuilt.
                SOAPMessage message = factory.createMessage(header, new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8)));

                SOAPConnectionFactory conFactory = SOAPConnectionFactory.newInstance();
                SOAPConnection con = conFactory.createConnection();

                URL url = new URL(urlAddress);
                // Blocks until the service replies.
                SOAPMessage res = con.call(message, url);

                ByteArrayOutputStream in = new ByteArrayOutputStream();
                message.writeTo(in);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                res.writeTo(out);

                Class_Verifica_Gerar_XML gerar_xml = new Class_Verifica_Gerar_XML();
                // The response is decoded as UTF-8 and passed to Gerar_XML_GID under
                // RETORNO_CONSULTA before any parsing, so it is stored even when parsing fails.
                gerar_xml.Gerar_XML_GID("RETORNO_CONSULTA", out.toString("UTF-8"), "Retorno_Consulta_Estoque");

                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                //Bloqueia DOCTYPE para evitar entidades externas na resposta
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(new InputSource(new StringReader(out.toString("UTF-8"))));

                // getElementsByTagName matches these exact tag names at any depth below the root;
                // an element carrying a different prefix would not match.
                NodeList faultstring = doc.getDocumentElement().getElementsByTagName("faultstring");
                NodeList nodeList_erro = doc.getDocumentElement().getElementsByTagName("COD_ERRO");
                NodeList nodeList_nome_erro = doc.getDocumentElement().getElementsByTagName("NOME_ERRO");
                NodeList nodeList_codigo_status = doc.getDocumentElement().getElementsByTagName("COD_STATUS");
                NodeList nodeList_status = doc.getDocumentElement().getElementsByTagName("NOME_STATUS");
                NodeList nodeList_tag = doc.getDocumentElement().getElementsByTagName("ESTOQUE");
               

                // The checks run in this order and only the first match applies: COD_ERRO, then
                // NOME_STATUS, then faultstring. If none of the three tags is present, nothing is
                // shown or stored.
                if (nodeList_erro.getLength() > 0) {
                    // The branch is chosen by COD_ERRO, but the text shown comes from the first
                    // NOME_ERRO.
                    Element erro = (Element) nodeList_nome_erro.item(0);
            
                       Erros.Mensagen_Erro = "Erro no Arquivo XML de Consulta de Estoque: \nMotivo: " + erro.getTextContent() + "";
                        if(GAMBI == false) {  
                        Erros erros = new Erros(null, true);
                        erros.setVisible(true);
                }
                } else if (nodeList_status.getLength() > 0) {
                    // The branch is chosen by NOME_STATUS, while the numeric code comes from the
                    // first COD_STATUS.
                    Element stats = (Element) nodeList_codigo_status.item(0);
                    
                    Element msgn_stats = (Element) nodeList_status.item(0);

                    // Integer.parseInt accepts only plain digits, so a value such as " 1" throws
                    // NumberFormatException and goes to the catch. For example, "1" stores the
                    // items, while "2" shows the NOME_STATUS text.
                    int status_retorno = Integer.parseInt(stats.getTextContent());
                  
                    if (status_retorno == 1) {
                     
                     // Each ESTOQUE element, in document order, produces one round of setter
                     // calls; a status of 1 with no ESTOQUE elements stores nothing and shows
                     // nothing.
                     for (int i = 0; i < nodeList_tag.getLength(); i++) {

                         Element elemento = (Element) nodeList_tag.item(i);
                        
                         // COD_ESTOQUE, NOME_PECA, NOME_MARCA, NOME_MODELO, SITUACAO_PECA,
                         // PECA_ACOPLADA and TXT_TIPO_VEICULO are read without a presence check,
                         // while the later optional tags fall back to an empty string.
                         armazena_produtos.SetCodigo(elemento.getElementsByTagName("COD_ESTOQUE").item(0).getTextContent());
                         
                        if(elemento.getElementsByTagName("NOME_ORIGINARIO").item(0) != null) {
                          // Each call to Apta_Reposicao runs a fresh query on the shared
                          // Statement, so this branch queries the database twice per item.
                          System.out.println("Apta_Reposicao() " + Apta_Reposicao()); 
                          System.out.println("descrição " + elemento.getElementsByTagName("NOME_PECA").item(0).getTextContent().replace("\u0093", "").trim() + " / " + elemento.getElementsByTagName("NOME_ORIGINARIO").item(0).getTextContent().replace("\u0093", ""));
                                if(Apta_Reposicao().equals("S")) {
                                armazena_produtos.SetNome(elemento.getElementsByTagName("NOME_PECA").item(0).getTextContent().replace("\u0093", "").trim().replace("[ Não apta à reposição ]", "" )  + " / " + elemento.getElementsByTagName("NOME_ORIGINARIO").item(0).getTextContent().replace("\u0093", "")); 
                                } else {
                                armazena_produtos.SetNome(elemento.getElementsByTagName("NOME_PECA").item(0).getTextContent().replace("\u0093", "").trim()  + " / " + elemento.getElementsByTagName("NOME_ORIGINARIO").item(0).getTextContent().replace("\u0093", ""));
                                }
                        } else { 
                          System.out.println("descrição " + elemento.getElementsByTagName("NOME_PECA").item(0).getTextContent().replace("\u0093", "").trim());
                                if(Apta_Reposicao().equals("S")) {
                                armazena_produtos.SetNome(elemento.getElementsByTagName("NOME_PECA").item(0).getTextContent().replace("\u0093", "").trim().replace("[ Não apta à reposição ]", ""));
                                } else {
                                armazena_produtos.SetNome(elemento.getElementsByTagName("NOME_PECA").item(0).getTextContent().replace("\u0093", "").trim());                                    
                                }
                        }
                          
                         armazena_produtos.SetMarca(elemento.getElementsByTagName("NOME_MARCA").item(0).getTextContent());
                         armazena_produtos.SetModelo(elemento.getElementsByTagName("NOME_MODELO").item(0).getTextContent());
                         
                         
                        armazena_produtos.SetSituacao_Peca(elemento.getElementsByTagName("SITUACAO_PECA").item(0).getTextContent());
                        armazena_produtos.SetPeca_Acoplada(elemento.getElementsByTagName("PECA_ACOPLADA").item(0).getTextContent());
                        armazena_produtos.SetTipo_Veiculo(elemento.getElementsByTagName("TXT_TIPO_VEICULO").item(0).getTextContent());
                        
                        //COD_NOTA
                        if (elemento.getElementsByTagName("COD_NOTA").item(0) != null) {
                        armazena_produtos.SetCodigo_Nota(elemento.getElementsByTagName("COD_NOTA").item(0).getTextContent());
                        } else {
                        armazena_produtos.SetCodigo_Nota("");
                        }
                        
                        //ANO_MODELO
                        if (elemento.getElementsByTagName("ANO_MODELO").item(0) != null) {
                        armazena_produtos.SetAno(elemento.getElementsByTagName("ANO_MODELO").item(0).getTextContent());
                        } else {
                            armazena_produtos.SetAno("");
                        }
                            
                        //PLACA_VEICULO
                        if (elemento.getElementsByTagName("PLACA_VEICULO").item(0) != null) {
                            armazena_produtos.SetPlaca(elemento.getElementsByTagName("PLACA_VEICULO").item(0).getTextContent());
                        } else {
                            armazena_produtos.SetPlaca("");
                        }
                            
                        //NRO_GRUPO
                        if (elemento.getElementsByTagName("NRO_GRUPO").item(0) != null) {
                            armazena_produtos.SetGrupo(elemento.getElementsByTagName("NRO_GRUPO").item(0).getTextContent());
                        } else {
                            armazena_produtos.SetGrupo("");
                        }
                            
                        //OBSERVACAO
                        if (elemento.getElementsByTagName("OBSERVACAO").item(0) != null) {
                            armazena_produtos.SetObservacoes(elemento.getElementsByTagName("OBSERVACAO").item(0).getTextContent());
                        } else {
                            armazena_produtos.SetObservacoes("");
                        }
                            
                        //CHASSI_VEICULO
                        if (elemento.getElementsByTagName("CHASSI_VEICULO").item(0) != null) {
                            armazena_produtos.SetChassi(elemento.getElementsByTagName("CHASSI_VEICULO").item(0).getTextContent());
                        } else {
                            armazena_produtos.SetChassi("");
                        }
                            
                      }
                   
                 
                    } else {
                        // Any status other than 1 shows the NOME_STATUS text, and this dialog
                        // ignores GAMBI.
                        Erros.Mensagen_Erro = "Erro no Arquivo XML de Consulta de Estoque: \nMotivo: " + msgn_stats.getTextContent() + "";
                        Erros erros = new Erros(null, true);
                        erros.setVisible(true);
               
                    }

                } else if (faultstring.getLength() > 0) {
                    Element erro = (Element) faultstring.item(0);
                    Erros.Mensagen_Erro = "Erro no Arquivo XML de Consulta de Estoque: \nMotivo: " + erro.getTextContent() + "";
                    Erros erros = new Erros(null, true);
                    erros.setVisible(true);
                }
               
            } catch (IOException | SOAPException | UnsupportedOperationException | ParserConfigurationException | SAXException | DOMException | NumberFormatException ex) {
                // This is an exact comparison of the exception text, so only that one host-name
                // message gets the unavailability notice; other errors are shown with the
                // SOAPException prefix replaced by "Erro -> ".
                if (ex.toString().equals("javax.xml.soap.SOAPException: secweb.procergs.com.br")) {
                    JOptionPane.showMessageDialog(null, "O sistema GID está momentaneamente indisponível! Tente novamente em alguns instantes!");
                } else {
                    JOptionPane.showMessageDialog(null, ex.toString().replace("javax.xml.soap.SOAPException: ", "Erro -> "));
                }
                ex.printStackTrace();

            }
        } catch (SOAPException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, ex.toString().replace("javax.xml.soap.SOAPException: ", "Erro -> "));
        }
    }
    
      /**
       * Returns "S" only when the first row of MSGM_GID has APTA_REPOSICAO equal to "S". It
       * returns "N" when the table is empty, when the value is anything else, or after any
       * exception, which is shown in a dialog first.
       */
      public String Apta_Reposicao() {
        String info = "N";
        try {     
            ResultSet rs = stmt.executeQuery("SELECT * FROM MSGM_GID");
             if(rs.next()) {
                            if(rs.getString("APTA_REPOSICAO").equals("S")) {
                              info = "S";
                            } 
                        }
            
      
           
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.toString());
        }
        return info;
    }

}
