/*
 * Asks the GID whether it is available, with a request carrying only the CDV header under Id
 * "CDV". True only when the reply has COD_STATUS 1. A fault, an error reply or an exception gives
 * false without any dialog.
 */
package GID_Consultar_Disponibilidade;

import GID_Cabecalho.Class_Cabecalho_GID;
import GID_Cabecalho.Class_Envio_GID;

import com.procergs.cdv.remote.ConsultarDisponibilidadeGid;
import com.procergs.cdv.remote.ConsultarDisponibilidadeParamXML;
import com.procergs.cdv.remote.InfDisponibilidade;
import com.procergs.cdv.remote.ObjectFactory;

/**
 * Pergunta ao GID se está disponível. Roda em segundo plano, então não mostra erros: sem resposta
 * ou com erro, o GID está indisponível.
 */
public class Class_Consultar_Disponibilidade_Gid {

    public boolean Consultar_Disponibilidade() {
        InfDisponibilidade inf = new InfDisponibilidade();
        inf.setCDV(Class_Cabecalho_GID.Cabecalho_GID());
        ConsultarDisponibilidadeParamXML param = new ConsultarDisponibilidadeParamXML();
        param.setId("CDV");
        param.setInfDisponibilidade(inf);
        ConsultarDisponibilidadeGid consulta = new ConsultarDisponibilidadeGid();
        consulta.setCONSULTARDISPONIBILIDADE(param);
        Class_Envio_GID envio = new Class_Envio_GID();
        // This is set before Enviar so that no failure, exceptions included, opens a dialog. The
        // exchange is still saved to Xmls_GID.
        envio.mostrar_erros = false;
        return envio.Enviar(new ObjectFactory().createConsultarDisponibilidadeGid(consulta), "CONSULTAR_DISPONIBILIDADE",
                "Consultar_Disponibilidade", "Consulta de Disponibilidade");
    }
}
