/* Stand-in for the terminal client library's TransferAmountArgs (the library is not served): only what the app uses. */
package eu.quamera.baxi.client;

/**
 * Keeps what its setters are given; toString joins all eight values as name=value pairs.
 */
public class TransferAmountArgs {
	String operID;
	char type1, type2, type3;
	int amount1, amount2, amount3;
	String articleDetails;

	public void setOperID(String operID) {
		this.operID = operID;
	}

	public void setType1(char type) {
		type1 = type;
	}

	public void setAmount1(int amount) {
		amount1 = amount;
	}

	public void setType2(char type) {
		type2 = type;
	}

	public void setAmount2(int amount) {
		amount2 = amount;
	}

	public void setType3(char type) {
		type3 = type;
	}

	public void setAmount3(int amount) {
		amount3 = amount;
	}

	public void setArticleDetails(String articleDetails) {
		this.articleDetails = articleDetails;
	}

	@Override
	public String toString() {
		return "OperID=" + operID + " Type1=" + type1 + " Amount1=" + amount1 + " Type2=" + type2 + " Amount2=" + amount2
				+ " Type3=" + type3 + " Amount3=" + amount3 + " ArticleDetails=" + articleDetails;
	}
}
