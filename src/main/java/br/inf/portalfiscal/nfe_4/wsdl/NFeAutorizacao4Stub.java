package br.inf.portalfiscal.nfe_4.wsdl;

import java.rmi.RemoteException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;

/**
 * Cliente Axis2 do serviço NFeAutorizacao4 (SOAP 1.2): envia o lote em nfeDadosMsg e devolve o
 * conteúdo de nfeResultMsg.
 */
public class NFeAutorizacao4Stub {

    public static final String NAMESPACE = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeAutorizacao4";
    private final ServiceClient serviceClient;

    public NFeAutorizacao4Stub(String url) throws AxisFault {
        serviceClient = new ServiceClient();
        Options options = serviceClient.getOptions();
        options.setTo(new EndpointReference(url));
        options.setSoapVersionURI(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI);
        options.setAction(NAMESPACE + "/nfeAutorizacaoLote");
    }

    public NfeResultMsg nfeAutorizacaoLote(NfeDadosMsg nfeDadosMsg) throws RemoteException {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement dados = factory.createOMElement("nfeDadosMsg", factory.createOMNamespace(NAMESPACE, ""));
        dados.addChild(nfeDadosMsg.getExtraElement());
        OMElement resposta = serviceClient.sendReceive(dados);
        resposta.build();
        NfeResultMsg result = new NfeResultMsg();
        result.setExtraElement(resposta.getFirstElement());
        serviceClient.cleanupTransport();
        return result;
    }

    public static class NfeDadosMsg {

        private OMElement extraElement;

        public OMElement getExtraElement() {
            return extraElement;
        }

        public void setExtraElement(OMElement extraElement) {
            this.extraElement = extraElement;
        }
    }

    public static class NfeResultMsg {

        private OMElement extraElement;

        public OMElement getExtraElement() {
            return extraElement;
        }

        public void setExtraElement(OMElement extraElement) {
            this.extraElement = extraElement;
        }
    }
}
