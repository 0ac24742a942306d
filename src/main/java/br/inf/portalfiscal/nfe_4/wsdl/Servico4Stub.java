/*
 * Wraps an Axis2 ServiceClient that is fixed to one endpoint and one SOAP action when it is built.
 * Enviar wraps the caller's payload in an nfeDadosMsg element of the service namespace, sends it,
 * and hands back the reply's inner element. Subclasses supply the namespace and the operation, so
 * the namespace field serves both the action and the request wrapper. One client is reused across
 * calls of the same stub, and its transport is released after each reply.
 */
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
 * Cliente Axis2 de um serviço 4.00 da SEFAZ (SOAP 1.2): envia a mensagem em nfeDadosMsg e devolve
 * o conteúdo de nfeResultMsg.
 */
public class Servico4Stub {

    private final ServiceClient serviceClient;
    private final String namespace;

    protected Servico4Stub(String url, String namespace, String operacao) throws AxisFault {
        this.namespace = namespace;
        serviceClient = new ServiceClient();
        Options options = serviceClient.getOptions();
        options.setTo(new EndpointReference(url));
        options.setSoapVersionURI(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI);
        // The action is the namespace and the operation joined by a slash: NFeAutorizacao4 plus
        // nfeAutorizacaoLote gives .../NFeAutorizacao4/nfeAutorizacaoLote.
        options.setAction(namespace + "/" + operacao);
    }

    protected NfeResultMsg Enviar(NfeDadosMsg nfeDadosMsg) throws RemoteException {
        OMFactory factory = OMAbstractFactory.getOMFactory();
        OMElement dados = factory.createOMElement("nfeDadosMsg", factory.createOMNamespace(namespace, ""));
        dados.addChild(nfeDadosMsg.getExtraElement());
        OMElement resposta = serviceClient.sendReceive(dados);
        // Forces the whole reply into memory, because the cleanup below releases the transport
        // that the lazily parsed tree would still be reading from.
        resposta.build();
        NfeResultMsg result = new NfeResultMsg();
        // The element returned by sendReceive is the nfeResultMsg wrapper, and its first child is
        // the result document.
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
