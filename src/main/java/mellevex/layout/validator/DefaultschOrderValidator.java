/*
 * Checks and pre-fills a scheduling order before it is saved, using the inherited field accessors
 * and the inherited table handles. preValidate marks fields as mandatory and derives an age flag.
 * On a field-change refresh, it also computes a remaining amount and copies insurer and patient
 * columns into the order's own rows. validate reads current values against stored DB values and
 * appends messages to the shared m_warnings list. It also calls needRights for scheduling,
 * rescheduling, unscheduling and double-booking. It ends with database queries that find other
 * orders overlapping this one's time, by patient and by device.
 */
package mellevex.layout.validator;

import mellevex.scheduler.SchedulerInterface;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * Fields whose code starts with 0Z are read on the order itself through getValue; other codes are
 * read from rows reached through RecordIterator over the inherited m_sch* tables.
 */
public class DefaultschOrderValidator extends DBValidator
{
	/**
	 * Only a non-block order, where 0ZBL is anything but "yes", gets 0ZPI and 0ZRI as mandatory
	 * errors and 0YRI as a mandatory warning.
	 */
	protected void preValidate()
	{
		if( !"yes".equals( getValue( "0ZBL" )))
		{
			setMandatoryError( "0ZPI" );
			setMandatoryError( "0ZRI" );
			setMandatoryWarning( "0YRI" );
		}
		String orderStatus = getValue( "0ZST" );
		// A missing or non-numeric 0ZST leaves -80, so later status comparisons treat an
		// unparsable status exactly like -80.
		int orderStatusInt = -80;
		try
		{
			orderStatusInt = Integer.parseInt( orderStatus );
		}
		catch( Throwable e ){}
		RecordIterator patientIter = getIterator( m_schPatientTable );		
		while( patientIter.next())
		{
			String dateOfBirthStr = patientIter.getValue( "0BDT" );
			// Empty and "_" birth dates are skipped, so 0ZMN is left unchanged for those patients.
			if( !"".equals( dateOfBirthStr ) && !"_".equals( dateOfBirthStr ))
			{
				try
				{
					GregorianCalendar dateOfBirth = getCalendarFromDate( dateOfBirthStr );
					dateOfBirth.add( Calendar.YEAR, 18 );
					// Example: a patient born 20 years before the order calendar has birth date
					// plus 18 before it, so 0ZMN becomes "no". One born 10 years before gives
					// "yes". With several patient rows, the last parsable one decides, and a parse
					// failure leaves the value as it was.
					if( dateOfBirth.before( getOrderCalendar( orderStatusInt )))
					{
						setValue( "0ZMN", "no" );
					}
					else
					{
						setValue( "0ZMN", "yes" );
					}
				}
				catch( Exception e ){}
			}
		}
		RecordIterator orderProceduresIter = getIterator( m_schProcedureTable );
		while( orderProceduresIter.next())
		{
			// If any procedure row is "Unilateral", 0ZLA becomes a mandatory warning; the matching
			// warnings are produced in validate.
			if( "Unilateral".equals( orderProceduresIter.getValue( "0HLA" )))
			{
				setMandatoryWarning( "0ZLA" );
			}
		}
		String refreshingColid = getRefreshingColid();
		// Everything below runs only when the refresh was caused by a field change, and each block
		// is chosen by the code of the field that triggered it.
		if( "fieldChange".equals( getRefreshType()))
		{
			if( "0ZRI".equals( refreshingColid ))
			{
				RecordIterator orderProcedures = getIterator( m_schProcedureTable );
				while( orderProcedures.next())
				{
					String contrastAgent = orderProcedures.getValue( "0HCO" );
					// Each non-null 0HCO overwrites 0ZAM, so with several procedures the last
					// one's value is kept.
					if( contrastAgent != null )
					{
						setValue( "0ZAM", contrastAgent );
					}
				}
			}
			// This runs after the copy above, so a 0ZRI change computes the remainder from the
			// freshly copied 0ZAM.
			if( "0ZRI".equals( refreshingColid ) || "0QPE".equals( refreshingColid ))
			{
				String orderAmount = getValue( "0ZAM" );
				if( orderAmount != null )
				{
					try
					{
						// Example: 0ZAM "100" with insurer 0QPE values "30" and "20" gives 100 -
						// 30 - 20 = 50 and stores "50.0". Values "60" and "70" give -30, which is
						// clamped to 0 and stored as "0.0". Non-numeric insurer amounts are
						// skipped; a non-numeric 0ZAM leaves 0ZBA unchanged.
						float remainingOrderAmount = Float.parseFloat( orderAmount );
						RecordIterator orderInsurers = getIterator( m_schOrderInsurerTable );
						while( orderInsurers.next())
						{
							String orderInsurerAmount = orderInsurers.getValue( "0QPE" );
							if( orderInsurerAmount != null )
							{
								try
								{
									remainingOrderAmount -= Float.parseFloat( orderInsurerAmount );
								}
								catch( Throwable e ){}
							}
						}
						if( remainingOrderAmount < 0 ) remainingOrderAmount = 0;
						setValue( "0ZBA", remainingOrderAmount + "" );
					}
					catch( Throwable e ){}
				}
			}

			RecordIterator insurerIter = null;
			boolean setNewInsurerValues = false;
			// A 0QPI change touches only the refreshing insurer rows. Setting 0ZCS to "-30"
			// refreshes every order insurer row.
			if( "0QPI".equals( refreshingColid ))
			{
				setNewInsurerValues = true;
				insurerIter = getRefreshingRecords();
			}
			else if( "0ZCS".equals( refreshingColid ) && "-30".equals( getValue( "0ZCS" )))
			{
				setNewInsurerValues = true;
				insurerIter = getIterator( m_schOrderInsurerTable );
			}

			if( setNewInsurerValues && insurerIter != null && !insurerIter.isEmpty())
			{
				while( insurerIter.next())
				{
					String insurerId = insurerIter.getValue( "0QPI" );
					// Order insurers without 0QPI cannot be matched and are skipped.
					if( insurerId == null ) continue;
					RecordIterator patients = getIterator( m_schPatientTable );
					while( patients.next())
					{
						RecordIterator patientInsurers = patients.getIterator( m_schPatientInsurerTable );
						while( patientInsurers.next())
						{
							// An order insurer row is matched to a patient insurer row when its
							// 0QPI equals the patient insurer's 0BID. This is searched across
							// every patient row.
							if( insurerId.equals( patientInsurers.getValue( "0BID" )))
							{
								// Each pair gives a patient-insurer column code first and an
								// order-insurer column code second. Both the rows and this map are
								// passed to copyValues.
								final String[][] _fieldMap = {
									{ "0BPO", "0QPO" },
									{ "0BED", "0QED" },
									{ "0BTD", "0QTD" },
									{ "0BGR", "0QGR" },
									{ "0BAN", "0QAN" },
									{ "0BAS", "0QAS" },
									{ "0BAB", "0QAB" },
									{ "0BAR", "0QAR" },
									{ "0BAE", "0QAE" },
									{ "0BA2", "0QA2" },
									{ "0BCI", "0QCI" },
									{ "0BST", "0QST" },
									{ "0BZI", "0QZI" },
									{ "0BPH", "0QPH" }
								};
								copyValues( _fieldMap, patientInsurers, insurerIter );
							}
						}
					}
				}
			}
			// Because && binds tighter than ||, this fires on any 0ZPI change, or on a 0ZCS change
			// whose new value is "-30".
			if( "0ZPI".equals( refreshingColid ) || 
			"0ZCS".equals( refreshingColid ) && "-30".equals( getValue( "0ZCS" )))
			{
				final String[][] _fieldMap = {
					{ "0PPR", "0ZPR" },
					{ "0PWA", "0ZWA" },
					{ "0PBW", "0ZBW" },
					{ "0PAC", "0ZPA" },
					{ "0MET", "0ZME" },
					{ "0HOC", "0ZHC" },
					{ "0HOB", "0ZHB" },
					{ "0WWM", "0ZWM" },
					{ "0PSU", "0ZPS" },
					{ "0CLA", "0ZCL" },
					{ "0DIA", "0ZDI" },
					{ "0MMY", "0ZMM" },
					{ "0PIV", "0ZPV" },
					{ "0PGL", "0ZGL" },
					{ "0PAH", "0ZAH" },
					{ "0PKP", "0ZKP" },
					{ "0PIP", "0ZIP" },
					{ "0PTB", "0ZTB" },
					{ "0PGB", "0ZGB" },
					{ "0PIE", "0ZII" },
					{ "0PWV", "0ZWV" },
					{ "0PWN", "0ZWN" },
					{ "0PWP", "0ZWP" },
					{ "0PWI", "0ZWI" },
					{ "0PAN", "0ZAC" },
					{ "0PAP", "0ZAP" },
					{ "0PAT", "0ZAD" }
				};
				RecordIterator patients = getIterator( m_schPatientTable );
				while( patients.next())
				{
					// The target row is null here, so the patient columns are paired with the
					// order's own 0Z fields listed second in the map.
					copyValues( _fieldMap, patients, null );
				}
			}
		}
	}

	/**
	 * Only warnings are added and needRights is called here; no field values are changed. Current
	 * values come from getValue, and the stored values from getDBValue are used to detect changes.
	 */
	public void validate()
	{
		RecordIterator patientIter;
		RecordIterator orderProceduresIter;
		boolean isBlock = "yes".equals( getValue( "0ZBL" ));
		String orderStatus = getValue( "0ZST" );
		String oldOrderStatus = getDBValue( "0ZST" );
		int orderStatusInt = -80;
		// The stored status falls back to -80 the same way as the current one, which matters for
		// the unschedule checks below.
		int oldOrderStatusInt = -80;
		try
		{
			orderStatusInt = Integer.parseInt( orderStatus );
		}
		catch( Throwable e ){}
		try
		{
			oldOrderStatusInt = Integer.parseInt( oldOrderStatus );
		}
		catch( Throwable e ){}

		if( !isBlock )
		{
			// Block orders, where 0ZBL is "yes", skip the uniqueness of 0ZAN and the referrer
			// check.
			shouldBeUnique( "0ZAN", "orderPage" );
			RecordIterator orderReferrers = getIterator( m_schOrderReferrerTable );
			if( orderReferrers.isEmpty())
			{
				m_warnings.add( "An order should have at least one referring physician defined." );
			}
		}
		RecordIterator orderInsurersIter = getIterator( m_schOrderInsurerTable );
		while( orderInsurersIter.next())
		{
			String insurerId = orderInsurersIter.getValue( "0QPI" );
			if( insurerId == null ) continue;
			patientIter = getIterator( m_schPatientTable );
			while( patientIter.next())
			{
				RecordIterator patientInsurersIter = patientIter.getIterator( m_schPatientInsurerTable );
				while( patientInsurersIter.next())
				{
					if( insurerId.equals( patientInsurersIter.getValue( "0BID" )))
					{
						RecordIterator insurerIter = patientInsurersIter.getIterator( m_schInsurerTable );
						while( insurerIter.next())
						{
							// A warning is raised for each matching insurer row flagged 0IPR "yes"
							// while the order insurer's 0QCN is the empty string. A null 0QCN does
							// not match.
							if( "yes".equals( insurerIter.getValue( "0IPR" )) &&
							"".equals( orderInsurersIter.getValue( "0QCN" )))
							{
								String insurerName = insurerIter.getValue( "0INA" );
								m_warnings.add( "Insurance Company " +
								insurerName +
								" requires a pre-certification number." );
							}
						}
					}
				}
			}
		}
		if( "yes".equals( getValue( "0ZPR" )))
		{
			shouldHaveAttachment( "Patient is pregnant", "order", "Waiver Form" );
		}

		boolean hasContrast = false;
		String contrast = getValue( "0ZA1" );
		// Contrast counts as present unless 0ZA1 is "" or the placeholder "---".
		if( !"".equals( contrast ) && !"---".equals( contrast ))
		{
			hasContrast = true;
		}
		patientIter = getIterator( m_schPatientTable );
		while( patientIter.next())
		{
			if( !"F".equals( patientIter.getValue( "0SEX" )))
			{
				if( "yes".equals( getValue( "0ZPR" )))
				{
					m_warnings.add( "Patient is not female and pregnancy is indicated." );
				}
				if( !"".equals( getValue( "0ZLM" )))
				{
					m_warnings.add( "Patient is not female and last menstrual period is indicated." );
				}
			}
			// The procedure checks sit inside the patient loop, so each message is added once per
			// patient row and procedure row.
			orderProceduresIter = getIterator( m_schProcedureTable );
			while( orderProceduresIter.next())
			{
				String modality = orderProceduresIter.getValue( "0HTY" );
				if( hasContrast && "yes".equals( getValue( "0ZKP" )))
				{
					m_warnings.add( "Contrast agent is used and patient has Kidney problems." );
				}
				if( "MR".equals( modality ))
				{
					String MRText = "An MR procedure is scheduled, and patient ";
					if( "yes".equals( getValue( "0ZPA" )))
					{
						m_warnings.add( MRText + "has a pacemaker." );
					}
					if( "yes".equals( getValue( "0ZME" )))
					{
						m_warnings.add( MRText + "has metal implants." );
					}
					if( "yes".equals( getValue( "0ZWM" )))
					{
						m_warnings.add( MRText + "works with metal." );
					}
					if( "yes".equals( getValue( "0ZHC" )))
					{
						m_warnings.add( MRText + "has history of cancer." );
					}
					if( "yes".equals( getValue( "0ZHB" )))
					{
						m_warnings.add( MRText + "has history of brain tumor." );
					}
					if( "yes".equals( getValue( "0ZPS" )))
					{
						m_warnings.add( MRText + "has surgeries." );
					}
					if( hasContrast && "yes".equals( getValue( "0ZAH" )))
					{
						m_warnings.add( MRText + "has Asthma/Hay fever and contrast agent is used." );
					}
				}
				else if( "CT".equals( modality ))
				{
					String CTText = "A CT procedure is scheduled, and patient ";
					if( "yes".equals( getValue( "0ZDI" )))
					{
						m_warnings.add( CTText + "is diabetic." );
					}
					if( "yes".equals( getValue( "0ZMM" )))
					{
						m_warnings.add( CTText + "has multiple myeloma." );
					}
					if( "yes".equals( getValue( "0ZPV" )))
					{
						m_warnings.add( CTText + "had a problem with I.V. contrast dye prevention." );
					}
					if( hasContrast && "yes".equals( getValue( "0ZGL" )))
					{
						m_warnings.add( CTText + "takes Glucophage, please do not take the medicine for 48 hours after the exam is completed." );
					}
					if( "yes".equals( getValue( "0ZBW" )))
					{
						String dateOfBirthStr = patientIter.getValue( "0BDT" );
						if( !"".equals( dateOfBirthStr ))
						{
							try
							{
								GregorianCalendar dateOfBirth = getCalendarFromDate( dateOfBirthStr );
								dateOfBirth.add( Calendar.YEAR, 50 );
								// The blood-work warning needs 0ZBW "yes" and a patient whose 50th
								// birthday lies before the order calendar. Unparsable dates are
								// skipped silently.
								if( dateOfBirth.before( getOrderCalendar( orderStatusInt )))
								{
									m_warnings.add( CTText + "has blood work been completed and over 50 years old." );
								}
							}
							catch( Exception e ){}
						}
					}
				}
				String orderScheduledStart = getValue( "0ZSS" );
				RecordIterator procedureRelationIter = orderProceduresIter.getIterator( m_schProcedureInterRelationTable );
				while( procedureRelationIter.next())
				{
					String procedureRID = procedureRelationIter.getValue( "0RPC" );
					String relationType = procedureRelationIter.getValue( "0RTY" );
					String relationCondition = procedureRelationIter.getValue( "0RU1" );
					// The related-procedure check is made only when the condition, the related
					// procedure id and the scheduled start are all non-empty, and the relation
					// type is "NotPaidInCaseOf".
					if( !"".equals( relationCondition ) && !"".equals( procedureRID ) &&
					!"".equals( orderScheduledStart ) && "NotPaidInCaseOf".equals( relationType ))
					{
						shouldNotBeRelatedProcedures( getValue( "0ZPI" ),
						procedureRID, relationCondition, orderScheduledStart,
						"Order may not be paid if it's a result of the same existing condition.",
						new String[]{ "0ZAN", "0ZSS" });
					}
				}
			}
		}
		if( !isBlock )
		{
			orderProceduresIter = getIterator( m_schProcedureTable );
			while( orderProceduresIter.next())
			{
				// The two branches mirror each other. A non-unilateral procedure warns when 0ZLA
				// is filled, and a unilateral one warns when 0ZLA is null, "" or "-".
				if( !"Unilateral".equals( orderProceduresIter.getValue( "0HLA" )))
				{
					String laterality = getValue( "0ZLA" );
					if( laterality != null && !"".equals( laterality ) && !"-".equals( laterality ))
					{
						m_warnings.add( "Laterality is indicated for a non-unilateral procedure." );
					}
				}
				else
				{
					String laterality = getValue( "0ZLA" );
					if( laterality == null || "".equals( laterality ) || "-".equals( laterality ))
					{
						m_warnings.add( "Laterality is not indicated for an unilateral procedure." );
					}
				}
			}
		}
		// Statuses -30 and above qualify; -35, -40 and the -80 fallback do not. A female patient
		// whose 12th birthday lies before the order calendar must then have 0ZPR and 0ZLM filled.
		if( orderStatusInt >= -30 )
		{
			patientIter = getIterator( m_schPatientTable );
			while( patientIter.next())
			{
				String dateOfBirthStr = patientIter.getValue( "0BDT" );
				String sexStr = patientIter.getValue( "0SEX" );
				if( !"".equals( dateOfBirthStr ))
				{
					try
					{
						GregorianCalendar dateOfBirth = getCalendarFromDate( dateOfBirthStr );
						dateOfBirth.add( Calendar.YEAR, 12 );
						if( dateOfBirth.before( getOrderCalendar( orderStatusInt )) &&
						"F".equals( sexStr ))
						{
							shouldBeFilled( new String[]{ "0ZPR", "0ZLM" });
						}
					}
					catch( Exception e ){}
				}
			}
		}
		if( orderStatusInt == -35 )
		{
			shouldBeFilled( new String[]{ "0ZRF" });
		}
		if( orderStatusInt == -40 )
		{
			String orderScheduledStart = getValue( "0ZSS" );
			if( !"".equals( orderScheduledStart ) && !"_".equals( orderScheduledStart ))
			{
				GregorianCalendar orderDate = getCalendarFromDate( orderScheduledStart );
				// The 12-hour allowance means a start earlier today that is under 12 hours past
				// does not trigger the warning.
				orderDate.add( Calendar.HOUR, 12 );
				if( orderDate.before( new GregorianCalendar()))
				{
					needRights( "A", "You have no right to schedule an order for the past." );
					m_warnings.add( "This Order is scheduled for the past and its Status is Scheduled." );
				}
			}
		}
		String oldOrderScheduledStart = getDBValue( "0ZSS" );
		String oldOrderScheduledEnd = getDBValue( "0ZSE" );
		String orderScheduledStart = getValue( "0ZSS" );
		String orderScheduledEnd = getValue( "0ZSE" );
		// Any change to the start or end compared with the stored values requires the "As" right.
		if( !oldOrderScheduledStart.equals( orderScheduledStart ) ||
		!oldOrderScheduledEnd.equals( orderScheduledEnd ))
		{
			needRights( "As", "You have no right to schedule/reschedule an order." );
		}
		// Going from a stored status of -40 or higher to -80 needs the "As" right. A status that
		// fails to parse also counts as -80 here.
		if( oldOrderStatusInt >= -40 && orderStatusInt == -80 )
		{
			needRights( "As", "You have no right to unschedule an order." );
		}
		// The reschedule warning needs both stored times non-empty, so an order being scheduled
		// for the first time does not trigger it.
		if( !"".equals( oldOrderScheduledStart ) && !"".equals( oldOrderScheduledEnd ) &&
		( !oldOrderScheduledStart.equals( orderScheduledStart ) ||
		!oldOrderScheduledEnd.equals( orderScheduledEnd )) &&
		orderStatusInt >= -30 )
		{
			m_warnings.add( "An Order with Checked In or greater Status is to be rescheduled." );
		}
		if( oldOrderStatusInt >= -30 && orderStatusInt == -80 )
		{
			m_warnings.add( "An Order with Checked In or greater Status is to be unscheduled." );
		}
	
		// The overlap checks cover statuses from -40 upward, except -35.
		if( orderStatusInt >= -40 && orderStatusInt != -35 )
		{
			String patientId = getValue( "0ZPI" );
			String orderRID = getValue( "0ZID" );
			String startTime = getValue( "0ZSS" );
			String endTime = getValue( "0ZSE" );

			// Shifting by +1 and -1 through addToDateTime keeps an order that ends exactly at this
			// start, or begins exactly at this end, from counting as overlapping.
			String secondAfterStartTime = SchedulerInterface.addToDateTime( startTime, 1 );
			String secondBeforeEndTime = SchedulerInterface.addToDateTime( endTime, -1 );
			if( !"".equals( patientId ))
			{
				String _warning = "This patient is scheduled to another exam at the same time.";
			
			Properties _p = new Properties();
			// The first query finds other orders for this patient, excluding this order by its "!"
			// id filter, whose start falls between this start and just before this end.
			_p.setProperty( "0ZSS", "(" + startTime+ "-" + secondBeforeEndTime + ")()()" );
			_p.setProperty( "0ZPI", patientId );
			_p.setProperty( "0ZST", "-40:" );
			_p.setProperty( "0ZID", "!" + orderRID );
			_p.setProperty( "0ZST", "-40;-30:" );
			if( !getDBIterator( new String[]{ "0ZAN" }, _p ).isEmpty())
			{
				m_warnings.add( _warning );
			}
			else
			{
				// If that finds nothing, the second query reuses the same filters. It looks for
				// orders that started at or before this start and end after it, meaning ones
				// already running at this start.
				_p.setProperty( "0ZSS", "(-" + startTime + ")()()" );
				_p.setProperty( "0ZSE", "(" + secondAfterStartTime + "-)()()" );
				if( !getDBIterator( new String[]{ "0ZAN" }, _p ).isEmpty())
					m_warnings.add( _warning );
			}
			}
			
			// Look for other orders or blocks overlapping this one on each device
			boolean deviceBlocked = false;
			// These flags are declared outside the device loop, so a flag set for one device stays
			// set while later devices are checked.
			boolean ordersInBlock = false;
			boolean failDoubleBooking = false;
			RecordIterator devices = getIterator( m_schDeviceProcedureTable );
			while( devices.next())
			{
				String deviceId = devices.getValue( "0EDI" );
				if( deviceId == null ) continue;
				Properties _p = new Properties();
				_p.setProperty( "0ZSS", "(" + startTime + "-" + secondBeforeEndTime + ")()()" );
				_p.setProperty( "0EDI", deviceId );
				_p.setProperty( "0ZID", "!" + orderRID );
				_p.setProperty( "0ZST", "-40;-30:" );
				MTDBIterator currentOrders = getMTDBIterator( new String[]{ "0ZBL" }, _p );
				while( currentOrders.next())
				{
					// For a block, other blocks are ignored and the first ordinary order found
					// ends the scan. For an ordinary order, other ordinary orders set
					// failDoubleBooking and the scan continues, and finding a block ends it.
					if( isBlock )
					{
						if( "yes".equals( currentOrders.getValue( "0ZBL" )))
						{
							continue;
						}
						ordersInBlock = true;
					}
					else
					{
						if( !"yes".equals( currentOrders.getValue( "0ZBL" )))
						{
							failDoubleBooking = true;
							continue;
						}
						deviceBlocked = true;
					}
					break;
				}
				// The already-running query is made only when the first query found no block
				// conflict. It applies the same rules, except that an ordinary order goes on
				// scanning past other ordinary orders.
				if( !deviceBlocked && !ordersInBlock )
				{
					_p.setProperty( "0ZSS", "(-" + startTime + ")()()" );
					_p.setProperty( "0ZSE", "(" + secondAfterStartTime + "-)()()" );
					currentOrders = getMTDBIterator( new String[]{ "0ZBL" }, _p );
					while( currentOrders.next())
					{
						if( isBlock )
						{
							if( !"yes".equals( currentOrders.getValue( "0ZBL" )))
							{
								ordersInBlock = true;
								break;
							}
						}
						else
						{
							if( "yes".equals( currentOrders.getValue( "0ZBL" )))
							{
								deviceBlocked = true;
								break;
							}
							failDoubleBooking = true;
						}
					}
				}
				// Only one message per device is added, with a block conflict taking priority over
				// double booking.
				if( ordersInBlock )
				{
					m_warnings.add( "There are some Orders at the time of this Block." );
				}
				else if( deviceBlocked )
				{
					m_warnings.add( "This device is Blocked at the time of this Order." );
				}
				else if( failDoubleBooking )
				{
					needRights( "Ab", "You have no right to double-book orders." );
					m_warnings.add( "There is another Order scheduled on the same device at the same time." );
				}
			}
		}
	}
}
