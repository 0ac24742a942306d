/*
 * Builds the CDV header that goes with every GID request: the send time, to the second and without
 * a zone offset, and the company CNPJ from the first row of DADOS_EMPRESA. A database error is
 * shown in a dialog, and the header is still returned without a CNPJ.
 */
package GID_Cabecalho;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import com.procergs.cdv.remote.CabecalhoXML;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Cabeçalho CDV de todo pedido ao GID: o CNPJ do desmanche (DADOS_EMPRESA) e a hora do envio.
 */
public class Class_Cabecalho_GID {

    public static CabecalhoXML Cabecalho_GID() {
        CabecalhoXML cabecalho = new CabecalhoXML();
        cabecalho.setDTHENVIO(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        try (Connection conn = DriverManager.getConnection(Class_Conexao_Banco_de_Dados.local, Class_Conexao_Banco_de_Dados.usuario, Class_Conexao_Banco_de_Dados.senha);
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT * FROM DADOS_EMPRESA")) {
            if (rs.next()) {
                // Only digits are kept, so "12.345.678/0001-90" is sent as "12345678000190".
                cabecalho.setCNPJCDV(rs.getString("EMPRESA_CNPJ").replaceAll("[^0-9]", ""));
            }
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(null, e.toString());
        }
        return cabecalho;
    }
}
