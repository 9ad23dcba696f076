// Stand-in for the ICBC pay SDK's pay request (com.icbc.paysdk.c.b_2): the merchant's interface name
// and version, transaction data, signature and certificate, set through a(..) to e(..).
package com.icbc.paysdk.c;

public class b_2 {

    private String interfaceName;
    private String interfaceVersion;
    private String tranData;
    private String merSignMsg;
    private String merCert;

    /** Sets the interface name. */
    public void a(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /** Sets the interface version. */
    public void b(String interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
    }

    /** Sets the transaction data. */
    public void c(String tranData) {
        this.tranData = tranData;
    }

    /** Sets the merchant's signature of the transaction data. */
    public void d(String merSignMsg) {
        this.merSignMsg = merSignMsg;
    }

    /** Sets the merchant's certificate. */
    public void e(String merCert) {
        this.merCert = merCert;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getInterfaceVersion() {
        return interfaceVersion;
    }

    public String getTranData() {
        return tranData;
    }

    public String getMerSignMsg() {
        return merSignMsg;
    }

    public String getMerCert() {
        return merCert;
    }
}
