/*
 * Builds a return request for a stored NFe, signs it, sends it over SOAP and reports whether the
 * service accepted it. The constructor opens a Firebird connection. Devolucao_Compra_Gid calls
 * Retorna_Dados_NFe to load the destination and note data into static fields. It then adds one
 * item per stock reservation, marshals the request with JAXB into a SOAP envelope, signs it with
 * the certificate PIN, saves it and sets JVM-wide SSL properties from the Windows certificate
 * store. Envia_XML_GID posts the envelope, saves the response and turns its error, status or fault
 * element into a boolean and a dialog.
 */
package GID_Devolver_Compra;

import Assinatura_XML_GID.Assinatura_XML_GID_2;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import Depuracao.Erros;

import GID_Cabecalho.Class_Cabecalho_GID;

import Gerar_XML_GID.Class_Verifica_Gerar_XML;

import Main.Menu_Principal;

import com.procergs.cdv.remote.DevolverCompraParamXML;
import com.procergs.cdv.remote.DevolverNotaFiscalEntradaGid;
import com.procergs.cdv.remote.EnderecoXML;
import com.procergs.cdv.remote.FornecedorXML;
import com.procergs.cdv.remote.InfNFDevolucao;
import com.procergs.cdv.remote.ItemXML;
import com.procergs.cdv.remote.NFeDevolucaoXML;
import com.procergs.cdv.remote.ObjectFactory;
import com.sun.net.ssl.internal.ssl.Provider;

import java.awt.HeadlessException;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Normalizer;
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

import vendas.Menu_Vendas;

public class Class_Devolucar_Compra_Gid {
    
    /**
     * Opened once in the constructor; if that fails, conn and stmt stay null and every later return
     * gives false with nothing sent.
     */
    private Connection conn = null;
    private Statement stmt = null;
    /**
     * Connection settings are copied from Class_Conexao_Banco_de_Dados when the instance is
     * created, so later changes to those values do not reach an existing instance.
     */
    String databaseURL = Class_Conexao_Banco_de_Dados.local;
    String user = Class_Conexao_Banco_de_Dados.usuario;
    String password = Class_Conexao_Banco_de_Dados.senha;
    String driverName = "org.firebirdsql.jdbc.FBDriver";
    /**
     * Holds the NOME_STATUS text of the latest response that had a COD_STATUS element, whether or
     * not that status was 1; it is static, so callers can read it after any instance's call.
     */
    public static String msgn;
    
    /**
     * These static fields are shared by every instance: Retorna_Dados_NFe writes them,
     * Devolucao_Compra_Gid reads them and then resets them all to empty strings once the envelope
     * text is built.
     */
    private static String LOGRADOURO;
    private static String BAIRRO;
    private static String NUMERO;
    private static String UF;
    private static String IBGE;
    private static String CNPJ;
    private static String RAZAO;
    private static String NUMERO_NFE;
    private static String SERIE_NFE;
    private static String CDV;
    
    /**
     * Any failure is only shown in a dialog, so construction always completes even without a
     * connection.
     */
    public Class_Devolucar_Compra_Gid(){
        try{
            Class.forName(driverName);
            conn = DriverManager.getConnection(databaseURL, user, password);
            stmt = conn.createStatement();
          }catch(ClassNotFoundException | SQLException e){
               JOptionPane.showMessageDialog(null,e.toString());
              } 
    }
    
   
    /**
     * Returns true only when Envia_XML_GID finds COD_STATUS equal to 1 in the reply; a caught
     * exception at any step shows a dialog and leaves the result false.
     */
    public boolean Devolucao_Compra_Gid(
            String chave_acesso_nfe,
            String protocolo_nfe,
            String data_nfe,
            String codigo_operador,
            String valor_nota
            ){
        boolean retorno = false;
        // With no row for the key, or a database error, nothing is sent: the fields may still hold
        // another NFe's data (or null before the first call).
        if (conn == null || !Retorna_Dados_NFe(chave_acesso_nfe)) {
            return retorno;
        }
        try {
            
            // A blank IBGE code becomes seven zeros so that the parseLong call below gives 0
            // instead of failing on an empty string.
            if(IBGE.trim().isEmpty()){
                IBGE = "0000000";
            }
            
            EnderecoXML Endereco = new EnderecoXML();
            Endereco.setNOMELOGRADOURO(LOGRADOURO);
            Endereco.setNUMERO(NUMERO);
            Endereco.setNOMEBAIRRO(BAIRRO);
            Endereco.setCODMUNICIPIO(Long.parseLong(IBGE));
            Endereco.setUF(UF);
            Endereco.setCEP("00000000");
            FornecedorXML fornecedor = new FornecedorXML();
            // Only the digits of the document are sent, and their count picks the type:
            // "12.345.678/0001-90" has 14 digits and gives "J", while "123.456.789-01" has 11 and
            // gives "F".
            fornecedor.setCNPJCPF(CNPJ.replaceAll("[^0-9]", ""));
            fornecedor.setNOMEFORNECEDOR(RAZAO);
            if(CNPJ.replaceAll("[^0-9]", "").length() == 14){
                fornecedor.setTIPO("J");
            }else{
                fornecedor.setTIPO("F");
            }
            fornecedor.setENDERECO(Endereco);
            
            NFeDevolucaoXML.ITENS itens = new NFeDevolucaoXML.ITENS();
            // Each reservation row for this key and operator adds one item, and only its product
            // code is set; with no rows the request carries an empty ITENS list, and a non-numeric
            // code ends the call through NumberFormatException.
            String sql_reserva = "SELECT * FROM RESERVA_ESTOQUE WHERE R_CHAVE_NFE=? AND R_CODIGO_OPERADOR=?";
            PreparedStatement ps = conn.prepareStatement(sql_reserva);
            ps.setString(1, chave_acesso_nfe);
            ps.setString(2, codigo_operador);
            ResultSet res = ps.executeQuery();
            while (res.next()){
             ItemXML item_xml = new ItemXML();
             item_xml.setCODESTOQUE(Long.parseLong(res.getString("R_CODIGO_PRODUTO")));
             itens.getITEM().add(item_xml);
            }
            ps.close();
            
            NFeDevolucaoXML nfe = new NFeDevolucaoXML();
            nfe.setCHAVEACESSONFE(chave_acesso_nfe);
            nfe.setPROTOCOLONFE(protocolo_nfe.trim());
            nfe.setNUMERONFE(Long.parseLong(NUMERO_NFE));
            if(Menu_Vendas.NFE == true){
             nfe.setSERIENFE(SERIE_NFE);
            }else {
                nfe.setSERIENFE(SERIE_NFE);
            }
            nfe.setDTHEMISSAONFE(data_nfe);
            nfe.setNATOPERACAONFE("D");
            // The digest field receives the single final digit that Retorna_Dados_NFe took from
            // the access key.
            nfe.setDIGESTVALUENFE(CDV);
            nfe.setFORNECEDOR(fornecedor);
            nfe.setITENS(itens);
            
            InfNFDevolucao inf = new InfNFDevolucao();
            inf.setCDV(Class_Cabecalho_GID.Cabecalho_GID());
            inf.setNOTAFISCALDEVOLUCAO(nfe);
            
            DevolverCompraParamXML param = new DevolverCompraParamXML();
            param.setId("CDV");
            param.setInfNFDevolucao(inf);
            
            DevolverNotaFiscalEntradaGid devolver = new DevolverNotaFiscalEntradaGid();
            devolver.setDEVOLVERENTRADA(param);
            
            JAXBContext context = JAXBContext.newInstance(DevolverNotaFiscalEntradaGid.class);
            Marshaller marshaller = context.createMarshaller();
            JAXBElement<DevolverNotaFiscalEntradaGid> element = new ObjectFactory().createDevolverNotaFiscalEntradaGid(devolver);
            // Fragment mode leaves out the XML declaration, so the marshalled element can sit
            // directly inside the SOAP Body built below, and unformatted output keeps it on one
            // line.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            
            StringWriter sw = new StringWriter();
            marshaller.marshal(element, sw);
            String xml = sw.toString();
            
            StringBuilder soapMessage = new StringBuilder();
            soapMessage.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                        .append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:rem=\"http://remote.cdv.procergs.com/\" xmlns:xd=\"http://www.w3.org/2000/09/xmldsig#/\">")
                        .append("<soapenv:Header/>")
                        .append("<soapenv:Body>")
                        .append(xml)
                        .append("</soapenv:Body>")
                        .append("</soapenv:Envelope>");
            // By this point the values already live in the request objects and the envelope
            // string, so clearing the fields does not change what is sent.
            LOGRADOURO = "";
            BAIRRO = "";
            NUMERO = "";
            UF = "";
            IBGE = "";
            CNPJ = "";
            RAZAO = "";
            NUMERO_NFE = "";
            SERIE_NFE = "";
            CDV = "";
            
            String xml_assinado = "";
            String senha_pin= "";
            // Only the first row of TIPO_CERTIFICADO_DIGITAL is read; with no row nothing is
            // signed, senha_pin stays empty, and the empty xml_assinado is what gets saved and
            // sent.
            String sql = "SELECT * FROM TIPO_CERTIFICADO_DIGITAL";
            ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()){
             senha_pin = rs.getString("SENHA_PIN");
             Assinatura_XML_GID_2 assinar = new Assinatura_XML_GID_2();
             // The result of Assina_XML, not the unsigned envelope, is what gets saved and posted
             // from here on.
             xml_assinado = assinar.Assina_XML(senha_pin, soapMessage.toString(), "DEVOLVER_ENTRADA");
            }
            
            Class_Verifica_Gerar_XML gerar_xml = new Class_Verifica_Gerar_XML();
            // The signed request is handed to Gerar_XML_GID under a request label before any
            // network call, so it is kept even if sending fails.
            gerar_xml.Gerar_XML_GID("ENVIO_DEVOLUCAO_COMPRA", xml_assinado,"Envio_Devolucao_Compra");

         // A relative file name, so the trust store is looked up against the process working
         // directory.
         String arquivoCacertsGeradoTodosOsEstados = "NFeCacerts";           
         // The SunMSCAPI "Windows-MY" store is the current user's certificate store; it has no
         // file or password, hence load(null, null), and on a platform without that provider the
         // call ends in the NoSuchProviderException catch.
         KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI"); 
         ks.load(null, null);
         Enumeration<String> aliasesEnum = ks.aliases();

         // Uses the first Windows store entry holding a private key
         String alias = Menu_Principal.CERTIFICADO_DIGITAL;
         while (aliasesEnum.hasMoreElements()) {
            alias = aliasesEnum.nextElement();
                if (ks.isKeyEntry(alias)) {
                   break;
            }   
         }

         // These JVM-wide SSL properties set the client certificate and trust store for the HTTPS
         // call in Envia_XML_GID, and also affect any other connection opened afterward in the process.
         System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
         Security.addProvider( new Provider() );
         System.setProperty("javax.net.ssl.keyStoreProvider", "SunMSCAPI");
         System.setProperty("javax.net.ssl.keyStoreType", "Windows-MY");

         // Clearing these first drops values left by earlier calls or other code; no keyStore path
         // is set again because the Windows store is not a file.
         System.clearProperty("javax.net.ssl.keyStore");
         System.clearProperty("javax.net.ssl.keyStorePassword");
         System.clearProperty("javax.net.ssl.trustStore");

         System.setProperty("javax.net.ssl.keyStoreAlias", alias);
         // The certificate PIN read above also serves as the key store password.
         System.setProperty("javax.net.ssl.keyStorePassword", senha_pin);


         System.setProperty("javax.net.ssl.trustStoreType", "JKS");
         System.setProperty("javax.net.ssl.trustStore", arquivoCacertsGeradoTodosOsEstados);
           
         
         String web_service = "";
         // The endpoint is the first row of WEB_SERVICE_GID; with no row, getString on the
         // unpositioned result set throws SQLException, which the catch below reports, and nothing
         // is sent.
         ResultSet web = stmt.executeQuery("SELECT * FROM WEB_SERVICE_GID");
         web.next();
         web_service = web.getString("WEB_SERVICE");
         web.close();
         
         retorno = Envia_XML_GID(xml_assinado, web_service);
            
            
        } catch (IOException | NumberFormatException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | CertificateException | SQLException | JAXBException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null,e.toString());
        }
        
       return retorno; 
    }
    
    /**
     * Posts the envelope as a SOAP 1.1 message, saves the raw reply and parses it; COD_ERRO is
     * checked first, then COD_STATUS, then faultstring, and only a COD_STATUS of 1 makes it return
     * true.
     */
    private boolean Envia_XML_GID(String envelope, String urlAddress) {
        boolean retorno = false;    
        try{
                MessageFactory factory = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
                
                try {
                  MimeHeaders header = new MimeHeaders();
                  header.addHeader( "content-type", "text/xml; charset=UTF-8" ); 
                  // The envelope is encoded as UTF-8, the charset the header declares.
                  SOAPMessage message = factory.createMessage(header, new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8)));

                  SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
                  SOAPConnection con = soapConnectionFactory.createConnection();

                    URL url = new URL(urlAddress);
                    // The call blocks until the service replies or the connection fails, and uses
                    // the SSL properties set by Devolucao_Compra_Gid.
                    SOAPMessage res = con.call(message,  url );
                    
                    ByteArrayOutputStream in = new ByteArrayOutputStream( );
                    message.writeTo(in);
                    
                    ByteArrayOutputStream out = new ByteArrayOutputStream( );
                    res.writeTo(out);
                    
                    Class_Verifica_Gerar_XML gerar_xml = new Class_Verifica_Gerar_XML();
                    // The reply is saved before parsing, so it is kept even when parsing or the
                    // status check fails.
                    gerar_xml.Gerar_XML_GID("RETORNO_DEVOLUCAO_COMPRA", out.toString("UTF-8"),"Retorno_Devolucao_Compra");
                    
                    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                    // A reply containing a DOCTYPE is rejected with SAXException, which the inner
                    // catch turns into a dialog and a false result.
                    docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                    Document doc = docBuilder.parse(new InputSource( new StringReader( out.toString("UTF-8") ) ) );
                    // Elements are matched by tag name at any depth, without namespaces, and only
                    // the first match of each is used.
                    NodeList faultstring = doc.getDocumentElement().getElementsByTagName("faultstring");
                    NodeList nodeList_erro = doc.getDocumentElement().getElementsByTagName("COD_ERRO");
                    NodeList nodeList_nome_erro = doc.getDocumentElement().getElementsByTagName("NOME_ERRO");
                    NodeList nodeList_status = doc.getDocumentElement().getElementsByTagName("COD_STATUS");
                    NodeList nodeList_nome = doc.getDocumentElement().getElementsByTagName("NOME_STATUS");
                    
                    if( nodeList_erro.getLength() > 0){
                     Element erro = (Element) nodeList_nome_erro.item(0);
                     Erros.Mensagen_Erro = "Erro no Arquivo XML de Confirmação da Venda: \n\n"+ "Motivo: "+erro.getTextContent()+"\n\n" + "Será necessário cancelar está NFe!";
                     retorno = false;
                     Erros erros = new Erros (null,true);
                     erros.setVisible(true);  
                    }else{
                       if( nodeList_status.getLength() > 0){
                       Element name = (Element) nodeList_nome.item(0);
                       msgn = name.getTextContent();
                       Element mensagem = (Element) nodeList_status.item(0);
                       // For example, a status of "1" gives true, "2" gives false and shows "2" in
                       // the error dialog, and non-numeric text ends in the NumberFormatException
                       // catch.
                       if(Integer.parseInt(mensagem.getTextContent()) == 1){
                        retorno = true;
                       }else{
                        retorno = false;
                        Erros.Mensagen_Erro = mensagem.getTextContent();
                        Erros erros = new Erros (null,true);
                        erros.setVisible(true);
                       }
                     }else{
                       // A reply with none of the three elements gives false with no dialog.
                       if( faultstring.getLength() > 0){
                        Element erro = (Element) faultstring.item(0);
                        Erros.Mensagen_Erro = "Erro no Arquivo XML de Devolução de Compra: \n"+ "Motivo: "+erro.getTextContent()+"";
                       Erros erros = new Erros (null,true);
                       erros.setVisible(true);
                      }
                     }
                    }
                    
                }catch(IOException | SOAPException | UnsupportedOperationException | ParserConfigurationException | SAXException | DOMException | NumberFormatException ex){
                     ex.printStackTrace();
                     // The SOAPException class prefix in the message is replaced with "Erro -> "
                     // before it is shown.
                     JOptionPane.showMessageDialog(null,ex.toString().replace("javax.xml.soap.SOAPException: ", "Erro -> "));
                }  
             } catch (HeadlessException | SOAPException ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(null,ex.toString().replace("javax.xml.soap.SOAPException: ", "Erro -> "));
             }
              return retorno;  
    }
    
    /**
     * Loads destination and NFe data for a key into the static fields and returns true; when there
     * is no match, or on a database error (shown in a dialog), nothing is changed and it returns
     * false.
     */
    private boolean Retorna_Dados_NFe(String chave){
        try {
            // The key is trimmed for the lookup, and the tables are joined on the NFe number; if
            // several rows match, only the first is used.
            String sql = "SELECT * FROM NFE_SAVE_DADOS INNER JOIN NFE_SAVE_DEST ON NFE_SAVE_DADOS.DADOS_NUMERO = NFE_SAVE_DEST.DEST_NUMERO_NFE WHERE NFE_SAVE_DADOS.DADOS_CHAVE_ACESSO=?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, chave.trim());
            ResultSet rs = ps.executeQuery();
            if (rs.next()){
             LOGRADOURO = removeAccents(rs.getString("DEST_LOGRADOURO").trim());
             BAIRRO = removeAccents(rs.getString("DEST_BAIRRO").trim());
             NUMERO = rs.getString("DEST_NUMERO").trim();
             UF = rs.getString("DEST_UF").trim();
             IBGE = rs.getString("DEST_IBGE").trim();
             CNPJ = rs.getString("DEST_CPF").trim();
             RAZAO = removeAccents(rs.getString("DEST_RAZAO").trim());
             NUMERO_NFE = rs.getString("DADOS_NUMERO").trim();
             SERIE_NFE = rs.getString("DADOS_SERIE").trim();
             // Last digit of the access key
             Integer cdv = rs.getString("DADOS_CHAVE_ACESSO").replaceAll("[^0-9]", "").length();
             // For example, a 44-digit key ending in 7 gives a length of 44 and substring(43, 44),
             // which is "7"; separators in the stored key are removed first, so they never shift
             // the position.
             CDV = rs.getString("DADOS_CHAVE_ACESSO").replaceAll("[^0-9]", "").substring(cdv-1, cdv);
             ps.close();
             return true;
            }
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null,e.toString());
        }
       return false;
    }
    
    /**
     * NFD splits each accented letter into a base letter and a combining mark, and the replace
     * then drops every non-ASCII character: "São João" becomes "Sao Joao" and "ç" becomes "c",
     * while a non-ASCII symbol with no ASCII base letter is removed entirely.
     */
    public static String removeAccents(String str) {
     str = Normalizer.normalize(str, Normalizer.Form.NFD);
     str = str.replaceAll("[^\\p{ASCII}]", "");
     return str;
    }
    
}
