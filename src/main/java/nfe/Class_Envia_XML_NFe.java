/*
 * Sends an NF-e or NFC-e batch to the authorization web service over client-certificate HTTPS and
 * keeps the raw answer. `Envio` clears the static result fields and configures the state's
 * endpoints. For NFC-e, it also inserts an `infNFeSupl` block whose `qrCode` is filled from
 * `GET_QRCODE`. It then picks the URL from the service status and loads the private key for the
 * selected certificate alias from the Windows certificate store. Next it registers a socket
 * factory built from that key as the global "https" protocol, records the state and URL in a file,
 * and calls the stub. `GET_QRCODE` uses `getNFe` to read the access key and a shared static
 * connection to look up a stored QR value.
 */
package nfe;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import Main.Janela_Seleciona_Certificado;
import Main.Menu_Principal;

import br.inf.portalfiscal.nfe_4.wsdl.NFeAutorizacao4Stub;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import nfe.br.inf.portalfiscal.nfe.TEnviNFe;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;
import org.xml.sax.InputSource;

import personalizados.IbrOptionpane;

import vendas.Class_NFCe_Gerar_QR_CODE;
import vendas.Menu_Vendas;

public class Class_Envia_XML_NFe {

        
 /**
  * Shared by every call to `GET_QRCODE`, which closes and replaces it each time.
  */
 private static Connection conn = null;
 static String databaseURL = Class_Conexao_Banco_de_Dados.local;
 private static String user = Class_Conexao_Banco_de_Dados.usuario;
 private static String password = Class_Conexao_Banco_de_Dados.senha;
 private static String driverName = "org.firebirdsql.jdbc.FBDriver";
                 

  /**
   * Static results, cleared at the start of each `Envio` call and read through the getters below.
   */
  public static String Recibo;
  public static String Motivo;
  public static String Data;
  public static String QR_CODE;
  public static String Status;
  public static String Protocolo;
  public static String xmlRetorno;

  
  /**
   * `Menu_Vendas.NFE` selects NF-e (true) or NFC-e (false) for the endpoints, the XML changes and
   * the URL choice. `cSenha` is the password used to open the private-key entry.
   */
  public void Envio(String xmlEnvNFe,char[] cSenha) {
        Recibo = "";
        Motivo = "";
        Data ="";
        QR_CODE ="";
        Status = "";
        Protocolo = "";
        xmlRetorno = "";
         
   try {
     // For NF-e only the endpoint classes are set up, and the XML is left as given until the
     // `xmlns` step further down.
     if(Menu_Vendas.NFE == true){  
        Class_Web_Service Web_Service = new Class_Web_Service();
            Web_Service.Estado();
               Web_Service.Sefaz();                
           }
       else{
         Class_Web_Service_NFCe.Estado();
         Class_Web_Service_NFCe.Sefaz();
         
              // The QR value is read before the XML is changed, because `getNFe` unmarshals this
              // same envelope to find the access key.
              QR_CODE = GET_QRCODE(xmlEnvNFe);
              String urlCode = "https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx";
                                            
        // Each `</infNFe>` gets a supplement block with an empty CDATA `qrCode` placeholder; the
        // QR text is added to that element through the object model below.
        xmlEnvNFe = xmlEnvNFe.replace("</infNFe>", "</infNFe><infNFeSupl><qrCode><![CDATA[]]></qrCode><urlChave>"+urlCode+"</urlChave></infNFeSupl>");
                       
        OMElement om = AXIOMUtil.stringToOM(xmlEnvNFe);         
        OMFactory f = OMAbstractFactory.getOMFactory();
        // Using a CDATA text node keeps the QR value unescaped in the serialized XML.
        OMText omt = f.createOMText(QR_CODE, XMLStreamReader.CDATA);
        
        
        // For each `NFe` child of the envelope, the NFe namespace is set as an `xmlns` attribute
        // and the QR text is added under every `infNFeSupl/qrCode`.
        for (final Iterator elementNfe = om.getChildrenWithLocalName("NFe"); elementNfe.hasNext(); ) {
            final Object e = elementNfe.next();
            if (e instanceof OMElement) {
                final OMElement eNfe = (OMElement) e;

                if("NFe".equals(eNfe.getLocalName())) 
                eNfe.addAttribute("xmlns","http://www.portalfiscal.inf.br/nfe", null);  

                for (final Iterator elementInfSupl = eNfe.getChildrenWithLocalName("infNFeSupl"); elementInfSupl.hasNext(); ) {
                    final Object eInfSupl = elementInfSupl.next();
                    if (eInfSupl instanceof OMElement) {
                        final OMElement eeInfSupl = (OMElement) eInfSupl;
                        
                        for(final Iterator elementqrCode= eeInfSupl.getChildrenWithLocalName("qrCode"); elementqrCode.hasNext();){
                            final Object eqrCode = elementqrCode.next();
                            if(eqrCode instanceof OMElement) { 
                               final OMElement ee = (OMElement)eqrCode;
                               ee.addChild(omt);                         
                            }
                        }
                    }
                }
            }
        }
          xmlEnvNFe = om.toString();
        }
	// The state code comes from whichever endpoint class was configured above, so it matches the
	// chosen model.
	String codigoDoEstado = "";
        if (Menu_Vendas.NFE == true){
        codigoDoEstado = Class_Web_Service.CodigoEstado;
        }
            else{
                   codigoDoEstado = Class_Web_Service_NFCe.CodigoEstado;
               }
  
   String url = "";
   Class_Consultar_Status_Servico Status_Servico = new Class_Consultar_Status_Servico();
     
        // A true service status selects the regular authorization URL. Otherwise NF-e falls back
        // to the contingency URL, while NFC-e shows a message and is not sent.
        if (Status_Servico.Status_Servico(Menu_Vendas.NFE) == true) {
            System.out.println("prod");
           if (Menu_Vendas.NFE == true) {
           url = Class_Web_Service.NfeAutorizacao;
           } else {
             url = Class_Web_Service_NFCe.NfeAutorizacao;
                }
        } else {
            System.out.println("homo");
            if (Menu_Vendas.NFE == true) {
               url = Class_Web_Service.NfeAutorizacaoContingencia;
        } else {
              JOptionPane.showMessageDialog(null, "O GID encontra-se momentaneamente fora do ar!");
              return;
                }
        }
    
     // Name of the CA certificate store handed to the socket factory for checking the server
     // certificate.
     String arquivoCacertsGeradoTodosOsEstados = "NFeCacerts";
   
      // The Windows user certificate store, reached through the SunMSCAPI provider; `load(null,
      // null)` is required before its aliases can be read.
      KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
      ks.load(null, null);
  
      KeyStore.PrivateKeyEntry pkEntry = null;
      Enumeration aliasesEnum = ks.aliases();
      PrivateKey privateKey = null;
       
      // When no alias has been chosen yet, the selection window is opened before the store is
      // searched.
      if(Menu_Principal.CERTIFICADO_DIGITAL == null){
         Janela_Seleciona_Certificado cert = new Janela_Seleciona_Certificado(null, true);  
         cert.setVisible(true); }
   
         while (aliasesEnum.hasMoreElements()) {
            aliasesEnum.nextElement();
            String alias = Menu_Principal.CERTIFICADO_DIGITAL;
            if (ks.isKeyEntry(alias)) {
              pkEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(alias,
                      new KeyStore.PasswordProtection(cSenha));
              privateKey = pkEntry.getPrivateKey();
              break;
            }
        }
   X509Certificate cert = (X509Certificate) pkEntry.getCertificate();
		
        // The socket factory carries the client certificate and private key, so the TLS handshake
        // presents them to the server.
        SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(cert, privateKey);
        socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoTodosOsEstados);
              
         //Associando a nossa SSLSocketFactory ao protocolo https.
        Protocol protocol = new Protocol("https", socketFactoryDinamico, 443);
        Protocol.registerProtocol("https", protocol);
        
        // The (possibly rewritten) XML is parsed again and the NFe namespace is set as an `xmlns`
        // attribute on each `NFe` child.
        OMElement ome = AXIOMUtil.stringToOM(xmlEnvNFe);
        
        for (final Iterator children = ome.getChildrenWithLocalName("NFe"); children.hasNext(); ) {
            final OMElement omElement = (OMElement) children.next();

    
            if (omElement != null) {
               if( "NFe".equals(omElement.getLocalName())) 
               omElement.addAttribute("xmlns","http://www.portalfiscal.inf.br/nfe", null);         
            }
        }
        
        // The whole envelope travels as the message's extra element.
        NFeAutorizacao4Stub.NfeDadosMsg dadosMsg = new NFeAutorizacao4Stub.NfeDadosMsg();
        dadosMsg.setExtraElement(ome);
        
     // The file is written before the call, so it records the attempted state and URL even when
     // sending fails.
     Criar_Arquivo_Envio(codigoDoEstado,url);
         
        NFeAutorizacao4Stub stub = new NFeAutorizacao4Stub(url);
        NFeAutorizacao4Stub.NfeResultMsg result = stub.nfeAutorizacaoLote(dadosMsg);
 
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder docBuilder = factory.newDocumentBuilder();
        // The parsed document is discarded; this step only makes a malformed answer throw before
        // `xmlRetorno` is set.
        docBuilder.parse(new InputSource(new StringReader(result.getExtraElement().toString())));
        
        xmlRetorno = result.getExtraElement().toString();
   
      } catch(Exception ex) {  
          ex.printStackTrace();
          JOptionPane.showMessageDialog(null, "Erro no Envio da NF-e -> " + ex.toString());
          }	
    }
     
     
 
    /**
     * Writes the state code and endpoint to a text file, replacing any previous contents, before
     * each send; the Xmls_GID folder is created when missing.
     */
    private void Criar_Arquivo_Envio(String cUF,String Url){
    try
    {
       // `mkdirs` returning false because the folder already exists is ignored, and the write
       // still proceeds.
       new File("Xmls_GID").mkdirs();
       BufferedWriter br =
       new BufferedWriter(new FileWriter(new File("Xmls_GID/Dados_Envio_NFe.txt")));
            br.write("cUF = " + cUF);
             br.newLine();
            br.write("Url = " + Url);
           br.close();
} catch(Exception ex) {
          ex.printStackTrace(); 
          JOptionPane.showMessageDialog(null,ex.toString());
     }
   }
    
     public String retornaRecibo() {
         return Recibo;
    }

    public String retornaMotivo() {
        return Motivo;
    }
   
    public String retornaCStatus(){
       return Status;
   }
    
     public String retornaProtocolo(){
    return Protocolo;
    }

   public String retornaDATA(){
    return Data;
    }
   
    public String retornoXML(){
          return xmlRetorno;
          }
  
 /**
  * Returns the QR value for the first `NFe` in the envelope, or an empty string when nothing could
  * be built. The access key is the `Id` with "NFe" removed. A value is first computed from that
  * key with the fixed argument "2". A `DADOS_QR_CODE` row stored under the same key then replaces
  * it when present.
  */
 private static String GET_QRCODE(String XMLEnvio) {
	String info = "";	
		try {
			
	       			Class.forName(driverName);
                                // The previous call's connection is closed before a new one is
                                // opened. A connection failure leaves conn null or closed, and
                                // prepareStatement below then fails inside the second catch.
                                if (conn != null) {
                                    conn.close();
                                }
                                conn = DriverManager.getConnection(databaseURL,user,password);
                         } 
			catch (ClassNotFoundException | SQLException e) {
				e.printStackTrace();
                                JOptionPane.showMessageDialog(null, e.toString());
			}
		try {
			
                     TEnviNFe wNfe = getNFe(XMLEnvio);
			if (wNfe != null) {
			   // Only the first `NFe` of the batch is used. An `Id` of "NFe" followed by 44 digits
			   // yields the 44 digits.
			   String chave = wNfe.getNFe().get(0).getInfNFe().getId().replace("NFe",  "");
                           info = Class_NFCe_Gerar_QR_CODE.QR_CODE(chave ,"2"); 
                        String sql = "select DADOS_QR_CODE from NFE_SAVE_DADOS where DADOS_CHAVE_ACESSO = ?";
                        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                            stmt.setString(1, chave);
                            try (ResultSet rs = stmt.executeQuery()) {
                                // Only the first matching row is used; with no row the computed
                                // value is kept.
                                if (rs.next()) {
                                    info = rs.getString(1);               
                                }
                            }
                        }              
                 
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "Get_QRCODE error :" + e.toString() );	
		}
		return info;
	}
 
       /**
        * Unmarshals the envelope as `TEnviNFe`, giving the type explicitly so the root element's
        * name is not used to choose the class. JAXB errors are shown and rethrown as a plain
        * `Exception` carrying the message.
        */
       private static TEnviNFe getNFe(String XMLEnvio) throws Exception {
    	TEnviNFe nfe = null;
		JAXBContext context;
		Unmarshaller unmarshaller;

		try {
			context = JAXBContext.newInstance(TEnviNFe.class);
			unmarshaller = context.createUnmarshaller();

			JAXBElement<TEnviNFe> root = unmarshaller.unmarshal(new StreamSource (new StringReader (XMLEnvio)), TEnviNFe.class);
			 nfe = root.getValue();
		} catch (JAXBException ex) {
			ex.printStackTrace();
                        IbrOptionpane.Show(null,"get_MFe error :" + ex.toString() );
			throw new Exception(ex.toString());
		}

		return nfe;
	}
   
 
}
