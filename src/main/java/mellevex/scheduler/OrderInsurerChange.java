/*
 * Migrates order-insurer rows from a direct insurer reference to a patient-insurer link. Each
 * order is read in turn, and its order-insurer rows with no patient-insurer set and an insurer set
 * are matched against the patient-insurer rows for that order's patient and insurer. Exactly one
 * match links the row and clears its insurer; more than one leaves the row alone and posts a
 * message per matching insurer row. A final update clears the insurer on every row that already
 * has a patient-insurer.
 */
package mellevex.scheduler;

import mellevex.imsession.IMEnv;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.IMMessage;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class OrderInsurerChange
{
    public static void main(String[] args)
    {
        System.out.println("OrderInsurerChange runs...");
        // Six statements are kept open because running a new query on a Statement closes its open
        // ResultSet, and the order loop (ste) and order-insurer loop (ste2) must stay open while
        // lookups and updates run on the others.
        try (Statement ste = IMEnv.getDB().createStatement();
             Statement ste2 = IMEnv.getDB().createStatement();
             Statement ste3 = IMEnv.getDB().createStatement();
             Statement ste4 = IMEnv.getDB().createStatement();
             Statement ste5 = IMEnv.getDB().createStatement();
             Statement ste6 = IMEnv.getDB().createStatement())
        {

        //Tables:
        //SchedulerOrderInsurer
        //SchedulerOrder
        //SchedulerPatientInsurer
        //SchedulerInsurer

        String t1 = "SchedulerOrderInsurer";
        String t2 = "SchedulerOrder";
        String t3 = "SchedulerPatientInsurer";
        String t4 = "SchedulerInsurer";

        //Fields:
        //---------------------------------------------------------------
        // t2

        // 0ZAN   accno
        // 0ZID   id (order id)
        // 0ZPI   patient id

        //---------------------------------------------------------------
        // t3

        // 0BPI   patinsur.f2 patient_id
        // 0BII   patinsur.f3 insurer_id
        // 0BID   patinsur.f0 patient insurer id

        //---------------------------------------------------------------
        // t1

        // 0QOI   orderinsurer.f2 orderid
        // 0QID   orderinsurer.f0 ordid no
        // 0QPI   orderinsurer.f7 patient_insurer_id
        // ---------------------------------------------------------------

        String t1Field_InsurerID = "INSURERID";
        String t2Field_orderid = IMBaseFieldManager.staticGetDbName("0ZID");
        String t2Field_patientid = IMBaseFieldManager.staticGetDbName("0ZPI");

        String t1Field_OrderID = IMBaseFieldManager.staticGetDbName("0QOI");
        String t3Field_patientid = IMBaseFieldManager.staticGetDbName("0BPI");
        String t3Field_insurerid =  IMBaseFieldManager.staticGetDbName("0BII");
        String t2Field_accno = IMBaseFieldManager.staticGetDbName("0ZAN");
        String t1Field_patientinsurer = IMBaseFieldManager.staticGetDbName("0QPI");
        String t1Field_ordid = IMBaseFieldManager.staticGetDbName("0QID");

        // Every order row is visited, with no filter.
        ResultSet resSte = ste.executeQuery("select * from " + t2);
        List messages = new ArrayList();

        while(resSte.next())
        {
            String orderId = resSte.getString(t2Field_orderid);
            String patientId = resSte.getString(t2Field_patientid);

            // Rows already linked to a patient-insurer are skipped, so a second run only touches
            // rows still left unlinked.
            String query2 = "select * from " + t1 + " where " + t1Field_OrderID + " = '"
                + orderId + "'" + " and " + t1Field_patientinsurer + " IS NULL" + " and " + t1Field_InsurerID + " IS NOT NULL";

            Helper.DEBUG("OrderInsurerChange", "accno: " + resSte.getString(t2Field_accno));
            Helper.DEBUG("OrderInsurerChange", "query2: " + query2);
            ResultSet res2 = ste2.executeQuery(query2);

            while (res2.next())
            {
                String ordInsId = res2.getString(t1Field_ordid);
                Helper.DEBUG("OrderInsurerChange", "found oi: " + ordInsId);
                String insurerId = res2.getString(t1Field_InsurerID);

                String query3 = "select * from " + t3 + " where " +
                                       t3Field_patientid + " = '" + patientId + "'" + " and " +
                                       t3Field_insurerid + " = '" + insurerId + "'";

                Helper.DEBUG("OrderInsurerChange", "query3: " + query3);
                ResultSet res3 = ste3.executeQuery(query3);
                // recCount counts the matching patient-insurer rows; patInsId keeps the last id
                // read, which is only used when the count is one.
                int recCount = 0;
                String patInsId = null;

                while (res3.next())
                {
                    patInsId = res3.getString(IMBaseFieldManager.staticGetDbName("0BID"));
                    recCount++;
                    Helper.DEBUG("OrderInsurerChange", "found pi: " + patInsId);
                }

                // Ambiguous match: the row is not changed, and one message is posted for each
                // insurer-table row with that insurer id, so no message is posted if that table
                // has no such row.
                if(recCount > 1)
                {
                    ResultSet insSte = ste5.executeQuery("select * from " + t4 + " where " + t1Field_InsurerID + " = '" + insurerId + "'");
                    while (insSte.next())
                    {
                        String insName = insSte.getString(IMBaseFieldManager.staticGetDbName("0INA"));
                        String msg = "Duplicated Patient-Insurer record found at an Order, accno: " + resSte.getString(t2Field_accno) + ", inside order id: " + orderId + ", Insurer name: " + (insName != null ? insName : "not found") + " - Select proper Patient-Insurer in the Order (Insurer section)";
                        System.out.println(msg);
                        messages.add(msg);
                        // The list is cleared after each call, so each message is sent on its own.
                        IMMessage.createMessageByRight("OrderInsurer", messages, "A", 1000000, 0, true);
                        messages.clear();

                    }
                }

                // With zero matches the row keeps its insurer and stays unlinked.
                if(recCount == 1 && (patInsId != null))
                {
                    String query4 = "update " + t1 + " set " + t1Field_patientinsurer + " = '" + patInsId + "' , " + t1Field_InsurerID + " = NULL where " + t1Field_ordid + " = '" +  ordInsId+ "'";
                    Helper.DEBUG("OrderInsurerChange", "Update: " + query4);
                    ste4.executeUpdate(query4);
                }

            }
        }

        // Runs after both loops and also covers rows that were linked before this run.
        String query5 = "update " + t1 + " set " + t1Field_InsurerID + " = NULL where " + t1Field_patientinsurer + " IS NOT NULL";
        Helper.DEBUG("OrderInsurerChange", "Update Final: " + query5);
        ste6.executeUpdate(query5);

        }
        catch (Throwable t)
        {
            // The failure is logged, then rethrown unchecked with the same text; updates already
            // executed are not undone here.
            Helper.DEBUG("OrderInsurerChange", "EXCEPTION: " + Helper.throwable2String(t));
            throw new RuntimeException(Helper.throwable2String(t));
        }

    }
}
