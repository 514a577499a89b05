/*
 * Renders an on/off setting as a check or cross image, linked to the Oper_ script for editing.
 * Rows whose LUSR owner starts with "#" show n/a unless the column's action is Notify, and are
 * read-only for users without right A.
 */
package mellevex.types.enumeration;

import mellevex.actions.DcActionManager;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.util.Properties;

public class IMTypeac extends IMTypeEnum
{
	static String[] VALUERANGE = { "off", "on" };
	/**
	 * Any value other than "on", including null, shows the off text.
	 */
	public String displayText(String value)
	{
		if("on".equals(value))
			return LocalizedMessage.getSimpleMessage("termON");
		else
				return LocalizedMessage.getSimpleMessage("termOFF");
	}

	public String displayField(String value, String fieldName, Result curRecord, Properties properties, IMSession session)
	{
		boolean editableL = true;

		String owner = curRecord.getValue("LUSR");
		String ownerEnc = Helper.URLEncode(owner);
		// The action is resolved from the column id and named in both the n/a check and the Oper_
		// call.
		String action = DcActionManager.getActionForColID(fieldName).getName();
		if (owner != null && owner.startsWith("#") && !action.equals("Notify"))
			return "<CENTER>n/a</CENTER>";

		String enb = "on".equals(value)
			? "<IMG SRC='/imadmin/art/check.gif' BORDER=none>"
			: "<IMG SRC='/imadmin/art/cross.gif' BORDER=none>";

		String llst = Helper.jsAttributeEncode(curRecord.getValue("LLST"));

		String oper = Helper.URLEncode("Configure " + action);

		// Reached for a "#" owner only when the action is Notify.
		if (owner != null && owner.startsWith("#") && session.regRights.indexOf("A") == -1)
			editableL = false;

		return !editableL
			? "<CENTER>" + enb + "</CENTER>"
			: "<CENTER><A href=\"Javascript:Oper_('"+Helper.URLEncode(ownerEnc) +"','"+llst+"','"+oper+"');\">" + enb + "</A></CENTER>";
	}
	public String[] enumValues()
	{
		return VALUERANGE;
	}
}
