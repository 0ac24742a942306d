package Conexao_Banco_Dados;

/**
 * Endereço JDBC, usuário e senha do banco Firebird usado por todas as classes. Vêm das propriedades
 * de sistema "banco.local", "banco.usuario" e "banco.senha"; sem elas, o banco criado por
 * scripts/hosts.sh nesta máquina e o SYSDBA que ele configura.
 */
public class Class_Conexao_Banco_de_Dados {

    /**
     * These values are read once, when the class loads. The system properties therefore have to be
     * set before first use.
     */
    public static String local = System.getProperty("banco.local",
            "jdbc:firebirdsql://localhost:3050//var/lib/firebird/3.0/data/ERP.FDB?charSet=UTF-8");
    public static String usuario = System.getProperty("banco.usuario", "sysdba");
    public static String senha = System.getProperty("banco.senha", "masterkey");
}
