/*
 * Runs a background loop that, every five minutes, checks availability through
 * Class_Consultar_Disponibilidade_Gid and, when it reports true, resends to
 * Class_Confirmar_Venda_Contingencia_Gid each note flagged DADOS_CONTINGENCIA_GID='S'.
 * Enviar_NFe_Contingencia_GID starts the thread and returns at once, while Contingencia_GID makes
 * one pass over the flagged notes. Each note the confirmation accepts has its flag set to 'N', so
 * the next pass reads only notes that are still unconfirmed. Errors are shown in a dialog and the
 * loop carries on.
 */
package Main;

import Conexao_Banco_Dados.Class_Conexao_Banco_de_Dados;

import GID_Consultar_Disponibilidade.Class_Consultar_Disponibilidade_Gid;

import GID_Venda_Contingencia.Class_Confirmar_Venda_Contingencia_Gid;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;

import javax.swing.JOptionPane;

public class Class_Enviar_NFe_Contingencia_GID {

    /**
     * Static initializers copy these values once, when the class is initialized, so later
     * reassignments of the Class_Conexao_Banco_de_Dados fields do not reach them.
     */
    static String databaseURL = Class_Conexao_Banco_de_Dados.local;
    static String user = Class_Conexao_Banco_de_Dados.usuario;
    static String password = Class_Conexao_Banco_de_Dados.senha;
    static String driverName = "org.firebirdsql.jdbc.FBDriver";

    public static void Enviar_NFe_Contingencia_GID() {
        Thread thread = new Thread() {
            @Override
            public void run() {

                Class_Consultar_Disponibilidade_Gid disponibilidade = new Class_Consultar_Disponibilidade_Gid();

                // Inicio do loop
                while (true) {
                    try {
                        System.out.println("veio pra thread");
                        // Waits 300000 ms (five minutes) before each check, so the first pass
                        // comes five minutes after the thread starts.
                        Thread.sleep(300000);
                        if (disponibilidade.Consultar_Disponibilidade()) {
                            Contingencia_GID();
                        }
                    } catch (Exception exception) {
                        // Any exception, including an interrupt during the sleep, is shown here
                        // and the loop goes on to its next wait rather than ending.
                        JOptionPane.showMessageDialog(null, exception.toString());
                    }
                }
            }
        };
        thread.start();
    }

    private static void Contingencia_GID() {
        try {
            System.out.println("C-1");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            System.out.println("C-2");
            Class_Confirmar_Venda_Contingencia_Gid venda = new Class_Confirmar_Venda_Contingencia_Gid();
            System.out.println("C-3");
            Class.forName(driverName);

            // This connection and statement stay open while the flagged rows are read. The inner
            // join keeps only notes that have a matching NFE_PROTOCOLO row, which supplies the
            // protocol.
            try (Connection conn = DriverManager.getConnection(databaseURL, user, password); Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery("select DADOS_CHAVE_ACESSO, PROTOCOLO, DADOS_DATA_EMISSAO, DADOS_VALOR_NOTA from NFE_SAVE_DADOS inner join NFE_PROTOCOLO on DADOS_CHAVE_ACESSO = CHAVE where DADOS_CONTINGENCIA_GID='S'")) {
                    while (rs.next()) {
                        String chave = rs.getString(1);
                        System.out.println("C-4 chave: " + chave);

                        // The emission date is sent as yyyy-MM-dd and the value with two decimals,
                        // e.g. 1234.5 becomes "1234.50"; the decimal mark follows the default
                        // locale.
                        if (venda.Confirmar_Venda_Contingencia_Gid(chave, rs.getString(2), df.format(rs.getDate(3)), String.format("%.02f", rs.getDouble(4)))) {
                            // The update runs on its own connection, opened for each accepted
                            // note, leaving stmt and its open result set untouched. A rejected
                            // note keeps 'S' and is tried again on the next pass.
                            try (Connection con = DriverManager.getConnection(databaseURL, user, password); PreparedStatement stm = con.prepareStatement("update NFE_SAVE_DADOS set DADOS_CONTINGENCIA_GID='N' where DADOS_CHAVE_ACESSO=?")) {
                                stm.setString(1, chave);
                                stm.executeUpdate();
                            }
                        }
                    }
                }
            }

        } catch (ClassNotFoundException | SQLException exception) {
            JOptionPane.showMessageDialog(null, exception.toString());
        }
    }
}
