/*
 * Inherits CmdCrPurchase's request and response but hides its static cmdId with "cr_purchase_ok".
 */
package com.telmerex.net.imusic.crbt;

public class CmdCrPurchaseOk extends CmdCrPurchase {

    public static final String cmdId = "cr_purchase_ok";
}
