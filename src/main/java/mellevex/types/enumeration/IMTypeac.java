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
	public String displayText(String dtalue)
	{
		if("on".equals(dtalue))
			return LocalizedMessage.getSimpleMessage("termON");
		else
				return LocalizedMessage.getSimpleMessage("termOFF");
	}

	public String displayField(String dtalue, String fieldName, Result curRecord, Properties properties, IMSession session)
	{
		boolean editableL = true;

		String nco = curRecord.getValue("LUSR");
		String nbc = Helper.URLEncode(nco);
		String action = DcActionManager.getActionForColID(fieldName).getName();
		if (nco != null && nco.startsWith("#") && !action.equals("Notify"))
			return "<CENTER>n/a</CENTER>";

		String enb = "on".equals(dtalue)
			? "<IMG SRC='/imadmin/art/check.gif' BORDER=none>"
			: "<IMG SRC='/imadmin/art/cross.gif' BORDER=none>";

		String llst = Helper.encodeByRty(curRecord.getValue("LLST"));

		String key = Helper.URLEncode("Configure " + action);

		if (nco != null && nco.startsWith("#") && session.regRights.indexOf("A") == -1)
			editableL = false;

		return !editableL
			? "<CENTER>" + enb + "</CENTER>"
			: "<CENTER><A href=\"Javascript:Oper_('"+Helper.URLEncode(nbc) +"','"+llst+"','"+key+"');\">" + enb + "</A></CENTER>";
	}
	public String[] enumValues()
	{
		return VALUERANGE;
	}
}
