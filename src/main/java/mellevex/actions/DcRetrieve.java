/*
 * For each new study, asks PriorToolbox which retrieval applies and runs it, then prints
 * "succeeded" or "failed" to the session output and returns that result.
 */
package mellevex.actions;

import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.taskd.IMScriptContext;

import java.io.IOException;

/**
 *	DcAction for search prior studies from another server 
 */
public class DcRetrieve extends DcAction
{


	public String getExtension() { return "ret"; }

	public String getName() { return "Retrieve"; }

	public String getFID()  { return "ARET"; }

	public boolean runAction1(IMSession imsc, String studyUid) throws java.io.IOException
	{ 
		m_infolog.syslog(6,"running " + getName() + " for " + m_user + 
			"'s \"" + m_list + "\" list with new study: " + studyUid);
		// A fresh script context is created for every study and passed only to doRetrieve.
		IMScriptContext ctx=new IMScriptContext();
	    // The value computed for this study is passed unchanged as the last argument to
	    // doRetrieve.
	    String move_dest = PriorToolbox.getPriorResultForAutoRetrieve ( imsc,studyUid);

		boolean ok = PriorToolbox.doRetrieve( imsc, ctx, studyUid,  move_dest);
		imsc.out.println(ok ? "succeeded" : "failed");
		return ok;
	}

}
