/*
 * Converts the character set, and optionally the collation, of MySQL tables in one of two modes.
 * Table mode converts one named table. Database mode converts each table named in Dctables that
 * exists, is not a view and still needs it. main parses the arguments and picks a constructor;
 * each constructor checks its input, opens a connection and then builds and runs ALTER TABLE
 * statements from the field and type metadata tables. Columns given a MODIFY clause are recorded
 * in mapAlteredColumns, which later drives NUL trimming and the drop-and-recreate of only those
 * indexes touching the altered columns. The static isForcedToEncode flag, set before construction,
 * lets utf8 tables be converted to latin2.
 */
package cases;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConvertDatabase
{
    /**
     * Used in the connection URL, in ALTER DATABASE and as the table_schema filter of the
     * information_schema queries; createDBconnection later switches the catalog to the DBNAME
     * environment value, which unqualified statements then act on.
     */
    private static final String DB_NAME = "imagemedical";
    private static final String UTF8_ENCODING = "utf8";
    private static final String LATIN2_ENCODING = "latin2";
    /**
     * Intermediate character set of the two-step latin2 conversion in
     * createGetAndExecuteSqlAlterStatements; the binary pass is recognised in
     * generateAlterTableQueriesToSetEncodings by reference comparison with this constant.
     */
    private static final String BINARY_ENCODING = "binary";
    /**
     * Matched exactly, case-sensitively, by main and by the database-mode constructor; a second
     * occurrence after the flag is already true is treated as an ordinary argument.
     */
    private static final String ENCODING_FORCE_PARAMETER = "-f";
    private static final String TABLE_MODE_PARAMETER = "-t";

    /**
     * Table name to the column names that received a MODIFY clause in the most recent ALTER
     * generated for that table; written by generateAlterTableQueriesToSetEncodings and read by the
     * NUL-trim step and by rebuildIndexes, so the ALTER must be generated before either runs. Each
     * instance has its own map.
     */
    private Map<String, List<String>> mapAlteredColumns;
    /**
     * Static so that the nested table-mode instance created for the device service table sees the
     * value chosen for the outer run; the shown code only ever sets it to true.
     */
    private static boolean isForcedToEncode = false;

    /**
     * Table-mode entry: the first numberOfArguments slots of strArrArgs hold the table name, the
     * character set and an optional collation in any order. For example, ["Patient", "utf8"] sets
     * the character set from slot 1 and the table from slot 0. Every rejected input ends the
     * process through System.exit, and a table already in the requested encoding exits with status
     * 0.
     */
    public ConvertDatabase(String[] strArrArgs, int numberOfArguments)
    {
        // Character set
        String strCharacterSet = null;
        String strCollation = null;
        int characterSetArrayIndex = -1;
        String strTableName = null;

        mapAlteredColumns = new HashMap<String, List<String>>();

        System.out.println("Table encode mode is enabled.");
        System.out.println("Force encoding is " + (isForcedToEncode ? "enabled" : "disabled"));

        // Fewer than two arguments cannot name both a table and a character set, so the process
        // stops with status 1.
        if (numberOfArguments < 2)
        {
            System.err.println("Name of the table and the character set is must.");
            System.exit(1);
        }

        // Get the table name and character set. Optionally the collation.
        for (int i = 0; i < numberOfArguments; i++)
        {
            // The first slot equal to exactly "latin2" or "utf8" is taken as the character set;
            // null slots are skipped, which matters because main passes a three-slot array that
            // may have a null tail.
            if (strArrArgs[i] != null && (strArrArgs[i].equals(LATIN2_ENCODING) || strArrArgs[i].equals(UTF8_ENCODING)))
            {
                strCharacterSet = strArrArgs[i];
                // With two arguments the other slot must be the table; with three, the table stays
                // null here and is found only after a collation is identified among the remaining
                // slots.
                if (numberOfArguments == 2)
                {
                    if (i == 0)
                    {
                        strTableName = strArrArgs[1];
                    }
                    else
                    {
                        strTableName = strArrArgs[0];
                    }
                }
                characterSetArrayIndex = i;
                break;
            }
        }
        if (strCharacterSet == null)
        {
            System.err.println("Only " + UTF8_ENCODING + " or " + LATIN2_ENCODING + " character set is supported.");
            System.exit(1);
        }

        // try-with-resources closes the connection when the block ends, including after an
        // SQLException; System.exit calls inside it end the process directly.
        try (Connection connection = createDBconnection())
        {
            if (connection == null)
            {
                System.err.println("Connection is null");
                System.exit(1);
            }

            /**
             * Check if the added string is a collation.
             */
            if (strTableName == null)
            {
                // Three-argument case: gathers the server's collation names that begin with the
                // character set, e.g. SHOW COLLATION LIKE 'utf8%', since the pattern is a prefix
                // match and also picks up any other character set whose name starts the same way.
                ArrayList listCollations = new ArrayList();
                PreparedStatement preparedStatement = connection.prepareStatement(
                        "SHOW COLLATION LIKE '" + strCharacterSet + "%'");
                ResultSet resultSet = preparedStatement.executeQuery();

                while (resultSet.next())
                {
                    listCollations.add(resultSet.getString("Collation"));
                }
                preparedStatement.close();

                // The first argument found in the collation list becomes the collation, and the
                // one slot that is neither it nor the character set becomes the table. Example:
                // ["utf8_bin", "Patient", "utf8"] gives character set index 2, collation index 0,
                // and j = 1 yields table Patient.
                for (int i = 0; i < numberOfArguments; i++)
                {
                    if (listCollations.contains(strArrArgs[i]))
                    {
                        strCollation = strArrArgs[i];
                        for (int j = 0; j < numberOfArguments; j++)
                        {
                            if (j != i && j != characterSetArrayIndex)
                            {
                                strTableName = strArrArgs[j];
                            }
                        }
                        System.out.println(strCollation + " collation is exist on the server.");
                        break;
                    }
                }
            }

            /**
             * Check if the strTableName is null
             */
            if (strTableName == null)
            {
                // Reached when no argument matched a server collation, so no table name could be
                // determined from three arguments.
                System.err.println("Collation is not exist on the server. No conversion performed.");
                System.exit(1);
            }

            // Check if the table does not exists
            DatabaseMetaData metaData = connection.getMetaData();
            // getTables treats the name as a JDBC pattern, so '_' and '%' in a table name act as
            // wildcards; any matching row counts as existing.
            ResultSet rs = metaData.getTables(null, null, strTableName, null);
            if (!rs.next())
            {
                System.err.println("The table (" + strTableName + ") is not exists.");
                System.exit(1);
            }
            rs.close();

            // Check if the table is a view
            PreparedStatement preparedStatement = connection.prepareStatement("SELECT * FROM INFORMATION_SCHEMA.VIEWS where table_name = '" + strTableName + "'");
            // Any row in INFORMATION_SCHEMA.VIEWS with this name, whatever its schema, stops the
            // run, because the column-level ALTER below only applies to base tables.
            rs = preparedStatement.executeQuery();
            if (rs.next())
            {
                System.err.println("The " + strTableName + " is a view.");
                System.exit(1);
            }
            preparedStatement.close();

            // Only latin2 requests get the utf8 protection below and the binary intermediate step
            // in createGetAndExecuteSqlAlterStatements.
            boolean isLatin2Mode = strCharacterSet.equals(LATIN2_ENCODING);

            // Get the strTableName's collation and character set.
            preparedStatement = connection.prepareStatement(
                    "SELECT TABLE_COLLATION" +
                            " FROM information_schema.tables" +
                            " WHERE TABLE_NAME = '" + strTableName + "'" +
                            " AND table_schema = '" + DB_NAME + "'");
            rs = preparedStatement.executeQuery();

            Map<String, String> mapNoEncodingNeededForTables = null;
            // A table whose collation already starts with the requested character set exits with
            // status 0 unless a different collation was asked for. Example: table
            // latin2_general_ci with request latin2 latin2_bin falls through and is converted; the
            // same table with request latin2 alone exits.
            while (rs.next())
            {
                String strTableCollation = rs.getString("TABLE_COLLATION");

                if (strTableCollation != null && strTableCollation.startsWith(strCharacterSet))
                {
                    if (strCollation != null && strCollation.equals(strTableCollation))
                    {
                        System.out.println("No need to encode. The " + strTableName + " is already encoded.");
                        System.exit(0);
                    }
                    else if (strCollation == null)
                    {
                        System.out.println("No need to encode. The " + strTableName + " is already encoded.");
                        System.exit(0);
                    }
                }

                // Table character set is utf8 protection
                if (isLatin2Mode && strTableCollation != null && strTableCollation.startsWith("utf8"))
                {
                    if (!isForcedToEncode)
                    {
                        System.err.println("The " + strTableName + "'s character set is " + UTF8_ENCODING + ". No encoding.");
                        System.exit(0);
                    }
                    else
                    {
                        // If the "-f" is added like: java -jar ... strTableName 'latin2' -f
                        // Mark the table as utf8 so it is encoded to latin2 directly.
                        mapNoEncodingNeededForTables = new HashMap<String, String>();
                        mapNoEncodingNeededForTables.put(strTableName, UTF8_ENCODING);
                    }
                }
            }
            preparedStatement.close();

            /**
             *  Prepare the SQL statements to alter the table and execute the sql statements.
             */
            createGetAndExecuteSqlAlterStatements(connection, strTableName, strCharacterSet, strCollation, mapNoEncodingNeededForTables);

            // Create, execute the SQL statement and rebuild the dropped indices after the SQL alter statement
            StringBuffer strSqlWhereCondition = new StringBuffer();
            // The WHERE fragment limits the STATISTICS lookup to this one table; the rebuild has
            // to follow the ALTER above because mapAlteredColumns is filled while that statement
            // is generated.
            strSqlWhereCondition.append("TABLE_NAME = '").append(strTableName).append("' ");
            rebuildIndexes(connection, strSqlWhereCondition.toString());

        }
        catch (SQLException e)
        {
            // Statements already executed before the failure stay in effect, since ALTER TABLE
            // commits in MySQL; the process exits with status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Database-mode entry: the two arguments carry the character set plus either a collation or
     * the force flag, in either order, and either may be null when main received fewer arguments.
     */
    public ConvertDatabase(String strArg1, String strArg2)
    {
        String strCharacterSet = null;
        String strCollation = null;
        
        mapAlteredColumns = new HashMap<String, List<String>>();

        String strErrorMessage = " character set is not supported.\n"
                + "Character set must be utf8 or latin2.";

        System.out.println("\nIs forced to encode: " + isForcedToEncode);

        // Only strArg2 given: it must itself be a supported character set, otherwise the process
        // exits with status 1.
        if (strArg1 == null)
        {
            if (strArg2 == null || !(strArg2.equals(LATIN2_ENCODING) || strArg2.equals(UTF8_ENCODING)))
            {
                if (strArg2 == null)
                {
                    System.err.println("Added character set is null.");
                }
                else
                {
                    System.err.println("The " + strArg2 + strErrorMessage);
                }
                System.exit(1);
            }
            strCharacterSet = strArg2;
        }
        else if (strArg2 == null)
        {
            // Only strArg1 given: same rule as above, applied to the first argument.
            if (!(strArg1.equals(LATIN2_ENCODING) || strArg1.equals(UTF8_ENCODING)))
            {
                System.err.println("The " + strArg1 + strErrorMessage);
                System.exit(1);
            }
            strCharacterSet = strArg1;
        }

        // Both arguments present: whichever is a supported character set wins, strArg1 checked
        // first, and the other is either "-f" or the collation. Example: ("-f", "latin2") forces
        // latin2; ("latin2_bin", "latin2") requests collation latin2_bin; ("utf8", "latin2") takes
        // utf8 and treats "latin2" as a collation, which the server lookup below then rejects.
        if (strCharacterSet == null)
        {
            if (!strArg1.equals(LATIN2_ENCODING) && !strArg1.equals(UTF8_ENCODING))
            {
                if (strArg2.equals(LATIN2_ENCODING) || strArg2.equals(UTF8_ENCODING))
                {
                    strCharacterSet = strArg2;
                    // When the flag is already true, a "-f" here is taken as a collation name and
                    // fails the collation lookup; main removes the first "-f" before calling this
                    // constructor.
                    if (strArg1.equals(ENCODING_FORCE_PARAMETER) && !isForcedToEncode)
                    {
                        isForcedToEncode = true;
                        System.out.println("\nIs forced to encode (first parameter): " + isForcedToEncode);
                    }
                    else
                    {
                        strCollation = strArg1;
                    }
                }
                else
                {
                    System.err.println("The added" + strErrorMessage);
                    System.exit(1);
                }
            }
            else
            {
                strCharacterSet = strArg1;
                if (strArg2.equals(ENCODING_FORCE_PARAMETER) && !isForcedToEncode)
                {
                    isForcedToEncode = true;
                    System.out.println("\nIs forced to encode (second parameter): " + isForcedToEncode);
                }
                else
                {
                    strCollation = strArg2;
                }
            }
        }

        System.out.println("\nIs forced to encode: " + isForcedToEncode);

        try (Connection connection = createDBconnection())
        {
            if (connection == null)
            {
                System.err.println("Connection is null");
                System.exit(1);
            }

            // A requested collation is checked against the server's list for the character set
            // before anything is altered, so a rejected collation leaves the database untouched.
            if (strCollation != null)
            {
                ArrayList listCollations = new ArrayList();
                PreparedStatement preparedStatement = connection.prepareStatement(
                        "SHOW COLLATION LIKE '" + strCharacterSet + "%'");
                ResultSet resultSet = preparedStatement.executeQuery();

                while (resultSet.next())
                {
                    listCollations.add(resultSet.getString("Collation"));
                }
                preparedStatement.close();

                if (listCollations.contains(strCollation))
                {
                    System.out.println(strCollation + " collation is exist on the server.");

                    // Order matters: the already-encoded map is read and the database default is
                    // changed first, then each listed table is altered and indexes rebuilt inside
                    // generateAllAlterTableQueriesToSetEncodings.
                    Map<String, String> mapNoEncodingNeededForTables =
                            setDefaultCharacterSetForDatabaseAndGetEncodedTablesList(
                                    connection, strCharacterSet, strCollation);
                    // Generate all alter table statements to set encodings.
                    String strResultMessage =
                            generateAllAlterTableQueriesToSetEncodings(
                                    connection, strCharacterSet, strCollation, mapNoEncodingNeededForTables);

                    // The summary of executed ALTER statements goes to standard error together
                    // with its character count.
                    System.err.println(strResultMessage + "\nSIZE: " + strResultMessage.length());
                }
                else
                {
                    System.err.println(strCollation + " collation is not exist on the server. No conversion performed.");
                    System.exit(1);
                }
            }
            else
            {
                // Without a collation, every later statement sets only the character set and
                // leaves the server's default collation for it to apply.
                System.out.println("Not added Collation ");
                Map<String, String> mapNoEncodingNeededForTables =
                        setDefaultCharacterSetForDatabaseAndGetEncodedTablesList(
                                connection, strCharacterSet, null);
                // Generate all alter table statements to set encodings.
                String strResultMessage =
                        generateAllAlterTableQueriesToSetEncodings(
                                connection, strCharacterSet, null, mapNoEncodingNeededForTables);

                System.err.println(strResultMessage + "\nSIZE: " + strResultMessage.length());
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Set default character set and collation and get the already encoded tables.
     * @param connection Connection
     * @param strCharacterSet String
     * @param strCollation String
     * @return Map<String, String>
     * @throws SQLException
     */
    private Map<String, String> setDefaultCharacterSetForDatabaseAndGetEncodedTablesList(Connection connection, String strCharacterSet, String strCollation) throws SQLException
    {
        // Returns a map of table name to either the requested character set (already converted) or
        // "utf8" (latin2 run on a utf8 table), and sets the database default. The process ends
        // with status 1 when the run is neither forced nor needed.
        Map<String, String> mapEncodedTables = null;

        // With the flag set the short-circuit skips isEncodingNeeded, so a forced run proceeds
        // even when the database default already matches.
        if (isForcedToEncode || isEncodingNeeded(connection, strCharacterSet, strCollation))
        {
            // Get already encoded tables.
            mapEncodedTables = getAlreadyEncodedTablesFromDatabase(connection, strCharacterSet, strCollation);
        }
        else
        {
            // isEncodingNeeded has already printed why nothing is done; exiting here stops before
            // the database default or any table is touched.
            System.exit(1);
        }

        // Set the default character set and collation for the database.
        // Create the sql statement to alter the database default character set and collation.
        StringBuffer strAlterDBCharacterSet = new StringBuffer();
        String strDEFAULT = "\nDEFAULT ";
        strAlterDBCharacterSet.append("ALTER DATABASE ").append(DB_NAME);
        // Example result with a collation: "ALTER DATABASE <DB_NAME>\nDEFAULT CHARACTER SET
        // latin2\nDEFAULT COLLATE latin2_bin". It runs after the table collations were read, so it
        // does not affect that map.
        strAlterDBCharacterSet.append(strDEFAULT).append("CHARACTER SET ").append(strCharacterSet);
        if (strCollation != null)
        {
            strAlterDBCharacterSet.append(strDEFAULT).append("COLLATE ").append(strCollation);
        }

        System.out.println("Set the default character set for the database: " + strAlterDBCharacterSet.toString());

        PreparedStatement preparedStatement = connection.prepareStatement(strAlterDBCharacterSet.toString());
        preparedStatement.executeUpdate();
        preparedStatement.close();

        return mapEncodedTables;
    }

    /**
     * Get already encoded tables.
     * @param connection Connection
     * @param strCharacterSet String
     * @param strCollation String
     * @return Map<String, String>
     * @throws SQLException
     */
    private Map<String, String> getAlreadyEncodedTablesFromDatabase(Connection connection, String strCharacterSet, String strCollation) throws SQLException
    {
        // Scans every table of the DB_NAME schema. Example for request latin2 without collation: A
        // latin2_general_ci maps to latin2, B utf8_general_ci maps to utf8, C latin1_swedish_ci is
        // absent and will be converted. With a collation, only tables matching it exactly count as
        // converted.
        Map<String, String> mapEncodedTables = new HashMap<String, String>();
        boolean isLatin2Mode = false;

        if (strCharacterSet.equals(LATIN2_ENCODING))
        {
            isLatin2Mode = true;
        }

        PreparedStatement preparedStatement = connection.prepareStatement(
                "SELECT TABLE_NAME, TABLE_COLLATION" +
                " FROM information_schema.tables" +
                " WHERE table_schema = '" + DB_NAME + "'");
        ResultSet rs = preparedStatement.executeQuery();

        while (rs.next())
        {
            String strTableName = rs.getString("TABLE_NAME");
            String strTableCollation = rs.getString("TABLE_COLLATION");

            // Rows without a name are ignored so the map never gets a null key.
            if (strTableName == null)
            {
                continue;
            }

            if (strTableCollation != null && strTableCollation.startsWith(strCharacterSet))
            {
                if (strCollation != null)
                {
                    if (strCollation.equals(strTableCollation))
                    {
                        mapEncodedTables.put(strTableName, strCharacterSet);
                    }
                }
                else
                {
                    mapEncodedTables.put(strTableName, strCharacterSet);
                }
            }

            // The utf8 marker is added regardless of any collation request, so in latin2 mode
            // every utf8-prefixed table is recorded for the force check in
            // generateAllAlterTableQueriesToSetEncodings.
            if (isLatin2Mode && strTableCollation != null && strTableCollation.startsWith(UTF8_ENCODING))
            {
                mapEncodedTables.put(strTableName, UTF8_ENCODING);
            }
        }
        preparedStatement.close();

        return mapEncodedTables;
    }

    /**
     * Check if ecoding is needed.
     * @param connection Connection
     * @param strCharacterSet String
     * @param strCollation String
     * @return boolean
     * @throws SQLException
     */
    private boolean isEncodingNeeded(Connection connection, String strCharacterSet, String strCollation) throws SQLException
    {
        // Starts as true and becomes false only when the database default character set equals the
        // request and either no collation was asked for or it equals the default collation. The
        // empty-string defaults keep the equals calls from failing when a variable row is absent.
        boolean isNeededToEncode = true;
        String strDatabaseDefaultCharacterSet = "";
        String strDatabaseDefaultCollation = "";

        // The LIKE pattern selects variables such as character_set_database and
        // collation_database; any other matching names are read but ignored by the loop.
        PreparedStatement preparedStatement = connection.prepareStatement("SHOW VARIABLES LIKE \"c%database\"");
        ResultSet rs = preparedStatement.executeQuery();

        while (rs.next())
        {
            String strVariableName = rs.getString("Variable_name");

            if (strVariableName.equals("character_set_database"))
            {
                strDatabaseDefaultCharacterSet = rs.getString("Value");
            }
            else if (strVariableName.equals("collation_database"))
            {
                strDatabaseDefaultCollation = rs.getString("Value");
            }
        }
        preparedStatement.close();

        if (strDatabaseDefaultCharacterSet.equals(strCharacterSet))
        {
            if (strCollation == null)
            {
                isNeededToEncode = false;
                System.err.println("No need to encode! Database's default character set is: " + strDatabaseDefaultCharacterSet);
            }
            else if (strCollation.equals(strDatabaseDefaultCollation))
            {
                isNeededToEncode = false;
                System.err.println("No need to encode!\nDatabase's default:\n\tcharacter set is: " + strDatabaseDefaultCharacterSet +
                        "\n\tcollation is: " + strDatabaseDefaultCollation);
            }
        }
        return isNeededToEncode;
    }

    /**
     * Walks each distinct TABLENAME in Dctables, skipping missing tables, views, tables already in
     * the target encoding and, without the flag, tables recorded in another character set. It
     * alters the rest, rebuilds indexes for all altered tables in one pass, then handles the
     * DEVSERVTBL table through a nested table-mode instance. It returns the concatenated executed
     * ALTER statements plus a note when that table was converted.
     */
    private String generateAllAlterTableQueriesToSetEncodings(Connection connection, String strCharacterSet, String strCollation, Map<String, String> mapNoEncodingNeededForTables) throws SQLException
    {
        StringBuffer strResult = new StringBuffer();
        List<String> listAlteredTables = new ArrayList<String>();
        DatabaseMetaData metaData = connection.getMetaData();

        // Get all tables from the table Dctables
        PreparedStatement preparedStatement = connection.prepareStatement("SELECT DISTINCT TABLENAME from Dctables");
        ResultSet rs = preparedStatement.executeQuery();

        String strTableName = null;
        while (rs.next())
        {
            strTableName = rs.getString(1);
            System.err.println("TABLE NAME: " + strTableName);
            String[] arrSqlAlterTable = null;

            // Check if the table does not exists
            ResultSet rsCheckTable = metaData.getTables(null, null, strTableName, null);
            // The metadata ResultSet is closed immediately so only the outer Dctables result stays
            // open across the per-table statements.
            boolean isTableFound = rsCheckTable.next();
            rsCheckTable.close();
            if (!isTableFound)
            {
                System.err.println("The " + strTableName + " is not exists.");
                continue;
            }

            // Check if the table is a view
            PreparedStatement psCheckView = connection.prepareStatement("SELECT * FROM INFORMATION_SCHEMA.VIEWS where table_name = '" + strTableName + "'");
            ResultSet rsCheckView = psCheckView.executeQuery();
            boolean isView = rsCheckView.next();
            psCheckView.close();
            if (isView)
            {
                System.err.println("The " + strTableName + " is a view.");
                continue;
            }

            // Example in a latin2 run: a table mapped to latin2 is skipped as done; one mapped to
            // utf8 is skipped without the flag, and with it falls through to
            // createGetAndExecuteSqlAlterStatements, which sees it in the map and alters it
            // directly without the binary pass.
            if (mapNoEncodingNeededForTables != null && !mapNoEncodingNeededForTables.isEmpty())
            {
                // The table was already encoded
                if (mapNoEncodingNeededForTables.containsKey(strTableName))
                {
                    String strTableCharacterSet = mapNoEncodingNeededForTables.get(strTableName);
                    if (strTableCharacterSet != null && strTableCharacterSet.equals(strCharacterSet))
                    {
                        System.err.println("The " + strTableName + " is already encoded.");
                        continue;
                    }
                    else if (strTableCharacterSet != null)
                    {
                        // The "-f" is not added like: java -jar ... 'latin2' -f
                        if (!isForcedToEncode)
                        {
                            System.err.println("The " + strTableName + "'s character set is " + strTableCharacterSet + ". No encoding.");
                            continue;
                        }
                    }
                }
            }

            // Executes the ALTER statements for this table immediately and returns the table name
            // and the last executed statement text, either of which may be null.
            arrSqlAlterTable = createGetAndExecuteSqlAlterStatements(connection, strTableName, strCharacterSet, strCollation, mapNoEncodingNeededForTables);

            if (arrSqlAlterTable != null)
            {
                if (arrSqlAlterTable[0] != null)
                {
                    // Only tables whose final ALTER actually ran are collected, so only they take
                    // part in the index rebuild below.
                    listAlteredTables.add(arrSqlAlterTable[0]);
                }
                if (arrSqlAlterTable[1] != null)
                {
                    strResult.append(arrSqlAlterTable[1]);
                }
            }
        }
        preparedStatement.close();

        // Create, execute the SQL statement and rebuild the indices
        // Create, execute the SQL statement and rebuild the dropped indices after the SQL alter statement
        if (listAlteredTables != null && !listAlteredTables.isEmpty())
        {
            // Joins the names into one condition, e.g. "TABLE_NAME = 'A' OR TABLE_NAME = 'B' ";
            // isFirst turns true after the first name so that every later name is prefixed with
            // OR.
            StringBuffer strSqlWhereCondition = new StringBuffer();
            boolean isFirst = false;
            for (String strTblName : listAlteredTables)
            {
                if (!isFirst)
                    isFirst = true;
                else
                    strSqlWhereCondition.append("OR ");

                strSqlWhereCondition.append("TABLE_NAME = '").append(strTblName).append("' ");
            }
            rebuildIndexes(connection, strSqlWhereCondition.toString());
        }
        else
        {
            System.out.println("Everything is OK.");
            System.out.print("No need to rebuild indexes because ");
            System.out.print("no table was altered.");
        }

        // Encode the DEVSERVTBL
        String strDeviceServiceTable = IMEnvBase.getEnv("DEVSERVTBL");
        System.out.println("\ndeviceServiceTable: " + strDeviceServiceTable);
        System.out.println("allTableNames contains: " + (listAlteredTables == null ? "null" : listAlteredTables.contains(strDeviceServiceTable)));
        System.out.println("mapNoEncodingNeededForTables contains: " + (mapNoEncodingNeededForTables == null ? "null" : mapNoEncodingNeededForTables.containsKey(strDeviceServiceTable)));
        System.out.println("isForcedToEncode: " + isForcedToEncode);

        // The device service table is handled here only when the loop did not already alter it. It
        // is converted when it is absent from the map, or when the run is forced and its recorded
        // character set differs from the target. Example: forced latin2 run with the table
        // recorded as utf8 means utf8 differs from latin2, so it is converted.
        if (strDeviceServiceTable != null && (listAlteredTables == null || !listAlteredTables.contains(strDeviceServiceTable)))
        {
            boolean isModified = false;
            if (mapNoEncodingNeededForTables != null && mapNoEncodingNeededForTables.containsKey(strDeviceServiceTable))
            {
                if (mapNoEncodingNeededForTables != null && mapNoEncodingNeededForTables.containsKey(strDeviceServiceTable) && isForcedToEncode)
                {
                    String strDeviceServiceTablesCharSet = mapNoEncodingNeededForTables.get(strDeviceServiceTable);
                    System.out.println("strDeviceServiceTablesCharSet: " + strDeviceServiceTablesCharSet);
                    if (strDeviceServiceTablesCharSet != null && !strDeviceServiceTablesCharSet.equals(strCharacterSet))
                    {
                        isModified = true;
                    }
                }
            }
            else
            {
                isModified = true;
            }

            if (isModified)
            {
                System.out.println("The " + strDeviceServiceTable + " was not encoded. Encode is starting...");
                strResult.append("\n+ " + strDeviceServiceTable + " was encoded.");
                // Arguments follow the table-mode layout: [table, charset] or [table, charset,
                // collation]; with three, table mode finds the collation at index 2 and takes slot
                // 0 as the table.
                String[] arrArguments = new String[3];
                int numberOfArguments = 2;

                arrArguments[0] = strDeviceServiceTable;
                arrArguments[1] = strCharacterSet;
                if (strCollation != null)
                {
                    arrArguments[2] = strCollation;
                    numberOfArguments = 3;
                }

                // The nested instance opens its own connection, repeats the table-mode checks and
                // its own index rebuild, and can end the whole process through System.exit, for
                // example with status 0 when it judges the table already converted.
                new ConvertDatabase(arrArguments, numberOfArguments);
            }
        }
        return strResult.toString();
    }

    /**
     * Create and execute the alter table statements of a table.
     * @param connection
     * @param strTableName
     * @param strCharacterSet
     * @param strCollation
     * @param mapNoEncodingNeededForTables
     * @return the altered table name and the executed alter table statement
     * @throws SQLException
     */
    private String[] createGetAndExecuteSqlAlterStatements(Connection connection, String strTableName, String strCharacterSet, String strCollation, Map<String, String> mapNoEncodingNeededForTables) throws SQLException
    {
        // Chooses between two paths. A latin2 target on a table not in the map runs two ALTERs,
        // first to binary and then to latin2, so the stored bytes are relabelled rather than
        // transcoded, followed by a NUL-trim UPDATE. Any other case runs one ALTER to the target.
        // The result holds the table name and the last executed statement, or nulls on no path.
        String[] arrSqlAlterTable = new String[2];
        arrSqlAlterTable[1] = null;
        arrSqlAlterTable[0] = null;

        // The character set is latin2
        // and the table is not in the map of already encoded tables
        if (strCharacterSet.equals(LATIN2_ENCODING) &&
                (mapNoEncodingNeededForTables == null ||
                        mapNoEncodingNeededForTables.isEmpty() ||
                        !mapNoEncodingNeededForTables.containsKey(strTableName)))
        {
            // First encode to binary then to latin2
            for (int i = 0; i < 2; i++)
            {
                String strNewCharacterSetOrBinary;
                if (i == 0)
                {
                    strNewCharacterSetOrBinary = BINARY_ENCODING;
                }
                else
                {
                    strNewCharacterSetOrBinary = strCharacterSet;
                }

                String strAlter = generateAlterTableQueriesToSetEncodings(connection, strTableName, strNewCharacterSetOrBinary, strCollation);
                // For the device service table the generated statement may be replaced by one
                // derived from the target table's definition; every other table passes through
                // unchanged.
                String strAltTable = forcedDevServTableEncode(connection, strTableName, strNewCharacterSetOrBinary, strCollation, strAlter);

                // Execute the SQL alter table statement
                PreparedStatement preparedStatement = connection.prepareStatement(strAltTable);
                preparedStatement.executeUpdate();
                preparedStatement.close();

                /**
                 * Trim the binary zeros from the altered columns
                 */
                if (!strNewCharacterSetOrBinary.equals(BINARY_ENCODING))
                {
                    arrSqlAlterTable[0] = strTableName;

                    // The latin2 pass's generate call has just overwritten this table's entry, so
                    // the list names exactly the columns modified in the statement that was just
                    // executed.
                    List<String> listColumnNames = this.mapAlteredColumns.get(strTableName);

                    // Null when no generate call for this table recorded any modified column, in
                    // which case no UPDATE is issued.
                    if (listColumnNames != null)
                    {
                        StringBuffer strSqlTrimHexadecimalZero = new StringBuffer();

                        for (String strColumnName : listColumnNames)
                        {
                            if (strSqlTrimHexadecimalZero.length() != 0)
                            {
                                strSqlTrimHexadecimalZero.append(", ");
                            }

                            strSqlTrimHexadecimalZero.append(strColumnName).append(" = ");
                            strSqlTrimHexadecimalZero.append("TRIM(BOTH CHAR(0x00) FROM ").append(strColumnName).append(")");
                        }

                        // Example result: "UPDATE T SET a = TRIM(BOTH CHAR(0x00) FROM a), b =
                        // TRIM(BOTH CHAR(0x00) FROM b)", touching every row of the table.
                        strSqlTrimHexadecimalZero.insert(0, "UPDATE " + strTableName + " SET ");

                        System.out.println("DEBUG: " +strSqlTrimHexadecimalZero.toString());

                        // Prepare the SQL update statement to trim the binary zero
                        preparedStatement = connection.prepareStatement(strSqlTrimHexadecimalZero.toString());

                        // Execute the SQL update statement
                        preparedStatement.executeUpdate();
                        preparedStatement.close();
                    }
                }
                // Set on both passes, so after the loop it holds the latin2 statement; the table
                // name is set only on the second pass.
                arrSqlAlterTable[1] = strAltTable;
            }
        }
        else
        {
            String strAlter = generateAlterTableQueriesToSetEncodings(connection, strTableName, strCharacterSet, strCollation);
            String strAltTable = forcedDevServTableEncode(connection, strTableName, strCharacterSet, strCollation, strAlter);

            // Execute the SQL alter table statement
            PreparedStatement preparedStatement = connection.prepareStatement(strAltTable);
            preparedStatement.executeUpdate();
            preparedStatement.close();

            arrSqlAlterTable[0] = strTableName;
            arrSqlAlterTable[1] = strAltTable;
        }

        return arrSqlAlterTable;
    }

    /**
     * Modify strDeviceServiceTableStatement in specific case to get the right result
     * @param connection
     * @param strTableName
     * @param strCharacterSet
     * @param strCollation
     * @param strDeviceServiceTableStatement
     * @return
     * @throws SQLException
     */
    private String forcedDevServTableEncode(Connection connection, String strTableName, String strCharacterSet, String strCollation, String strDeviceServiceTableStatement) throws SQLException
    {
        // Applies only to the DEVSERVTBL table when its own statement has no MODIFY clause. It
        // rebuilds the statement from the TARGETTBL ALTER, keeping just the MODIFY clause of the
        // column tied to Target's DVID id field. That column is renamed to DEVICE and its FIRST or
        // AFTER positioning is removed. Every failure logs and returns the input statement
        // unchanged.
        String strDeviceServiceTable = IMEnvBase.getEnv("DEVSERVTBL");
        String strTarget = IMEnvBase.getEnv("TARGETTBL");

        // A statement that already modifies columns is kept as is; this check runs before the
        // table-name test, so it applies to every table.
        if (strDeviceServiceTableStatement != null && strDeviceServiceTableStatement.contains("MODIFY"))
        {
            return strDeviceServiceTableStatement;
        }

        if (strTableName != null && strTableName.equals(strDeviceServiceTable))
        {
            // Besides returning the target table's ALTER text, this call records the target's text
            // columns in mapAlteredColumns under TARGETTBL, which the later index filtering also
            // reads.
            String strAltTableTarget = generateAlterTableQueriesToSetEncodings(connection, strTarget, strCharacterSet, strCollation);
            String name = null;
            String colId = null;
            boolean isIdField = false;

            // Get the DEVICE column
            String selectSQL = "SELECT f.DBNAME, f.COLID, tab.ID_FIELD"
                    + " FROM " + IMEnvBase.getEnv("FIELDSTBL") + " as f inner join Dctables as tab on f.COLID=tab.COLID"
                    + " WHERE tab.TABLENAME ='Target' AND tab.COLID = 'DVID'"
                    + " ORDER BY f.ID";
            PreparedStatement preparedStatement = connection.prepareStatement(selectSQL);
            ResultSet rs = preparedStatement.executeQuery();

            while (rs.next())
            {
                // Exactly one metadata row is expected; a second row abandons the rewrite and
                // keeps the input statement.
                if (name != null)
                {
                    System.err.println(selectSQL + " resulted more then one rows.");
                    preparedStatement.close();
                    return strDeviceServiceTableStatement;
                }

                name = rs.getString("f.DBNAME");
                colId = rs.getString("f.COLID");
                isIdField = rs.getString("tab.ID_FIELD").equals("Y");
            }
            preparedStatement.close();

            // Alter the column name
            if (name != null && !name.equals("") && colId != null && !colId.equals("") && isIdField)
            {
                // tableIndex is the first occurrence of the target table name and defaultIndex the
                // start of the table-level character set clause; the text between them holds the
                // MODIFY clauses.
                int tableIndex = strAltTableTarget.indexOf(strTarget);
                int defaultIndex = strAltTableTarget.indexOf("DEFAULT CHARACTER SET");

                int midIndex = strAltTableTarget.indexOf("MODIFY");
                int midIndex2 = strAltTableTarget.indexOf(",");

                String strMid = "";
                // Pairs the n-th "MODIFY" with the n-th comma, so strMid is one clause up to its
                // terminating comma. This holds when every clause contains exactly one comma, its
                // terminator. Matching is by substring, so the first clause whose text contains
                // the column name is taken.
                while (midIndex != -1 && midIndex2 != -1 && midIndex < midIndex2 && midIndex2 <= strAltTableTarget.length())
                {
                    strMid = strAltTableTarget.substring(midIndex, midIndex2);
                    if (strMid.contains(name))
                    {
                        break;
                    }
                    midIndex = strAltTableTarget.indexOf("MODIFY", midIndex + 1);
                    midIndex2 = strAltTableTarget.indexOf(",", midIndex2 + 1);
                }

                // strMid stays "" when no pair was examined, so an absent clause and a clause
                // without the name both end here.
                if (strMid == null || !strMid.contains(name))
                {
                    System.err.println("ERROR: " + name + " field was not found.");
                    return strDeviceServiceTableStatement;
                }

                if (tableIndex != -1)
                {
                    // Example: for target text "\nALTER TABLE Target MODIFY a CHAR(8) ...
                    // FIRST,\nMODIFY dv CHAR(16) CHARACTER SET utf8 AFTER a,\nDEFAULT CHARACTER
                    // SET utf8" and name dv, this gives "\nALTER TABLE <device> MODIFY dv CHAR(16)
                    // CHARACTER SET utf8 AFTER a,\nDEFAULT CHARACTER SET utf8".
                    strDeviceServiceTableStatement = strAltTableTarget.substring(0, tableIndex) + strDeviceServiceTable + " " + strMid + ",\n" + strAltTableTarget.substring(defaultIndex);
                }
                else
                {
                    System.err.println("ERROR: " + strTarget + " table name was not found.");
                    return strDeviceServiceTableStatement;
                }

                // Each replaceFirst takes a regular expression; continuing the example, dv becomes
                // DEVICE and "AFTER a" is removed, leaving "MODIFY DEVICE CHAR(16) CHARACTER SET
                // utf8 ,\nDEFAULT CHARACTER SET utf8" for the device table.
                strDeviceServiceTableStatement = strDeviceServiceTableStatement.replaceFirst(name, "DEVICE").replaceFirst("FIRST", "").replaceFirst("AFTER \\w+", "");

                System.out.println("resultAlterTableStatement: " + strDeviceServiceTableStatement);

                return strDeviceServiceTableStatement;
            }
            else
            {
                StringBuffer debugMessage = new StringBuffer();

                debugMessage.append("ERROR:");
                debugMessage.append(" name: " + (name == null ? "null" : name));
                debugMessage.append(" colid: " + (colId == null ? "null" : colId));
                debugMessage.append(!isIdField ? " ID_FIELD is not Y" : "");

                System.err.println(debugMessage.toString());
            }
        }
        return strDeviceServiceTableStatement;
    }

    /**
     * Get all index information from the INFORMATION_SCHEMA.STATISTICS table,
     * drop and rebuild them which was affected by character set changing.
     * @param connection
     * @param strWhere is the where clause of the SQL statement for example: "TABLE_NAME = 'Target' "
     * @throws SQLException
     */
    private void rebuildIndexes(Connection connection, String strWhere) throws SQLException
    {
        // Get the index information from the INFORMATION_SCHEMA.STATISTICS and build a list.
        if (strWhere.length() != 0)
        {
            List<TableIndexes> listTableIndexes = new ArrayList<TableIndexes>();

            // Prepare a SQL SELECT statement to get the table_name, index_name and column_name columns from the INFORMATION_SCHEMA.STATISTICS table
            System.out.println("SELECT DISTINCT TABLE_NAME, INDEX_NAME, COLUMN_NAME, NON_UNIQUE, INDEX_TYPE FROM INFORMATION_SCHEMA.STATISTICS WHERE " + strWhere);
            PreparedStatement ps = connection.prepareStatement("SELECT DISTINCT TABLE_NAME, INDEX_NAME, COLUMN_NAME, NON_UNIQUE, INDEX_TYPE FROM INFORMATION_SCHEMA.STATISTICS WHERE " + strWhere);

            // Run the SQL statement and build a list from strTableName, strTableIndexName and strTableColumnName lists.
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                String strTableName = rs.getString("TABLE_NAME");

                // Searches for a group already made for this table by calling TableIndexes.equals
                // with the table name; the last matching position wins.
                int iTableIndexPos = -1;
                for (int i = 0; i < listTableIndexes.size(); i++)
                {
                    if (listTableIndexes.get(i).equals(strTableName))
                    {
                        iTableIndexPos = i;
                    }
                }

                TableIndexes tableIndexes = null;
                if (iTableIndexPos != -1)
                {
                    tableIndexes = listTableIndexes.get(iTableIndexPos);
                }
                else
                {
                    tableIndexes = new TableIndexes(strTableName);
                }

                // Insert all new information into the strTableName, strTableIndexName and strTableColumnName columns table.
                tableIndexes.addIndexName(rs.getString("INDEX_NAME"), rs.getString("COLUMN_NAME"), rs.getString("NON_UNIQUE"), rs.getString("INDEX_TYPE"));

                // Insert the new tableIndexes into the listTableIndexes or just modify it in the listTableIndexes
                if (iTableIndexPos == -1)
                {
                    listTableIndexes.add(tableIndexes);
                }
            }
            ps.close();

            System.out.println("DEBUG -- All indexes:");
            for (TableIndexes tableIndexes : listTableIndexes)
            {
                System.out.println(tableIndexes);
            }

            // Filter the related indexes and save its to the listTableIndexes2
            List<TableIndexes> listTableIndexes2 = new ArrayList<TableIndexes>();
            // For each altered column of a matching table, every index for which
            // getTableIndexName(column) is non-null is copied into that table's group in
            // listTableIndexes2. An index spanning two altered columns is therefore offered to
            // addIndex once per column.
            if (!this.mapAlteredColumns.isEmpty())
                for (TableIndexes ti : listTableIndexes)
                {
                    for (String strAlteredTableName : this.mapAlteredColumns.keySet())
                    {
                        if (ti.getStrTableName().equals(strAlteredTableName))
                        {
                            for (String tableColumnName : this.mapAlteredColumns.get(strAlteredTableName))
                            {
                                List<TableIndexAndColums> tableIndexes = ti.getListIndexAndColumnNames();
                                int iterator = 0;
                                for (iterator = 0; iterator < tableIndexes.size(); iterator++)
                                {
                                    if (tableIndexes.get(iterator).getTableIndexName(tableColumnName) == null)
                                        continue;

                                    boolean isContains = false;
                                    for (int i = 0; i < listTableIndexes2.size(); i++)
                                    {
                                        TableIndexes ti2 = listTableIndexes2.get(i);
                                        if (ti2.equals(strAlteredTableName))
                                        {
                                            ti2.addIndex(tableIndexes.get(iterator));
                                            isContains = true;
                                        }
                                    }

                                    if (!isContains)
                                    {
                                        TableIndexes ti2 = new TableIndexes(strAlteredTableName);
                                        ti2.addIndex(tableIndexes.get(iterator));
                                        listTableIndexes2.add(ti2);
                                    }
                                }
                            }
                        }
                    }
                }

            // An empty filtered list still reaches the overload below, which then does nothing.
            if (!listTableIndexes2.isEmpty())
            {
                System.out.println("\n\n--------------------------DEBUG: INDEXES TO REBUILD:");
                for (TableIndexes tableIndexes : listTableIndexes2)
                {
                    System.out.println(tableIndexes);
                }
            }

            // Drop and rebuild the affected indexes.
            rebuildIndexes(connection, listTableIndexes2);
        }
        else
        {
            // Both callers build a non-empty condition, so this branch is not reached through
            // them.
            System.out.println("strTablesToRebuild is empty");
        }
    }

    /**
     * For each selected index the CREATE statement is prepared first, then the existing index is
     * dropped, then the CREATE runs; if the CREATE fails the index stays dropped and the
     * SQLException propagates.
     */
    private void rebuildIndexes(Connection connection, List<TableIndexes> listTableIndexes) throws SQLException
    {
        // For every table index and its columns create and execute the SQL statement.
        for (TableIndexes tableIndexes : listTableIndexes)
        {
            String strTableName = tableIndexes.getStrTableName();
            List<TableIndexAndColums> listIndexAndColumnNames = tableIndexes.getListIndexAndColumnNames();
            PreparedStatement psCreateIndex;

            int i2 = 0;
            StringBuffer strListOfBuffer = new StringBuffer();
            for (TableIndexAndColums indexAndColumnNames : listIndexAndColumnNames)
            {
                String strTableIndexName = indexAndColumnNames.getStrTableIndexName();
                List<String> listTableColumnNames = indexAndColumnNames.getListTableColumnNames();
                boolean isUnique = indexAndColumnNames.isUnique();
                String strIndexType = indexAndColumnNames.getStrIndexType();

                // Create a SQL statement to create the properly index and its column in the mysql database server to the strTableName.
                if (strTableIndexName.equalsIgnoreCase("PRIMARY"))
                {
                    // The primary key is recreated through ALTER TABLE, because CREATE INDEX
                    // cannot define one; the two XX markers are filled in order, table first, then
                    // columns.
                    String strPreparedCreateIndex = "ALTER TABLE XX ADD PRIMARY KEY ( XX )";

                    strPreparedCreateIndex = strPreparedCreateIndex.replaceFirst("XX", strTableName);

                    // Insert the columns names to the create SQL statement of the index creation in that order, in that in the database has.
                    boolean isTableColumnNameListFirst = false;
                    // The buffer is shared across indexes, so it is emptied before each column
                    // list is built.
                    strListOfBuffer.delete(0, strListOfBuffer.length());
                    for (String columnName : listTableColumnNames)
                    {
                        if (!isTableColumnNameListFirst)
                        {
                            isTableColumnNameListFirst = true;
                        }
                        else
                        {
                            strListOfBuffer.append(", ");
                        }
                        strListOfBuffer.append(columnName);
                    }

                    psCreateIndex = connection.prepareStatement(strPreparedCreateIndex.replaceFirst("XX", strListOfBuffer.toString()));
                }
                else
                {
                    // The five XX markers are filled in order: kind, name, USING clause, table,
                    // columns. Example: unique BTREE index idx on T(a, b) gives "CREATE UNIQUE
                    // INDEX idx  USING BTREE ON T ( a, b )"; a non-unique FULLTEXT index ft on
                    // T(c) gives "CREATE FULLTEXT INDEX ft  ON T ( c )".
                    String strPreparedCreateIndex = "CREATE XX INDEX XX XX ON XX ( XX )";

                    boolean isIndexKind = "FULLTEXT".equals(strIndexType) || "SPATIAL".equals(strIndexType);
                    strPreparedCreateIndex = strPreparedCreateIndex.replaceFirst("XX", isUnique ? "UNIQUE" : isIndexKind ? strIndexType : "");
                    strPreparedCreateIndex = strPreparedCreateIndex.replaceFirst("XX", strTableIndexName);
                    // FULLTEXT and SPATIAL are already written as the kind, so no USING clause is
                    // added for them, nor for an empty or null type.
                    strPreparedCreateIndex = strPreparedCreateIndex.replaceFirst("XX", strIndexType == null || strIndexType.equals("") || isIndexKind ? "" : " USING " + strIndexType);
                    strPreparedCreateIndex = strPreparedCreateIndex.replaceFirst("XX", strTableName);

                    // Insert the columns names to the create SQL statement of the index creation in that order, in that in the database has.
                    boolean isTableColumnNameListFirst = false;
                    strListOfBuffer.delete(0, strListOfBuffer.length());
                    for (String columnName : listTableColumnNames)
                    {
                        if (!isTableColumnNameListFirst)
                        {
                            isTableColumnNameListFirst = true;
                        }
                        else
                        {
                            strListOfBuffer.append(", ");
                        }
                        strListOfBuffer.append(columnName);
                    }

                    psCreateIndex = connection.prepareStatement(strPreparedCreateIndex.replaceFirst("XX", strListOfBuffer.toString()));
                }

                // Drop the index with the same name
                dropIndex(connection, strTableIndexName, strTableName);

                // Execute the index creation SQL statement.
                System.out.println("DEBUG MESSAGE!!!!\npsCreateIndex: " + psCreateIndex);
                psCreateIndex.executeUpdate();
                psCreateIndex.close();
            }
        }
    }

    /**
     * Drop an index identified by its name and table name.
     * @param connection
     * @param strTableIndexName
     * @param strTableName
     * @throws SQLException
     */
    private void dropIndex(Connection connection, String strTableIndexName, String strTableName) throws SQLException
    {
        // if the strTableIndexName is PRIMARY then add to the strTableIndexName `
        String strIndexName;
        // PRIMARY is a reserved word, so it is backquoted; "DROP INDEX `PRIMARY` ON T" is MySQL's
        // form for dropping a primary key. Other names are inserted unquoted.
        if (strTableIndexName.equalsIgnoreCase("PRIMARY"))
        {
            strIndexName = "`" + strTableIndexName + "`";
        }
        else
        {
            strIndexName = strTableIndexName;
        }

        PreparedStatement psDropIndex = connection.prepareStatement("DROP INDEX " + strIndexName + " ON " + strTableName);

        System.out.println("DEBUG MESSAGE!!!!\npsDropIndex: " + psDropIndex);
        psDropIndex.executeUpdate();
        psDropIndex.close();
    }

    /**
     * Generate all Alter table query to set the right encodings.
     * @param connection Connection
     * @param strTableName String
     * @param strCharacterSet String
     * @param strCollation String
     * @return String
     * @throws SQLException
     */
    private String generateAlterTableQueriesToSetEncodings(Connection connection, String strTableName, String strCharacterSet, String strCollation) throws SQLException
    {
        // Builds "\nALTER TABLE T MODIFY c TYPE CHARACTER SET cs [COLLATE x][ NOT NULL][
        // auto_increment][ DEFAULT v] FIRST|AFTER prev,\n... DEFAULT CHARACTER SET cs[ COLLATE x]"
        // from the field metadata ordered by field ID. It records the modified columns in
        // mapAlteredColumns and returns the text without executing it.
        StringBuffer bufferAlterTable = new StringBuffer();
        List<String> listColumnNames = new ArrayList<String>();

        String selectSQL = "SELECT f.DBNAME,"
                + " f.ISNOTNULL, t.DBTYPE, t.CHARSET, t.LEN, t.DEFVAL, tab.AUTO_INC, f.MAXLEN"
                + " FROM " + IMEnvBase.getEnv("TYPESTBL") + " as t inner join (" + IMEnvBase.getEnv("FIELDSTBL") + " as f inner join Dctables as tab on f.COLID=tab.COLID) on f.VR=t.VR"
                + " WHERE tab.TABLENAME ='" + strTableName + "' ORDER BY f.ID";

        String strPrevColumnName = null;
        String strGetColumnName = null;
        String strCollationInTheTable = null;

        System.err.println(selectSQL);

        PreparedStatement preparedStatement = connection.prepareStatement(selectSQL);

        // Execute the SQL SELECT statement to get all column information from the table by the table name.
        ResultSet rs = preparedStatement.executeQuery();
        while (rs.next())
        {
            boolean isNeedToAddQuote = false;
            // The previous name is taken from the previous row whether or not that row produced a
            // MODIFY, so AFTER can name a column left out of this statement; field order therefore
            // decides the column positions.
            strPrevColumnName = strGetColumnName;
            strGetColumnName = rs.getString("f.DBNAME");
            String strColumnType = rs.getString("t.DBTYPE");
            String strColumnCharSet = rs.getString("t.CHARSET");
            int iColumnLength = rs.getInt("t.LEN");
            int iColumnCustomLength = rs.getInt("f.MAXLEN");

            // Correct the colum length
            if (iColumnCustomLength != 0)
            {
                if (iColumnCustomLength < iColumnLength)
                {
                    iColumnLength = iColumnCustomLength;
                    System.out.println("\nLength changed to " + iColumnLength);
                }
            }

            // Prepare the column type definiton string. (Eg: text, char(10), varchar(20).)
            String strColumnDefinition = strColumnType.toUpperCase();
            // Correct char and varchar column length.
            if (strColumnDefinition.startsWith("CHAR"))
            {
                // Puts the computed length right after the type keyword and keeps any suffix.
                // Example: "char" with length 16 becomes "CHAR(16)", and "varchar binary" with 20
                // becomes "VARCHAR(20) BINARY", which the BINARY check below then skips.
                strColumnDefinition = "CHAR(" + iColumnLength + ")" + strColumnDefinition.substring(4);
                isNeedToAddQuote = true;
            }
            else if (strColumnDefinition.startsWith("VARCHAR"))
            {
                strColumnDefinition = "VARCHAR(" + iColumnLength + ")" + strColumnDefinition.substring(7);
                isNeedToAddQuote = true;
            }
            else if (strColumnDefinition.equals("TEXT"))
            {
                isNeedToAddQuote = true;
            }

            // Create the rest column definition. (Eg: NOT NULL, DEFAULT.)
            String strTheRestColumnDefinition = getTheRestColDef(rs, strPrevColumnName, isNeedToAddQuote ? "'" : "");

            // The comparison is by reference; the binary pass passes the BINARY_ENCODING constant
            // itself, so it is recognised and gets no COLLATE, while every other character set
            // does when a collation is given.
            if (strCollation != null && strCharacterSet != BINARY_ENCODING)
            {
                if (strCollationInTheTable == null)
                {
                    strCollationInTheTable = " COLLATE " + strCollation;
                }
                strTheRestColumnDefinition = strCollationInTheTable + strTheRestColumnDefinition;
            }

            String strTempColumnDefinition = strColumnDefinition.toUpperCase();

            // Only text-like columns with no CHARSET fixed in the type table and no BINARY in
            // their type are modified; all others keep their definition and are only logged.
            if ((strColumnCharSet == null || "".equals(strColumnCharSet)) && isNeedToAddQuote && !strTempColumnDefinition.contains("BINARY"))
            {
                // Modify the character set of the text column.
                bufferAlterTable.append("MODIFY ").append(strGetColumnName).append(" ").append(strColumnDefinition);
                bufferAlterTable.append(" CHARACTER SET ").append(strCharacterSet).append(strTheRestColumnDefinition);

                bufferAlterTable.append(",\n");

                // Save the altered column to the list.
                listColumnNames.add(strGetColumnName);
            }
            else
            {
                System.out.println("skipped: |" + strGetColumnName + (strColumnCharSet != null && !"".equals(strColumnCharSet) ? "| charset: " + strColumnCharSet + ", " : "| ") + "type: " + strColumnDefinition);
            }
        }
        preparedStatement.close();

        // The table-level COLLATE is added only when a collation applied and at least one metadata
        // row was read; otherwise only the character set is set.
        if (strCollationInTheTable == null)
        {
            strCollationInTheTable = "";
        }

        bufferAlterTable.append("DEFAULT CHARACTER SET ").append(strCharacterSet).append(strCollationInTheTable);

        // With no qualifying columns the statement reduces to "\nALTER TABLE T DEFAULT CHARACTER
        // SET cs", which changes only the table default.
        bufferAlterTable.insert(0, "\nALTER TABLE " + strTableName + " ");

        System.err.println(bufferAlterTable.toString());

        // An empty list is not stored, so an entry from an earlier call for the same table stays
        // in place.
        if (!listColumnNames.isEmpty())
        {
            this.mapAlteredColumns.put(strTableName, listColumnNames);
        }

        return bufferAlterTable.toString();
    }

    /**
     * Builds the Connector/J URL from MYSQL_HOST (default localhost) and MYSQL_TCP_PORT.
     * jdbcCompliantTruncation=false makes the driver stop raising truncation as an error. The
     * connection uses the USER value and a null password, and its catalog is then switched to
     * DBNAME. Any failure, including a missing driver class, becomes an SQLException with a fixed
     * message and no cause attached.
     */
    private Connection createDBconnection() throws SQLException
    {
        Connection connection = null;

        try
        {
            String strUrl = "jdbc:mysql://" + IMEnvBase.getENV().getProperty("MYSQL_HOST",
                    "localhost") + ":" + IMEnvBase.getENV().getProperty("MYSQL_TCP_PORT") + "/"
                    + DB_NAME
                    + "?dontTrackOpenResources=true&jdbcCompliantTruncation=false";
            // Loading the driver class by name from the environment lets its static initialiser
            // register it with DriverManager before getConnection is called.
            Class.forName(IMEnvBase.getEnv("MYSQL_JDBC_DRIVER")).newInstance();
            connection = DriverManager.getConnection(strUrl, IMEnvBase.getEnv("USER"), null);

            // Set and check database
            String strDatabaseName = IMEnvBase.getEnv("DBNAME");
            System.err.println(strDatabaseName);
            connection.setCatalog(strDatabaseName);
        }
        catch (Throwable e)
        {
            throw new SQLException("No Environment for SQL connection!");
        }
        return connection;
    }

    /**
     * Get the rest of the column definition. (Eg: NOT NULL, DEFAULT.)
     * @param rs is the rusultSet which contains all data to build the column definitions
     * @param strPrevColumnName is the previous column name
     * @param strQuote is the quote which is added before and after the default value if needed
     * @return String the rest of the column definition. (Eg: NOT NULL, DEFAULT.)
     * @throws SQLException
     */
    private String getTheRestColDef(ResultSet rs, String strPrevColumnName, String strQuote) throws SQLException
    {
        StringBuffer strTheRestColumnDefinition = new StringBuffer();

        // Builds the suffix in a fixed order: NOT NULL, auto_increment, DEFAULT, then position.
        // Example: ISNOTNULL Y, DEFVAL abc, quote ' and previous column x give " NOT NULL DEFAULT
        // 'abc' AFTER x".
        boolean blnIsNotNULL = "Y".equals(rs.getString("f.ISNOTNULL"));
        String strDefaultValue = rs.getString("t.DEFVAL");
        boolean blnisAutoInc = "Y".equals(rs.getString("tab.AUTO_INC"));

        // Create the NOT NULL part.
        if (blnIsNotNULL) strTheRestColumnDefinition.append(" NOT NULL");

        // Create the auto_increment part.
        if (blnisAutoInc) strTheRestColumnDefinition.append(" auto_increment");

        // Create the DEFAULT part.
        if (strDefaultValue != null && !strDefaultValue.equals("") && !blnisAutoInc)
        {
            strTheRestColumnDefinition.append(" DEFAULT " + strQuote + Helper.sqlEncode(strDefaultValue) + strQuote);
        }
        else if (blnIsNotNULL && !blnisAutoInc && strDefaultValue != null)
        {
            strTheRestColumnDefinition.append(" DEFAULT " + strQuote + strDefaultValue + strQuote);
        }

        // Create the FIRST or AFTER strPrevColumnName part.
        if (strPrevColumnName == null)
        {
            strTheRestColumnDefinition.append(" FIRST");
        }
        else
        {
            strTheRestColumnDefinition.append(" AFTER " + strPrevColumnName);
        }
        return strTheRestColumnDefinition.toString();
    }

    /**
     * @param args String[]
     */
    public static void main(String[] args)
    {
        String strUsage =
                "You can run the ConvertDatabase in two different modes:\n" +
                        "1.) Database mode - To encode the whole database.\n" +
                        "2.) Table mode - To encode only one database table.\n" +
                        "\n1.) In database mode you can add maximally three command-line arguments.\n" +
                        "Minimally the character set must be added as an argument.\n" +
                        "\n\t" + UTF8_ENCODING + " or " + LATIN2_ENCODING + "\n\t\tThe character set to encode.\n" +
                        "\n\tcollation\n" +
                        "\n\t" + ENCODING_FORCE_PARAMETER + "\n\t\tThe encoding force parameter." +
                        "\n\n2.)In table mode you can add maximally five command-line arguments.\n" +
                        "Minimally the table mode parameter, the tablename and the character set must be added as an argument.\n" +
                        "\n\t" + TABLE_MODE_PARAMETER + "\n\t\tThe table mode parameter.\n" +
                        "\n\ttablename\n" +
                        "\n\t" + UTF8_ENCODING + " or " + LATIN2_ENCODING + "\n\t\tThe character set to encode.\n" +
                        "\n\tcollation\n" +
                        "\n\t" + ENCODING_FORCE_PARAMETER + "\n\t\tThe encoding force parameter.";

        // Table mode passes at most three values, table, character set and collation, to its
        // constructor; four or more remaining arguments overflow this array and throw
        // ArrayIndexOutOfBoundsException.
        String[] arrStrArguments = new String[3];
        int numberOfArguments = 0;
        boolean tableMode = false;

        // With more than five arguments table mode is never detected and the length checks below
        // print the usage text.
        if(args.length <= 5)
        {
            for(int i = 0; i < args.length; i++)
            {
                // Create a new ConvertDatabase if the table mode parameter was added
                if(args[i].equals(TABLE_MODE_PARAMETER))
                {
                    // Save all parameters before the "-t" table mode parameter
                    int i2 = 0;
                    // Copies the arguments before "-t", dropping the first "-f" and setting the
                    // flag; i2 ends equal to i, so the next loop starts just past "-t".
                    for(; i2 < i; i2++)
                    {
                        if(!isForcedToEncode && args[i2].equals(ENCODING_FORCE_PARAMETER))
                        {
                            isForcedToEncode = true;
                            continue;
                        }
                        arrStrArguments[numberOfArguments] = args[i2];
                        numberOfArguments++;
                    }
                    // Save all parameters after the "-t" table mode parameter
                    for(int i3 = i2+1; i3 < args.length; i3++)
                    {
                        if(!isForcedToEncode && args[i3].equals(ENCODING_FORCE_PARAMETER))
                        {
                            isForcedToEncode = true;
                            continue;
                        }
                        arrStrArguments[numberOfArguments] = args[i3];
                        numberOfArguments++;
                    }
                    new ConvertDatabase(arrStrArguments, numberOfArguments);
                    tableMode = true;
                    break;
                }
            }
        }

        // Database mode: three arguments must include "-f", which is removed before the
        // constructor call; two are passed as they are, with the constructor handling any "-f";
        // one is passed with null; any other count prints the usage text.
        if(tableMode) return;
        else if (args.length == 3)
        {
            if(args[0].equals(ENCODING_FORCE_PARAMETER))
            {
                isForcedToEncode = true;
                new ConvertDatabase(args[1], args[2]);
            }
            else if(args[1].equals(ENCODING_FORCE_PARAMETER))
            {
                isForcedToEncode = true;
                new ConvertDatabase(args[0], args[2]);
            }
            else if(args[2].equals(ENCODING_FORCE_PARAMETER))
            {
                isForcedToEncode = true;
                new ConvertDatabase(args[0], args[1]);
            }
            else
            {
                System.err.println(strUsage);
            }
        }
        else if (args.length == 2)
        {
            new ConvertDatabase(args[0], args[1]);
        }
        else if (args.length == 1)
        {
            new ConvertDatabase(args[0], null);
        }
        else
        {
            System.err.println(strUsage);
        }
    }
}
