package Conexao_Banco_Dados;

/**
 * Pasta do sistema que guarda jasper/ (termina em "/"). Vem da propriedade de sistema
 * "sistema.patch"; sem ela, a pasta de trabalho.
 */
public class Class_Patch_Sistema {

    /**
     * This is read once, when the class loads, so set the property before first use.
     */
    public static String patch = System.getProperty("sistema.patch", "");
}
