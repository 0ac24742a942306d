package RalleLio;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;
import Conexao_Banco_Dados.Class_Patch_Sistema;

import java.awt.HeadlessException;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

public final class Class_Salva_RalleLio
{
    /**
     * Shared by every instance and by getConexao. It is opened when first needed, or again once it
     * is closed, and then kept for the next use.
     */
    private static Connection conn = null;
    
private Statement stmt = null;
String databaseURL = Class_Conexao_Banco_de_Dados.local;
String user = Class_Conexao_Banco_de_Dados.usuario;
String password = Class_Conexao_Banco_de_Dados.senha;
String driverName = "org.firebirdsql.jdbc.FBDriver";

public static Double VALOR_ICMS = 0.0;

public Class_Salva_RalleLio(){
    
    try
    {
        Class.forName(driverName);
        if (conn == null || conn.isClosed()) {
            conn = DriverManager.getConnection(databaseURL, user, password);
        }
        stmt = conn.createStatement();
    }
    catch (ClassNotFoundException | SQLException e) 
    {
      JOptionPane.showMessageDialog(null, e.toString());
    }
    
}    
/**
 * Returns the shared connection, opening it when there is none or it is closed; callers leave it
 * open. If the driver or connection fails, a dialog is shown and the stored connection is
 * returned, which may be null or closed.
 */
public static Connection getConexao(){
    String driver = "org.firebirdsql.jdbc.FBDriver";
    String url = Class_Conexao_Banco_de_Dados.local;
    String login = Class_Conexao_Banco_de_Dados.usuario;
    String senha = Class_Conexao_Banco_de_Dados.senha;
    
    try{
        Class.forName(driver);
        if (conn == null || conn.isClosed()) {
            conn = DriverManager.getConnection(url, login, senha);
        }
    }
    catch( ClassNotFoundException | SQLException e){
        JOptionPane.showMessageDialog(null, e.toString());
    }
    
    return conn;
}
public boolean Salva_Produtos_RalleLio(Integer id, Integer codigo, String nome_prod, Double val_unit, Double sub_total, Double qnt,String ncm,String gid, String inf_add){
      
    boolean retorno = false;
    // Without a database connection (the constructor showed why) nothing is saved.
    if (stmt == null) {
        return retorno;
    }
    
    // Quantity goes to the fifth placeholder and sub_total to the sixth, which is not the order of
    // the method parameters. Every new row starts with PRE_SITUACAO set to 'NFe Nao Emitida'.
    String sql = "INSERT INTO RALLELIO_PRODUTOS(PRE_ID_VENDA,PRE_ID_PRODUTO,PRE_NOME_PRODUTO,PRE_VALOR_UNITARIO,PRE_QUANTIDADE,PRE_SUB_TOTAL,PRE_NCM,PRE_PROD_GID,PRE_SITUACAO,PRE_INF_ADD) " 
            + "VALUES(?,?,?,?,?,?,?,?,'NFe Nao Emitida', ?)";
    
       try{
        // valores passados como texto
        PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
        // A null argument is sent as the text "null", not as SQL NULL, because String.valueOf
        // turns null into that text.
        ps.setString(1, String.valueOf(id));
        ps.setString(2, String.valueOf(codigo));
        ps.setString(3, String.valueOf(nome_prod));
        ps.setString(4, String.valueOf(val_unit));
        ps.setString(5, String.valueOf(qnt));
        ps.setString(6, String.valueOf(sub_total));
        ps.setString(7, String.valueOf(ncm));
        ps.setString(8, String.valueOf(gid));
        ps.setString(9, String.valueOf(inf_add));
        ps.execute();
        ps.close();
        retorno = true;
       }
       catch(SQLException e){
           JOptionPane.showMessageDialog(null, e.toString());
       }
   
    return retorno;
}
public boolean Salva_Dados_RalleLio(String nome_cliente,String nome_responsavel,Double total,Integer id_cliente, String data, String inf_add){
      
    boolean retorno = false;
    // Without a database connection (the constructor showed why) nothing is saved.
    if (stmt == null) {
        return retorno;
    }
    
    // Every pre-sale is stored unconfirmed, with RALLELIO_CONFIRMA set to 'N'.
    String sql = "INSERT INTO RALLELIO_DADOS(PRE_ID_CLIENTE,PRE_NOME_CLIENTE,PRE_VALOR_TOTAL,PRE_DATA_VENDA,PRE_NOME_RESPONSAVEL,RALLELIO_CONFIRMA,RALLELIO_INF_ADD) "
            + "VALUES(?,?,?,?,?,'N', ?)";
    
    try
    {
        // valores passados como texto
        PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
        ps.setString(1, String.valueOf(id_cliente));
        ps.setString(2, String.valueOf(nome_cliente));
        ps.setString(3, String.valueOf(total));
        ps.setString(4, String.valueOf(data));
        ps.setString(5, String.valueOf(nome_responsavel));
        ps.setString(6, String.valueOf(inf_add));
        ps.execute();
        ps.close();
        retorno = true;
    }
    catch (SQLException e) 
    {
       JOptionPane.showMessageDialog(null, e.toString());
    }
    
    return retorno;   
}
public void Imprime_Condicional(Integer id){
    
    try{
    Connection conn = getConexao();
    Map parameters = new HashMap();
    // The path is relative to the working directory of the process, and only its absolute form is
    // passed to the report.
    File logoFile = new File("Logo/Logo.png");
    parameters.put("Logo",logoFile.getAbsolutePath());
    
    parameters.put("ID_RALLELIO",id);
    String arquivoJasper;
    
        try{
    //caminho jasper           
    arquivoJasper = Class_Patch_Sistema.patch+"jasper/ImprimePreVenda.jasper";
    JasperPrint rel = JasperFillManager.fillReport(arquivoJasper, parameters, conn);
    
    // Page indexes start at zero, so a three-page report prints pages 0 to 2.
    int finalPag = rel.getPages().size() -1;
    // Passing false prints straight to the default printer without showing a print dialog.
    JasperPrintManager.printPages(rel, 0, finalPag, false);
    
    // Asked only after the first copy has printed. If a JRException occurs earlier, this question
    // is skipped.
    int resposta = JOptionPane.showConfirmDialog(null, "Deseja imprimir a segunda via desta pr\u00e9-venda??", "PERGUNTA DO SISTEMA", JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
        
    //solicitando impressao 2vias
    if(resposta == JOptionPane.YES_OPTION){
    
    // The second copy fills the report again from the database. It does not reuse rel.
    Imprime_2via(id);
    
    }
        }catch(JRException e)
        {
        JOptionPane.showMessageDialog(null, e.toString());  
        }
   
    }catch(HeadlessException e){
     JOptionPane.showMessageDialog(null, e.toString());    
    }
}
/**
 * Prints the same report as Imprime_Condicional but asks nothing afterwards, so it always prints
 * exactly one extra copy.
 */
private static void Imprime_2via(Integer id){
    
    try{
    Connection conn = getConexao();
    Map parameters = new HashMap();
    File logoFile = new File("Logo/Logo.png");
    parameters.put("Logo",logoFile.getAbsolutePath());
    
    parameters.put("ID_RALLELIO",id);
    String arquivoJasper;
    
    try{
        //caminho jasper           
        arquivoJasper = Class_Patch_Sistema.patch+"jasper/ImprimePreVenda.jasper";
        JasperPrint rel = JasperFillManager.fillReport(arquivoJasper, parameters, conn);
        int finalPag = rel.getPages().size() -1;
        JasperPrintManager.printPages(rel, 0, finalPag, false);
        
    }catch(JRException e)
    {
    JOptionPane.showMessageDialog(null, e.toString());  
    }
        
    }catch(Exception e){
        JOptionPane.showMessageDialog(null, e.getMessage());
    }
}

}
