/*
 * Deletes every stock reservation row for one NF-e key through its own short-lived JDBC
 * connection. Any SQL error is shown in a dialog instead of being thrown, so the caller cannot
 * tell whether the delete succeeded.
 */
package vendas;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * Reserva de estoque das notas (RESERVA_ESTOQUE).
 */
public class Class_Armazena_Reserva_Estoque {

    /** Apaga todas as linhas da reserva da NF-e. */
    public void Remove_Reserva_Estoque_Geral(String chave) {
        try (Connection conn = DriverManager.getConnection(Class_Conexao_Banco_de_Dados.local, Class_Conexao_Banco_de_Dados.usuario, Class_Conexao_Banco_de_Dados.senha);
                PreparedStatement ps = conn.prepareStatement("DELETE FROM RESERVA_ESTOQUE WHERE R_CHAVE_NFE=?")) {
            // Trimming lets a key read with surrounding spaces still match; a key with no rows
            // deletes nothing and raises no error.
            ps.setString(1, chave.trim());
            ps.executeUpdate();
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(null, e.toString());
        }
    }
}
