/*
 * Registers an incoming electronic invoice with a remote SOAP service. Retorna_Dados_NFe first
 * looks up the note by access key and fills the static fields. Cadastra_Nota_Entrada_Gid maps
 * those fields into JAXB request objects, marshals them into a hand-built SOAP 1.1 envelope,
 * clears the fields, signs the envelope with the PIN from the database and saves the signed copy.
 * It then sets JVM-wide SSL properties for the Windows certificate store and reads the service
 * URL. Envia_XML_GID posts the envelope, saves the reply and turns its status or error into the
 * boolean result and the public msgn.
 */
package GID_Cadastrar_Nota_Entrada;

import Assinatura_XML_GID.Assinatura_XML_GID_2;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import Depuracao.Erros;

import GID_Cabecalho.Class_Cabecalho_GID;

import Gerar_XML_GID.Class_Verifica_Gerar_XML;

import Main.Menu_Principal;

import com.procergs.cdv.remote.CadastrarNotaFiscalEntradaGid;
import com.procergs.cdv.remote.CadastrarNotaFiscalEntradaParamXML;
import com.procergs.cdv.remote.EnderecoXML;
import com.procergs.cdv.remote.FornecedorXML;
import com.procergs.cdv.remote.InfNFEntrada;
import com.procergs.cdv.remote.NFeEntradaXML;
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

/**
 * Each instance owns one connection and statement, but the note fields are static, so every
 * instance reads and writes the same values between the lookup and the clearing step.
 */
public class Class_Cadastrar_Nota_Entrada_Gid {
    /**
     * conn runs the prepared lookup, and stmt runs the certificate PIN and web service URL
     * queries; both stay open after a call.
     */
    private Connection conn = null;
    private Statement stmt = null;
    /**
     * These field initializers run before the constructor body, so each instance connects with the
     * connection settings current when it is created.
     */
    String databaseURL = Class_Conexao_Banco_de_Dados.local;
    String user = Class_Conexao_Banco_de_Dados.usuario;
    String password = Class_Conexao_Banco_de_Dados.senha;
    String driverName = "org.firebirdsql.jdbc.FBDriver";
    
    /**
     * Holds the NOME_STATUS text of the last reply that carried COD_STATUS; it is not reset, so a
     * reply without status leaves the previous text.
     */
    public static String msgn;
    
    /**
     * Filled only by Retorna_Dados_NFe, read while the request is built, then reset to empty
     * strings; if an exception is thrown before the reset they keep the looked-up values.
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
    private static String NATUREZA_OPERACAO;
    private static String CDV;
    private static String CODIGO_IDENTI;
    
    /**
     * If the driver or the connection fails, the error is only shown in a dialog. conn and stmt
     * stay null, and later calls then return false with nothing sent.
     */
    public Class_Cadastrar_Nota_Entrada_Gid() {
        
        try {
            Class.forName(driverName);
            conn = DriverManager.getConnection(databaseURL, user, password);
            stmt = conn.createStatement();
            
        } catch (ClassNotFoundException | SQLException e) {
            JOptionPane.showMessageDialog(null, e.toString());
        }
    }
    
    /**
     * Returns true only when the service answers COD_STATUS 1. data_nfe goes into the request as
     * given and protocolo_nfe is trimmed. Any exception in the catch list is printed and shown in
     * a dialog, and the result is false.
     */
    public boolean Cadastra_Nota_Entrada_Gid(String chave_acesso_nfe, String protocolo_nfe, String data_nfe, String codigo_operador){
        boolean retorno = false;
        
        System.err.println("1");
        //Captura as informações do arquivo XML da nota de acordo com a Chave de Acesso
        if (conn == null || !Retorna_Dados_NFe(chave_acesso_nfe)) {
            return retorno;
        }
        
        System.err.println("2");
        try {
            //Informações do endereço do fornecedor
            EnderecoXML endereco = new EnderecoXML();
                endereco.setNOMELOGRADOURO(LOGRADOURO);
                endereco.setNUMERO(NUMERO);
                endereco.setNOMEBAIRRO(BAIRRO);
                // A municipality code with non-digits throws NumberFormatException, which is
                // caught below and ends the call with false; the postal code is always sent as
                // eight zeros.
                endereco.setCODMUNICIPIO(Long.parseLong(IBGE));
                endereco.setUF(UF);
                endereco.setCEP("00000000");
                
            System.err.println("3");
            //Informação do Fornecedor
            FornecedorXML fornecedor = new FornecedorXML();
                // Strips punctuation and picks the type from the digit count: "12.345.678/0001-90"
                // becomes 14 digits, so "J"; 11 digits give "F"; any other length leaves TIPO
                // unset.
                fornecedor.setCNPJCPF(CNPJ.replaceAll("[^0-9]", ""));
                if (CNPJ.replaceAll("[^0-9]", "").length() == 11){
                    fornecedor.setTIPO("F");
                } else if(CNPJ.replaceAll("[^0-9]", "").length() == 14){
                    fornecedor.setTIPO("J");
                }
                
            System.err.println("4");
                // The same corporate name is used as both name and trade name.
                fornecedor.setNOMEFORNECEDOR(RAZAO);
                fornecedor.setNOMEFANTASIA(RAZAO);
                fornecedor.setENDERECO(endereco);
                
            //Informações da nota fiscal
            NFeEntradaXML nfe = new NFeEntradaXML();
                nfe.setDTHEMISSAONFE(data_nfe);
                nfe.setCHAVEACESSONFE(chave_acesso_nfe);
                nfe.setPROTOCOLONFE(protocolo_nfe.trim());
                // Leading zeros disappear in the parse: "000123" is sent as 123.
                nfe.setNUMERONFE(Long.parseLong(NUMERO_NFE));
                nfe.setSERIENFE(SERIE_NFE);
                nfe.setCODNOTAFISCAL(CODIGO_IDENTI);
            
                System.err.println("5");
                // Only the first letter is sent, so "Compra de mercadoria" becomes "C"; letters
                // other than C, T, D, U and R leave the field unset, and an empty value throws
                // StringIndexOutOfBoundsException, which the catch does not list.
                switch (NATUREZA_OPERACAO.toUpperCase().substring(0, 1)) {
                    case "C":
                        nfe.setNATOPERACAONFE("C");
                        break;
                    case "T":
                        nfe.setNATOPERACAONFE("T");
                        break;
                    case "D":
                        nfe.setNATOPERACAONFE("D");
                        break;
                    case "U":
                        nfe.setNATOPERACAONFE("U");
                        break;
                    case "R":
                        nfe.setNATOPERACAONFE("R");
                        break;
                    default:
                        break;
                }
                
                // CDV holds the last digit of the access key, computed in Retorna_Dados_NFe.
                nfe.setDIGESTVALUENFE(CDV);
                nfe.setFORNECEDOR(fornecedor);
                
            System.err.println("6");
            InfNFEntrada inf = new InfNFEntrada();
                inf.setCDV(Class_Cabecalho_GID.Cabecalho_GID());
                inf.setNOTAFISCALENTRADA(nfe);
                
            System.err.println("7");
            CadastrarNotaFiscalEntradaParamXML param = new CadastrarNotaFiscalEntradaParamXML();
                param.setId("CDV");
                param.setInfNFEntrada(inf);
                
            System.err.println("8");
            CadastrarNotaFiscalEntradaGid cadastrar = new CadastrarNotaFiscalEntradaGid();
                cadastrar.setCADASTRARNOTAENTRADA(param);
                
            System.err.println("9");
            JAXBContext context = JAXBContext.newInstance(CadastrarNotaFiscalEntradaGid.class);
            Marshaller marshaller = context.createMarshaller();

            // The ObjectFactory wrapper supplies the root element name. The fragment property
            // drops the XML declaration so the output can sit inside the SOAP Body, and
            // unformatted output keeps it on one line.
            JAXBElement<CadastrarNotaFiscalEntradaGid> element = new ObjectFactory().createCadastrarNotaFiscalEntradaGid(cadastrar);
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            
            System.err.println("10");
            StringWriter sw = new StringWriter();
            marshaller.marshal(element, sw);

            String xml = sw.toString();
            
            System.err.println("11");
           // Monta a String do SOAP
           StringBuilder soapMessage = new StringBuilder();
           
           // The envelope is assembled as text, with the marshalled request placed between the
           // Body tags; signing and sending both work on this string.
           soapMessage.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                        .append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:rem=\"http://remote.cdv.procergs.com/\" xmlns:xd=\"http://www.w3.org/2000/09/xmldsig#/\">")
                        .append("<soapenv:Header/>")
                        .append("<soapenv:Body>")
                        .append(xml)
                        .append("</soapenv:Body>")
                        .append("</soapenv:Envelope>"); 
           
            System.err.println("12");
                    /* Limpa as Variáveis */
             LOGRADOURO="";
             BAIRRO="";
             NUMERO="";
             UF="";
             IBGE="";
             CNPJ="";
             RAZAO="";
             NUMERO_NFE="";
             SERIE_NFE="";
             NATUREZA_OPERACAO="";
             CDV="";
             CODIGO_IDENTI="";
                   
            String xml_assinado = "";
            String senha_pin = "";
            
            System.err.println("13");
            //Assinar XML do SOAP
            String sql = "SELECT * FROM TIPO_CERTIFICADO_DIGITAL";
            // Only the first row is used. Its PIN serves both the signer and the SSL key store
            // password; with no row, xml_assinado stays empty, and that empty text is what gets
            // saved and sent.
            ResultSet rs = stmt.executeQuery(sql);
            if(rs.next()){
                senha_pin = rs.getString("SENHA_PIN");
                
                Assinatura_XML_GID_2 assinar = new Assinatura_XML_GID_2();
                xml_assinado = assinar.Assina_XML(senha_pin, soapMessage.toString(), "CADASTRAR_NOTA_ENTRADA");
                
            }
                        
            System.err.println("14");
                /* Salvar o arquivo XML Assinado da Importação de Notas Entrada */
            Class_Verifica_Gerar_XML gerar_xml = new Class_Verifica_Gerar_XML();
            // Saved before sending, so the signed request is kept even when the call fails.
            gerar_xml.Gerar_XML_GID("ENVIO_CADASTRAR_NFE", xml_assinado, "Envio_Cadastrar_Nfe");
                                        
            
            /* Certificado Digital */
            System.err.println("15");
            String arquivoCacertsGeradoTodosOsEstados = "NFeCacerts"; //Arquivo do truststore usado na conexão SSL
            
            // Repositório de certificados do Windows
            KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");

            ks.load(null, null);
            
            System.err.println("16");
            //Percorre os certificados armazenados e usa o primeiro que possui chave privada
            String alias;
            Enumeration<String> aliasesEnum = ks.aliases();
            // The loop overwrites this starting value with each alias and stops at the first alias
            // that holds a private key. If none does, the last alias is kept, and the configured
            // name survives only when the store is empty.
            alias = Menu_Principal.CERTIFICADO_DIGITAL;

            System.err.println("17");
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                if (ks.isKeyEntry(alias)) {
                    break;
                }
            }
            
            System.err.println("18");
            // Informa que utilizaremos o conector SSL
            System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
            
            Security.addProvider(new Provider());

            System.setProperty("javax.net.ssl.keyStoreProvider", "SunMSCAPI");
            System.setProperty("javax.net.ssl.keyStoreType", "Windows-MY");
            // The key store file path and password are cleared so that nothing set earlier in the
            // process stays in effect; the password is then set again to the PIN.
            System.clearProperty("javax.net.ssl.keyStore");
            System.clearProperty("javax.net.ssl.keyStorePassword");
            System.clearProperty("javax.net.ssl.trustStore");

            System.setProperty("javax.net.ssl.keyStoreAlias", alias);
            System.setProperty("javax.net.ssl.keyStorePassword", senha_pin);

            System.setProperty("javax.net.ssl.trustStoreType", "JKS");
            // The trust store is the JKS file NFeCacerts, resolved against the working directory.
            System.setProperty("javax.net.ssl.trustStore", arquivoCacertsGeradoTodosOsEstados);
            /* Certificado Digital Fim */
            System.err.println("19");
            
            // The URL comes from the first row; next() is not checked, so an empty table makes
            // getString throw SQLException, which ends the call with false.
            ResultSet web = stmt.executeQuery("SELECT * FROM WEB_SERVICE_GID");
            web.next();
            
            System.err.println("20");
            String web_service = web.getString("WEB_SERVICE");
                    
            System.err.println("21");
            retorno = Envia_XML_GID(xml_assinado, web_service);
            
            System.err.println("22");
            return retorno;
               
        } catch (SQLException | NumberFormatException | JAXBException | KeyStoreException | NoSuchProviderException | IOException | NoSuchAlgorithmException | CertificateException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.toString());
        }
        return retorno;
    }
    
    
    // Envia o envelope SOAP assinado ao web service e interpreta o retorno
    private boolean Envia_XML_GID(String envelope, String urlAddress){
        boolean retorno = false;
    
        try {
            // The outer catch covers only failures creating the factory and dialogs that cannot
            // open; every later step fails into the inner catch, and both leave the result false.
            MessageFactory factory = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
            try {
                MimeHeaders header = new MimeHeaders();
                header.addHeader("content-type", "text/xml; charset=UTF-8");
                // The envelope is encoded as UTF-8, the charset the header declares.
                SOAPMessage message = factory.createMessage(header, new ByteArrayInputStream( envelope.getBytes(StandardCharsets.UTF_8) ) );
                
                SOAPConnection con = SOAPConnectionFactory.newInstance().createConnection();

                URL url = new URL(urlAddress);
                
                // Blocks until the service replies.
                SOAPMessage res = con.call(message, url);
                
                ByteArrayOutputStream in = new ByteArrayOutputStream();
                message.writeTo(in);
                
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                res.writeTo(out);
                
                /* Salva o arquivo recebido para fazer a conferencia */
                Class_Verifica_Gerar_XML gerar_xml = new Class_Verifica_Gerar_XML();
                // Saved before parsing, so the raw reply is kept even when it cannot be parsed.
                gerar_xml.Gerar_XML_GID("RETORNO_CADASTRAR_NFE", out.toString("UTF-8"), "Retorno_Cadastrar_Nfe");
                
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // A reply containing a DOCTYPE declaration makes parse throw SAXException, which
                // lands in the catch below.
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document doc = docBuilder.parse (new InputSource( new StringReader( out.toString("UTF-8")) ));
                                
                // The factory is not namespace-aware, so tags match by their full name, including
                // any prefix.
                NodeList faultstring = doc.getDocumentElement().getElementsByTagName("faultstring");
                
                NodeList nodeList_erro = doc.getDocumentElement().getElementsByTagName("COD_ERRO");
                NodeList nodeList_nome_erro = doc.getDocumentElement().getElementsByTagName("NOME_ERRO");
                    
                NodeList nodeList_status = doc.getDocumentElement().getElementsByTagName("COD_STATUS");
                NodeList nodeList_nome = doc.getDocumentElement().getElementsByTagName("NOME_STATUS");
                
                // COD_ERRO is checked before COD_STATUS, and faultstring only when neither is
                // present; only the first element of each is read, and a NOME_ERRO element is
                // expected whenever COD_ERRO appears.
                if (nodeList_erro.getLength() > 0){
                    Element erro = (Element) nodeList_nome_erro.item(0);
                    
                    // The message is stored in the static field before the dialog is created, so
                    // the dialog reads it when shown.
                    Erros.Mensagen_Erro = "Erro no Arquivo XML de Cadastro da NFe: \n\n" + 
                            "Motivo: " + erro.getTextContent() + "";
             
                    retorno = false;
                    Erros erros = new Erros(null, true);
                    erros.setVisible(true);
                } else if (nodeList_status.getLength() > 0){
                    Element name = (Element) nodeList_nome.item(0);
                    msgn=name.getTextContent();
                            
                    Element mensagem = (Element) nodeList_status.item(0);
                    
                    // Status 1 is the only success. Any other number is itself shown as the error
                    // text, and non-numeric text throws NumberFormatException, caught below.
                    if (Integer.parseInt(mensagem.getTextContent())== 1){
                        retorno = true;
                    } else{
                        retorno = false;
                        
                        Erros.Mensagen_Erro = mensagem.getTextContent();
                                
                        Erros erros = new Erros(null, true);
                        erros.setVisible(true);
                    }
                    
                } else if (faultstring.getLength() > 0){
                    Element erro = (Element) faultstring.item(0);
                    
                    Erros.Mensagen_Erro = "Erro no Arquivo XML de Cadastro da NFe: \n" + 
                            "Motivo: " + erro.getTextContent() + "";
             
                    Erros erros = new Erros(null, true);
                    erros.setVisible(true);
                }
                
            } catch (IOException | SOAPException | UnsupportedOperationException | ParserConfigurationException | SAXException | DOMException | NumberFormatException ex) {
                ex.printStackTrace();
                // Shortens the SOAPException class name in the message shown to the user.
                JOptionPane.showMessageDialog(null, ex.toString().replace("javax.xml.soap.SOAPException: ", "Erro -> "));
            }
        } catch (HeadlessException | SOAPException ex) {
            ex.printStackTrace();
             JOptionPane.showMessageDialog(null, ex.toString().replace("javax.xml.soap.SOAPException: ", "Erro -> "));
        }
        
        return retorno;
    }
    
    
    /**
     * Fills the static fields from the first row of NFE_SAVE_DADOS joined to its recipient row by
     * note number, and returns true only then: with no row, or after a database error (shown in a
     * dialog), the caller stops. A missing value in any trimmed column throws
     * NullPointerException, which the SQLException catch does not handle.
     */
    private boolean Retorna_Dados_NFe(String chave){
        try{
            // Recipient rows are joined by note number alone, so several rows can match one key;
            // only the first row returned is read.
            String sql = "SELECT * FROM NFE_SAVE_DADOS "
            + "INNER JOIN NFE_SAVE_DEST ON NFE_SAVE_DADOS.DADOS_NUMERO = NFE_SAVE_DEST.DEST_NUMERO_NFE "
            
            + "WHERE NFE_SAVE_DADOS.DADOS_CHAVE_ACESSO=?";
                    
            PreparedStatement ps = conn.prepareStatement(sql);
            // The key is trimmed before the query, so padded input still matches.
            ps.setString(1, chave.trim());
            ResultSet rs = ps.executeQuery();

            if(rs.next()){
                
                LOGRADOURO = removeAccents(rs.getString("DEST_LOGRADOURO").trim());
                BAIRRO = removeAccents(rs.getString("DEST_BAIRRO").trim());
                NUMERO = rs.getString("DEST_NUMERO").trim();
                UF = rs.getString("DEST_UF").trim();
                IBGE = rs.getString("DEST_IBGE").trim();
                CNPJ = rs.getString("DEST_CPF").trim();
                RAZAO = removeAccents(rs.getString("DEST_RAZAO").trim());
                NUMERO_NFE = rs.getString("DADOS_NUMERO").trim();
                SERIE_NFE = rs.getString("DADOS_SERIE").trim();
                NATUREZA_OPERACAO = removeAccents(rs.getString("DADOS_NATUREZA_OPERACAO").trim());
                // Unlike the other columns, this one is not trimmed and may be null.
                CODIGO_IDENTI = rs.getString("DADOS_CODIGO_IDENT");

                
                // Counts the digits in the stored key; for a 44-digit key cdv is 44, and
                // substring(43, 44) takes the last digit. A key with no digits makes substring
                // throw.
                Integer cdv = rs.getString("DADOS_CHAVE_ACESSO").replaceAll("[^0-9]", "").length();

                // Último dígito da chave de acesso
                CDV = rs.getString("DADOS_CHAVE_ACESSO").replaceAll("[^0-9]", "").substring(cdv - 1, cdv);
                
                // Closing the statement also closes its ResultSet.
                ps.close();
                return true;
            }
            ps.close();
        } catch (SQLException e){
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.toString());
        }
        return false;
    }
    
    /**
     * NFD splits each accented letter into a base letter plus a combining mark, and the marks are
     * then removed as non-ASCII: "São João" becomes "Sao Joao". Characters with no ASCII base are
     * dropped entirely.
     */
    public static String removeAccents(String str) {
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        str = str.replaceAll("[^\\p{ASCII}]", "");
        return str;
    }
}
