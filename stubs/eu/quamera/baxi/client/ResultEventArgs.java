/* Stand-in for the terminal client library (not served): the fields that its local mode and last
 * financial result events share; only the getters the app calls. */
package eu.quamera.baxi.client;

import java.io.Serializable;

abstract class ResultEventArgs implements Serializable {
	int resultData, result, accumulatorUpdate, issuerId, verificationMethod, totalAmount, rejectionSource, tipAmount,
			surchargeAmount;
	String truncatedPan = "", timestamp = "", sessionNumber = "", stanAuth = "", sequenceNumber = "", rejectionReason = "",
			terminalID = "", acquirerMerchantID = "", cardIssuerName = "", responseCode = "", tcc = "", aid = "", tvr = "",
			tsi = "", atc = "", aed = "", iac = "", organisationNumber = "", bankAgent = "", encryptedPAN = "", accountType = "";

	public int getResultData() { return resultData; }
	public int getResult() { return result; }
	public int getAccumulatorUpdate() { return accumulatorUpdate; }
	public int getIssuerId() { return issuerId; }
	public String getTruncatedPan() { return truncatedPan; }
	public String getTimestamp() { return timestamp; }
	public int getVerificationMethod() { return verificationMethod; }
	public String getSessionNumber() { return sessionNumber; }
	public String getStanAuth() { return stanAuth; }
	public String getSequenceNumber() { return sequenceNumber; }
	public int getTotalAmount() { return totalAmount; }
	public int getRejectionSource() { return rejectionSource; }
	public String getRejectionReason() { return rejectionReason; }
	public int getTipAmount() { return tipAmount; }
	public int getSurchargeAmount() { return surchargeAmount; }
	public String getTerminalID() { return terminalID; }
	public String getAcquirerMerchantID() { return acquirerMerchantID; }
	public String getCardIssuerName() { return cardIssuerName; }
	public String getResponseCode() { return responseCode; }
	public String getTCC() { return tcc; }
	public String getAID() { return aid; }
	public String getTVR() { return tvr; }
	public String getTSI() { return tsi; }
	public String getATC() { return atc; }
	public String getAED() { return aed; }
	public String getIAC() { return iac; }
	public String getOrganisationNumber() { return organisationNumber; }
	public String getBankAgent() { return bankAgent; }
	public String getEncryptedPAN() { return encryptedPAN; }
	public String getAccountType() { return accountType; }

	@Override
	public String toString() {
		return "Result=" + result + " TotalAmount=" + totalAmount + " CardData=" + truncatedPan + " StanAuth=" + stanAuth
				+ " Timestamp=" + timestamp + " RejectionSource=" + rejectionSource + " RejectionReason=" + rejectionReason;
	}
}
