/*
 * Stand-in for the MyCard payment SDK's constants: the result Intent extra holding the JSON result.
 */
package tw.com.mycard.paymentsdk.baseLib;

public class Config {
    public static final String PaySDK_Result = "PaySDK_Result";
}
