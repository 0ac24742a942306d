package Conexao_Banco_Dados;

/**
 * Endereço JDBC do banco Firebird usado por todas as classes. Vem da propriedade de sistema
 * "banco.local"; sem ela, o banco criado por scripts/hosts.sh nesta máquina.
 */
public class Class_Conexao_Banco_de_Dados {

    public static String local = System.getProperty("banco.local",
            "jdbc:firebirdsql://localhost:3050//var/lib/firebird/3.0/data/ERP.FDB?charSet=UTF-8");
}
