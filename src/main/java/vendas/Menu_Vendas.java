package vendas;

/**
 * Modelo do documento em emissão: true para NF-e (55), false para NFC-e (65).
 */
public class Menu_Vendas {

    /**
     * Static and mutable, so every caller shares it. Tests set it before each emission.
     */
    public static boolean NFE = true;
}
