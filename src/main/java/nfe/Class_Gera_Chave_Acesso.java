/*
 * Builds the 44-digit NF-e or NFC-e access key and stores it and its parts in static fields read
 * by the getters. The constructor opens one database connection and statement, which every query
 * in the class reuses. `ChaveAcesso` reads the company CNPJ and, when no number is passed, reads
 * the note number (and, for NFC-e, the series) from the database. It then concatenates fixed-width
 * parts, using `lpadTo` for padding and a random 8-digit code, and appends the `modulo11` check
 * digit.
 */
package nfe;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;

import vendas.Menu_Vendas;

public final class Class_Gera_Chave_Acesso {

    /**
     * Opened once in the constructor. Each query on this shared statement closes the statement's
     * previous `ResultSet`, so callers finish reading one result before the next query runs.
     */
    private Connection conn = null;
    private Statement stmt = null;

    String databaseURL = Class_Conexao_Banco_de_Dados.local;
    String user = Class_Conexao_Banco_de_Dados.usuario;
    String password = Class_Conexao_Banco_de_Dados.senha;
    String driverName = "org.firebirdsql.jdbc.FBDriver";

    /**
     * Static, so the latest `ChaveAcesso` call on any instance decides what every instance's
     * getters return.
     */
    public static String chaveacesso;
    public static String numerochave;
    public static String modeloNfe;
    public static String serieNfe;
    public static String GeracNF;
    public static Integer Digito;

    public Class_Gera_Chave_Acesso() {
        try {
            Class.forName(driverName);
            conn = DriverManager.getConnection(databaseURL,user,password);
            stmt = conn.createStatement();

    }
    catch (ClassNotFoundException ce) {
            show("Classe não foi encontrada: " + ce.getMessage());
    }
    catch (SQLException se) {
            show("ERRO SQL: " + se.getMessage());
    }
 }

    public void show(String mensagem) {
        JOptionPane.showMessageDialog(null, mensagem, "ERRO", JOptionPane.INFORMATION_MESSAGE);
    }

   /**
    * When `numero` is null, the number comes from the database for the current model, and for
    * NFC-e the series does too, replacing `serieN`.
    */
   public void ChaveAcesso(String numero, String tpEmis,String serieN) { 
       // Two-digit year followed by two-digit month from the current clock.
       SimpleDateFormat sd = new SimpleDateFormat("yyMM");
       Calendar c = new GregorianCalendar();
       String data = sd.format(c.getTime());
       String cnpj = null;
       System.out.println("serieN " + serieN);
       String serieNota = serieN;
       
       String sql = "SELECT * FROM DADOS_EMPRESA";
        try {
    
             ResultSet rs = this.stmt.executeQuery(sql);
              // When several company rows exist, the CNPJ of the last one is used; without any
              // rows, or when the query fails (shown), cnpj stays null and the key build fails
              // inside the catch.
              while (rs.next()) {
             
                cnpj = rs.getString("EMPRESA_CNPJ");  
            
                        }} catch (SQLException ex) {
                show("ERRO SQL: " + ex.getMessage());
              }
      
        System.out.println("serieNota " + serieNota);
         System.out.println("numero " + numero);
      if(numero == null){
             if(Menu_Vendas.NFE){
              numero = Numero_NFe();  
             }
                  else{
                    numero = Numero_NFCe();
                    serieNota = Serie_NFCe();
                    }
         }

     System.out.println("serieNota " + serieNota);
       
    try { 
       
       String cUF = "43"; 
       String dataAAMM = data;
       String cnpjCpf = cnpj;
       String serie = serieNota; 
       String nNF = numero;
       // The model is "55" when `Menu_Vendas.NFE` is true and "65" otherwise.
       String mod ="55";
        if(!Menu_Vendas.NFE){
           mod = "65";
        }
         System.out.println("serie " + serie);
         
       // A random value scaled to 99999999, written as its whole part with leading zeros to 8
       // digits.
       double Cnf = Math.random()*99999999;
       String cNF = String.format("%08d", (long) Cnf);
       GeracNF = cNF;
       numerochave = numero;
       modeloNfe = mod;
       serieNfe = serie;
       // Parts in order with widths: state 2, year-month 4, CNPJ 14, model 2, series 3, number 9,
       // emission type 1, random code 8. That gives 43 digits, and the check digit makes 44. For
       // example, series "1" becomes "001".
       StringBuilder chave = new StringBuilder();
        chave.append(lpadTo(cUF, 2, '0'));
        chave.append(lpadTo(dataAAMM, 4, '0'));
        // Punctuation is removed first, so a formatted CNPJ contributes only its digits. Shorter
        // values get leading zeros.
        chave.append(lpadTo(cnpjCpf.replaceAll("\\D", ""), 14, '0'));
        chave.append(lpadTo(mod, 2, '0'));
        chave.append(lpadTo(serie, 3, '0'));
        chave.append(lpadTo(String.valueOf(nNF), 9, '0'));
        chave.append(lpadTo(tpEmis, 1, '0'));
        chave.append(lpadTo(cNF, 8, '0'));
        chave.append(modulo11(String.valueOf(chave)));
        chaveacesso =  String.valueOf(chave); 
        // The check digit is always a single digit, so the last character of the key is the whole
        // digit.
        Digito =  Integer.parseInt(chaveacesso.substring(chaveacesso.length() - 1,chaveacesso.length()));
        
   }
    catch(Exception e)
    {
            e.printStackTrace();
            error(e.toString());
            // No key was built: the getters return null, not the previous note's key.
            chaveacesso = null;
            numerochave = null;
            modeloNfe = null;
            serieNfe = null;
            GeracNF = null;
            Digito = null;
            show("Erro ao gerar a chave de acesso: " + e.toString());
    }
  }

    /**
     * Weights 2 to 9 are applied from the rightmost digit and wrap back to 2 after 9. The
     * remainder of the sum by 11 gives 0 when it is 0 or 1, and otherwise 11 minus it. For "123":
     * 3×2 + 2×3 + 1×4 = 16, 16 mod 11 = 5, so the result is 6.
     */
    public static Integer modulo11(String codigo) {
        int total = 0;
        int peso = 2;
	for(int i = 0; i < codigo.length(); i++) {
            // Subtracting 48 turns an ASCII digit character into its value.
            total += (codigo.charAt(codigo.length() - 1 - i) - 48) * peso;
            if(++peso == 10) {
            peso = 2;
            }
        }
       int resto = total % 11;
        return (resto == 0 || resto == 1) ? 0 : 11 - resto;

    }
    /**
     * Trims, left-pads with `ch` up to `width`, then cuts longer values to their first `width`
     * characters. So "7" at width 3 gives "007", and "1234" at width 3 gives "123".
     */
    public static String lpadTo(String input, int width, char ch) {
        StringBuilder sb = new StringBuilder(input.trim());
        while (sb.length() < width) {
            sb.insert(0, ch);
        }
        String strPad = sb.toString();
        if (strPad.length() > width) {
            strPad = strPad.substring(0, width);
        }
        return strPad;
    }
   /**
    * Uses the first row's `NUMERO`. It returns null when the table is empty or the query fails
    * (the failure is shown).
    */
   private String Numero_NFe(){
  String numero = null;
   String sql="SELECT * FROM NFE_NUMERO";
  try {
   ResultSet res = stmt.executeQuery(sql);
     if(res.next()){
         numero = res.getString("NUMERO");
           }
         }
          catch (SQLException ex) {
          JOptionPane.showMessageDialog(null, ex.toString());
           }
          System.out.println("numero nfe " + numero);
   return numero;    
  }
   
   /**
    * Reads the first row of the same table as `Serie_NFCe`, each in its own query.
    */
   private String Numero_NFCe(){
  String numero = null;
   String sql="SELECT * FROM NFCE_NUMERO";
  try {
   ResultSet res = stmt.executeQuery(sql);
     if(res.next()){
        numero = res.getString("NUMERO_NFCE");
             }
        }
          catch (SQLException ex) {
          JOptionPane.showMessageDialog(null, ex.toString());
           }
   return numero;    
  }
   
   private String Serie_NFCe(){
  String serie = null;
   String sql="SELECT * FROM NFCE_NUMERO";
  try {
   ResultSet res = stmt.executeQuery(sql);
     if(res.next()){
        serie = res.getString("NUMERO_SERIE");
             }
        }
          catch (SQLException ex) {
          JOptionPane.showMessageDialog(null, ex.toString());
           }
   return serie;    
  }
   
    /**
     * Writes to the console only; the user-facing message comes from `show`.
     */
    private static void error(String error) {
        System.out.println("| ERROR: " + error);
    }

   public String retornaChave(){
    return chaveacesso;
   }
   public String retornaNumero(){
    return numerochave;
   }
   public String retornaModelo(){
    return modeloNfe;
   }
   public String retornaSerie(){
    return serieNfe;
   }
   
   public String retornacNF(){
    return GeracNF;
   }
   
      public Integer retornaDV(){
    return Digito;
   }
 
  
}
