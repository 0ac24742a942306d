package nfe;

/**
 * Código do estado, ambiente e endereços dos web services da NFC-e (modelo 65), lidos da tabela
 * WEB_SERVICE_SEFAZ.
 */
public class Class_Web_Service_NFCe {

    public static String CodigoEstado;
    public static String Ambiente;
    public static String NfeAutorizacao;
    public static String NfeStatusServico;

    /**
     * Static, unlike Class_Web_Service. Each call queries the database again.
     */
    public static void Estado() {
        String[] linha = Class_Web_Service.Configuracao("65");
        CodigoEstado = linha[0];
        Ambiente = linha[1];
    }

    /**
     * Reads the model 65 row. The contingency column is not kept for NFC-e.
     */
    public static void Sefaz() {
        String[] linha = Class_Web_Service.Configuracao("65");
        NfeAutorizacao = linha[2];
        NfeStatusServico = linha[4];
    }
}
