package mellevex.actions;

import mellevex.dcprocessing.StudyCoercer;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomToolbox;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Map;

	/**
	* Action: DcEdit.
	* Users' study list actions.
	* This class provides implementation for Edit action.
	*/
	public class DcEdit extends DcAction
	{
		/**
		* Stores info for the coercion.
		*/
		StudyCoercer m_coercer;

		/**
		* This function prints the input for the action parameters.
		* It is called at confirmation page.
		*
		* @param session Current session.
		*/
		public void printParamInput(IMSession session) throws IOException
		{
			session.out.print("<TR><TD colspan=2>");
			session.out.print(DicomToolbox.getMappingForm(session, getName(), "operForm", false, true, getCoercionFileName( ) ));
			session.out.print("</TD></TR>");
		}

		/**
		* Process action parameters for List areas.
		* The submitted content is written to the coercion file and its syntax is checked.
		*
		* @param parameters Parameters and values submited in the confirm form.
		* @param session Current session.
		*/
		public void processParamInput( Map< String, String[] > parameters, IMSession session)
		{
			String[] content = parameters.get("content");
			if (content == null)
			{
				Helper.DEBUG("processParamInput", "content == null");
			}
			else
			{
				Helper.DEBUG("processParamInput", "content.length = " + content.length);
				if (content.length >= 1)
					Helper.DEBUG("processParamInput", "content[ 0 ] = " + content[ 0 ]);
			}
			// The coercion file is rewritten only when at least one value was submitted. Null
			// entries are skipped and each kept value ends with a newline, e.g. {"a","b"} gives
			// "a\nb\n".
			if (content != null && content.length >= 1)
			{
				StringBuffer sb = new StringBuffer();
				for (int i=0; i<content.length; i++)
					if (content[i] != null)
						sb.append(content[i] + "\n");
				Helper.writeTextFile(getCoercionFileName( ), sb.toString());
				DicomToolbox.isSyntaxOK(getCoercionFileName( ), session);
			}
		}

		/**
		* Gets the extension for prop file and others.
		*/
		public String getExtension() { return "edit"; }

		/**
		* Gets the name of the action.
		*/
		public String getName() { return "Edit"; }

		/**
		* Gets required rights for the action.
		*/
		public String getReqRights() { return "E"; }

		/**
		* Initializes the coersion
		*/
		public boolean initRun() throws Exception {
			// The old coercer is dropped first, so a failing constructor does not leave the
			// previous run's rules in place.
			m_coercer = null;
			m_coercer = new StudyCoercer(getCoercionFileName( ));
			return m_coercer != null;
		}

		/**
		 * Runs the action.
		 *
		 * @param session User session.
		 * @param studyUid Current study to process.
		 * @return <i>boolean</i> true on success.
		 */
		public boolean runAction1( IMSession session, String studyUid ) throws IOException
		{
			m_infolog.syslog(6, "running " + getName() + " for " + m_user + "'s \"" + m_list + "\" list with new study: " + studyUid);
			// Relies on initRun having built m_coercer from the current coercion file.
			return m_coercer.coerce(session, studyUid);
		}

		/**
		* Gets action main function identifier for logging purposes.
		*/
		public String getFID() { return "AEDI"; }

		/**
		* Gets name for the coercion file, It is stored using extension ".coercion".
		*
		* @return The filename for the coercion.
		*/
		private String getCoercionFileName( )
		{
			// The same name is used to show the mapping form, to store the submitted content and
			// to load the coercer, so all three work on one file.
			return getStudyFileName( ) + ".coercion";
		}
	}
