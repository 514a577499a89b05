package mellevex.dicom;

/** A virtual table row: the values of DB columns by name, taken from one or more DICOM objects. */
public interface DataExtractor
{
  /** The value of a DB column, null if there is none. */
  String getValueForDbName(String dbName);

  /** Works out the study's date and time (THEDATE/THETIME) before the columns are read. */
  void calcTheDateTime();
}
