/*
 * Writes the given number to the NUMERO column of every row in NFE_NUMERO. Each call opens and
 * closes its own connection.
 */
package nfe;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * Guarda em NFE_NUMERO o número da próxima NF-e.
 */
public class Class_Atualiza_Numero_NFE {

    public void Update(String numero) {
        try (Connection conn = DriverManager.getConnection(Class_Conexao_Banco_de_Dados.local, Class_Conexao_Banco_de_Dados.usuario, Class_Conexao_Banco_de_Dados.senha);
                PreparedStatement ps = conn.prepareStatement("UPDATE NFE_NUMERO SET NUMERO=?")) {
            // A non-numeric string throws NumberFormatException. The SQLException handler does not
            // catch it, so it reaches the caller.
            ps.setInt(1, Integer.parseInt(numero));
            ps.executeUpdate();
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(null, e.toString());
        }
    }
}
