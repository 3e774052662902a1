/*
 * Stand-in for the UC game SDK, a sign-in and billing service that no registry serves.
 */
package cn.uc.gamesdk.info;

public class PaymentInfo {
    private String roleId;
    private String roleName;
    private float amount;
    private String notifyUrl;
    private String transactionNumCP;

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public void setTransactionNumCP(String transactionNumCP) {
        this.transactionNumCP = transactionNumCP;
    }

    @Override
    public String toString() {
        return "roleId=" + roleId + " roleName=" + roleName + " amount=" + amount
                + " notifyUrl=" + notifyUrl + " transactionNumCP=" + transactionNumCP;
    }
}
