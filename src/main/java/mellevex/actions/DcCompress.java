/*
 * Makes sure every frame of each image object in a study has its compressed image, as the Compress
 * action that runs once per study. runAction1 reads the study's objects from the Dcobject table,
 * builds one file path per frame and has a Frame for that path check and create its image. The
 * first failure of any kind is logged, written as "failed" to the session output, and ends the run
 * with false.
 */
package mellevex.actions;

import mellevex.dcprocessing.Frame;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DcCompress extends DcAction
{
    //-----------------------------------------------------------------------
    public String getExtension()
    {
        return "cpr";
    }

    //-----------------------------------------------------------------------
    public String getName()
    {
        return "Compress";
    }

    //-----------------------------------------------------------------------
    public String getFID()
    {
        return "ACPR";
    }

    //-----------------------------------------------------------------------
    public boolean runAction1( IMSession session, String studyUID ) throws IOException 
    {
        m_infolog.syslog( 6, "running " + this.getName() + " for " + m_user + "'s \"" + m_list + "\" list with new study: " + studyUID );
        Connection con = IMEnv.getDB();
        ResultSet r = null;

        // Objects with zero rows or columns are skipped, so only objects with pixel dimensions are
        // visited.
        String sqlLine = "SELECT FNAME, NOOFFRAMES FROM Dcobject WHERE STYIUID=?" + 
            " AND IROWS<>0 AND ICOLUMNS<>0";
        // the statement (and with it its result) is closed on every return; the connection is the shared one
        try( PreparedStatement sql = con.prepareStatement( sqlLine ) ) {
            sql.setString( 1, studyUID );
            r = sql.executeQuery();
            // for each object returned by the query
            while( r.next() ) {
                String fName = r.getString( "FNAME" );
                int frames = r.getInt( "NOOFFRAMES" );
                // for each image in the object
                for( int i = 1; i <= frames; ++i ) {
                    // Frames run from 1 to NOOFFRAMES inclusive, so a count of 0 gives no path.
                    // For study "1.2", FNAME "img" and frame 3 the path is "1.2/img_3.cw1".
                    String pathName = studyUID + "/" + fName + "_" + 
                        Integer.toString( i ) + ".cw1";
                    Frame frame = null;
                    try {
                        frame = new Frame( pathName );
                    } catch( Exception e ) {
                        Helper.EXCEPTIONLOG( e );
                        session.out.println( "failed" );
                        // Returning here ends the whole study, and frames handled earlier in the
                        // loop keep what was already created for them.
                        return false;
                    }
                    try {
                        // check whether compression file exists
                        frame.checkAndCreateImage();
                    }
                    catch( Throwable t ) {
                        // Throwable is caught here, not just Exception, so errors raised while the
                        // image is created also end as a failed run instead of propagating.
                        Helper.EXCEPTIONLOG( t );
                        session.out.println( "failed" );
                        return false;
                    }

                } // frame counter
            } // Dcobject recordset
        } catch( SQLException e ) {
            Helper.EXCEPTIONLOG( e );
            session.out.println( "failed" );
            return false;
        }
        // Reached only after every frame of every matching object succeeded, which includes a
        // query that returns no rows.
        return true;
    } // runAction1
}
