/*
 * Builds the NFC-e QR code text in one static call that opens and closes its own JDBC connection
 * and reads only the first row of NFCE_CSC. An empty table, or a database or digest error, makes
 * it return an empty string, and an error is also shown in a dialog.
 */
package vendas;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JOptionPane;

import nfe.Class_Web_Service_NFCe;

/**
 * Texto do QR Code da NFC-e emitida em linha (versão 2): endereço de consulta?p=chave|versão|
 * ambiente|identificador do CSC|hash, o hash sendo o SHA-1 em hexadecimal dos parâmetros seguidos
 * do CSC (tabela NFCE_CSC).
 */
public class Class_NFCe_Gerar_QR_CODE {

    public static String QR_CODE(String chave, String versao) {
        String qr_code = "";
        // Runs before Class_Web_Service_NFCe.Ambiente is read into the parameters below.
        Class_Web_Service_NFCe.Estado();
        try (Connection conn = DriverManager.getConnection(Class_Conexao_Banco_de_Dados.local, Class_Conexao_Banco_de_Dados.usuario, Class_Conexao_Banco_de_Dados.senha);
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT * FROM NFCE_CSC")) {
            if (rs.next()) {
                // Parsing ID_TOKEN as an int drops leading zeros, so a stored 000001 goes out as
                // 1. A non-numeric value throws NumberFormatException, which is not among the
                // exceptions caught here.
                String parametros = chave + "|" + versao + "|" + Class_Web_Service_NFCe.Ambiente + "|" + Integer.parseInt(rs.getString("ID_TOKEN").trim());
                StringBuilder hash = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest((parametros + rs.getString("CSC").trim()).getBytes(StandardCharsets.UTF_8))) {
                    // SHA-1 yields 20 bytes, so the hash is 40 uppercase hex digits; a byte of -1
                    // prints as FF.
                    hash.append(String.format("%02X", b));
                }
                qr_code = rs.getString("URL_QRCODE").trim() + "?p=" + parametros + "|" + hash;
            }
        } catch (SQLException | NoSuchAlgorithmException e) {
            JOptionPane.showMessageDialog(null, e.toString());
        }
        return qr_code;
    }
}
