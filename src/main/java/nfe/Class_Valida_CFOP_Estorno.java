/*
 * Looks up the CFOP stored for a note's products in a Firebird database and maps it to the CFOP to
 * use for the note's return. Valida_Cfop queries by access key, reads the first joined row, and
 * translates its code through a fixed table. It returns the result, or null when no row matches,
 * when the code has no mapping, or when a listed exception is caught; the last two cases also show
 * a Swing dialog.
 */
package nfe;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JOptionPane;

public class Class_Valida_CFOP_Estorno {

    private static Connection conn = null;
    private static Statement stmt = null;
    /**
     * These credentials are copied from Class_Conexao_Banco_de_Dados once, when this class is
     * initialised, so if those source fields are reassigned later, this class keeps connecting
     * with the old values.
     */
    private static String databaseURL = Class_Conexao_Banco_de_Dados.local;
    private static String user = Class_Conexao_Banco_de_Dados.usuario;
    private static String password = Class_Conexao_Banco_de_Dados.senha;
    private static String driverName = "org.firebirdsql.jdbc.FBDriver";

    public static String Valida_Cfop(String chave) {
        String cfop = null;
        try {
            String sql = "SELECT * FROM NFE_PROTOCOLO INNER JOIN NFE_SAVE_PROD "
                    + "ON NFE_PROTOCOLO.NUMERO = NFE_SAVE_PROD.PROD_NUMERO_NFE "
                    + "WHERE NFE_PROTOCOLO.CHAVE=?";
            // Loads the Firebird JDBC driver class by name; if it is missing from the classpath,
            // the ClassNotFoundException is caught below and shown in a dialog.
            Class.forName(driverName);
            // Each call opens a fresh connection, and try-with-resources closes it and the
            // statement when the block ends, including on error.
            try (Connection con = DriverManager.getConnection(databaseURL, user, password); PreparedStatement stm = con.prepareStatement(sql)) {
                // The key is bound as a parameter, so its text is sent as a value and not spliced
                // into the SQL.
                stm.setString(1, chave);
                try (ResultSet rs = stm.executeQuery()) {
                    // Only the first joined row is read, so a note with several product rows is
                    // judged by one of them, and without an ORDER BY the database decides which
                    // one comes first. If no row matches the key, cfop stays null and no dialog
                    // appears. A null PROD_CFOP makes the first equals call throw
                    // NullPointerException, which the catch below does not list, so the exception
                    // reaches the caller.
                    if (rs.next()) {
                        // Maps the original note's CFOP to the CFOP used for its return
                        String cfop_nota = rs.getString("PROD_CFOP");
                        // The match is on the exact string, so a value with padding or different
                        // formatting falls through to the "not registered" message. Several source
                        // codes share the same target; for example, 5102, 5104 and 5202 all map to
                        // 1202.
                        if (cfop_nota.equals("1102")) {
                            cfop = "5202";
                        } else if (cfop_nota.equals("1113")) {
                            cfop = "5918";
                        } else if (cfop_nota.equals("1202")) {
                            cfop = "5202";
                        } else if (cfop_nota.equals("1949")) {
                            cfop = "5949";
                        } else if (cfop_nota.equals("2202")) {
                            cfop = "6202";
                        } else if (cfop_nota.equals("5101")) {
                            cfop = "1201";
                        } else if (cfop_nota.equals("5102")) {
                            cfop = "1202";
                        } else if (cfop_nota.equals("5104")) {
                            cfop = "1202";
                        } else if (cfop_nota.equals("5152")) {
                            cfop = "1209";
                        } else if (cfop_nota.equals("5202")) {
                            cfop = "1202";
                        } else if (cfop_nota.equals("5403")) {
                            cfop = "1411";
                        } else if (cfop_nota.equals("5405")) {
                            cfop = "1411";
                        } else if (cfop_nota.equals("5915")) {
                            cfop = "1916";
                        } else if (cfop_nota.equals("5949")) {
                            cfop = "1949";
                        } else if (cfop_nota.equals("6102")) {
                            cfop = "2202";
                        } else if (cfop_nota.equals("6108")) {
                            // For example, a product row holding "6108" yields "2202", the same
                            // result as "6102" and "6202".
                            cfop = "2202";
                        } else if (cfop_nota.equals("6202")) {
                            cfop = "2202";
                        } else if (cfop_nota.equals("6403")) {
                            cfop = "2411";
                        } else if (cfop_nota.equals("6404")) {
                            cfop = "2411";
                        } else if (cfop_nota.equals("6915")) {
                            cfop = "2916";
                        } else {
                            // An unlisted code only raises this dialog and leaves cfop null, so
                            // the return value alone cannot tell this case apart from a key with
                            // no rows.
                            JOptionPane.showMessageDialog(null, "CFOP de devolução não cadastrado!");
                        }
                    }
                }
            }
        } catch (ClassNotFoundException | SQLException | NumberFormatException e) {
            // Driver and SQL errors are shown to the user and printed, and the method then falls
            // through to return null.
            JOptionPane.showMessageDialog(null, e.toString());
            e.printStackTrace();
        }
        // Returns the mapped code, or null in any of the three cases above: no row for the key, an
        // unlisted code, or a caught exception.
        return cfop;
    }
}
