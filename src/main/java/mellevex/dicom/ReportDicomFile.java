/*
 * Reads report fields from a parsed DICOM dataset, from the first item of a results sequence and
 * from the items of an interpretation sequence, all looked up once in the constructor. A selector
 * of item type and index, set with setCurrentItem, decides which of these getValueForTag reads and
 * how getValueForDbName resolves field names; names it does not handle go to DicomFile. getStatus
 * and getNumOfKeyImages read interpretation 0 by switching the selector and restoring it
 * afterwards.
 */
package mellevex.dicom;

import java.util.Vector;

public class ReportDicomFile extends DicomFile {

  /**
   * The constructor keeps item 0 of this sequence as m_results and all items of
   * INTERPRETATION_SEQUENCE as m_interpretations.
   */
  static final DicomTag RESULTS_SEQUENCE      = new DicomTag(0xF215, 0x1031);

  static final DicomTag INTERPRETATION_SEQUENCE = new DicomTag(0XF215, 0X1032);

  /**
   * Item types for setCurrentItem; in the single-number form 0 selects the dataset, 1 the results
   * item and 2 plus k interpretation k.
   */
  public static final int DATASET = 0;

  public static final int RESULTS_ITEM = 1;
  
  public static final int INTERPRETATION_ITEM = 2;
  
  /**
   * Read by getValueForTag and getValueForDbName; m_currentItemNumber is used only as an index
   * into m_interpretations.
   */
  int m_currentItemType;
  
  int m_currentItemNumber;
  
  DicomItem m_results;
  
  Vector<DicomItem> m_interpretations;
  
  protected ReportDicomFile(DicomParser parser) 
  {
    super(parser);
    
    m_results = null;
    m_interpretations = null;

    m_currentItemType = DATASET;
    m_currentItemNumber = 0;
    
    // Any exception while fetching the element, casting it or taking item 0 is swallowed and
    // leaves m_results null, which later methods treat as no results item.
    try{
      m_results = ((DicomSequence)m_parser.
        getDataset().getElement(RESULTS_SEQUENCE)).getItems().elementAt(0);
    }catch(Throwable t){}

    try{
      // On any failure m_interpretations stays null, which getNumberOfInterpretations reports as
      // 0.
      m_interpretations = ((DicomSequence)m_parser.
        getDataset().getElement(INTERPRETATION_SEQUENCE)).getItems();
    }catch(Throwable t){}
  }
  
  public int setCurrentItem(int itemType, int itemNumber)
  {
    // Type plus number matches the single-number form of setCurrentItem(int): interpretation 3
    // gives 2 + 3 = 5, and passing 5 back selects interpretation 3 again; the results item gives
    // 1, the dataset 0.
    int previousItem = m_currentItemType + m_currentItemNumber;
    m_currentItemType = itemType;
    m_currentItemNumber = itemNumber;
    return previousItem;
  }
  
  public int setCurrentItem(int itemNumber)
  {
    // Above 2 the number means interpretation itemNumber minus 2; 0, 1 and 2 select dataset,
    // results item and interpretation 0, each with index 0.
    return setCurrentItem(itemNumber > INTERPRETATION_ITEM ? INTERPRETATION_ITEM : itemNumber,
        itemNumber > INTERPRETATION_ITEM ? (itemNumber - INTERPRETATION_ITEM) : DATASET);
  }
  
  public String getValueForTag(String tag)
  {
    // The dataset serves DATASET and any type other than the two item types.
    DicomItem dataItem = m_parser.getDataset();
    if(m_currentItemType == RESULTS_ITEM){
      dataItem = m_results;
    }else{
      if(m_currentItemType == INTERPRETATION_ITEM){
        dataItem = m_interpretations.elementAt(m_currentItemNumber);
      }
    }
    
    // Happens when the results item was not found.
    if(dataItem == null){
      return null;
    }
    
    return getValueForTagFromItem(dataItem, tag);
  }
  
  String getValueFromCurrentInterpretation(String dbName)
  {
    // Reads interpretation m_currentItemNumber whatever the current type; null when there are no
    // interpretations or the index is past the end.
    String tag = getTagForDbName(dbName);
    
    if(m_interpretations == null || m_currentItemNumber >= m_interpretations.size()) return null;
    return getValueForTagFromItem(m_interpretations.elementAt(
                                  m_currentItemNumber), tag);
  }
  
  public String getValueForDbName(String dbName)
  {
    // These names are answered the same way whatever is selected: MAINST from a private tag with
    // default 0, fixed values for MINSOPIUID, RCVDATE and RCVTIME, DICOM content date and time,
    // then verifying observer name and verification date-time searched recursively.
    if("MAINST".equals(dbName))
    {
      return m_parser.getDataset().getElementValue(
          0xF215, 0x1002, "0");
    }else{
      if("MINSOPIUID".equals(dbName)){
        return "ZZZZZZZ";
      }else{
        if("RCVDATE".equals(dbName)){
          return "";
        }else{
          if("RCVTIME".equals(dbName)){
              return "";
            }else{
              if("IRECDATE".equals(dbName)){
                return m_parser.getDataset().getElementValue(
                    0x0008, 0x0023);
              }else{
                if("IRECTIME".equals(dbName)){
                    return m_parser.getDataset().getElementValue(
                        0x0008, 0x0033);
                  }else{
                    if("IAPPROVE".equals(dbName)){
                      return m_parser.getDataset().getElementValueRecursively(
                          0x0040, 0xA075);
                    }else{
                      if("IAPPDATE".equals(dbName) ||
                          "IAPPTIME".equals(dbName)){
                        // A DICOM DT value begins with the eight-character date, so a 14-character
                        // value splits into 8 date and 6 time characters; a value under eight
                        // characters makes substring throw and gives null.
                        String dt = m_parser.getDataset().
                        getElementValueRecursively(0x0040, 0xA030);
                        
                        if(dt == null){
                          return null;
                        }
                        
                        try{
                          if("IAPPDATE".equals(dbName)){
                            return dt.substring(0, 8);
                          }else{
                            return dt.substring(8);
                          }
                        }catch(Throwable t){
                          return null;
                        }
                      }else{
                        try{
                          // With an interpretation selected, unlisted names are read from the
                          // current interpretation rather than DicomFile; only RESIUID without a
                          // RESID in the results item falls through to the superclass.
                          if(m_currentItemType == INTERPRETATION_ITEM){
                            if("INTSOPIUID".equals(dbName)){
                              if(m_interpretations == null){
                                // Without an interpretation sequence, the results item's SOPIUID
                                // stands in.
                                if(m_results == null){
                                  return null;
                                }
                                
                                return getValueForTagFromItem(m_results,
                                    getTagForDbName("SOPIUID"));
                              }
                              
                              return getValueFromCurrentInterpretation("SOPIUID");
                            }else{
                              if("SOPIUID".equals(dbName)){
                                return getValueForTagFromItem(m_parser.getDataset(),
                                    getTagForDbName("SOPIUID"));
                              }else{
                                if("STYIUID".equals(dbName) || "SRCSTUDY".equals(dbName)){
                                  return getValueForTagFromItem(m_parser.getDataset(),
                                    getTagForDbName("STYIUID"));
                                }else{
                                  if("RESID".equals(dbName)){
                                    return getValueForTagFromItem(m_results,
                                        getTagForDbName("RESID"));
                                  }else{
                                    if("RESIUID".equals(dbName)){
                                      if(getValueForTagFromItem(m_results,
                                          getTagForDbName("RESID")) != null){
                                        return getValueForTagFromItem(m_results,
                                            getTagForDbName("SOPIUID"));
                                      }
                                    }else{
                                      if("ITYPE".equals(dbName)){
                                        // A results item with no interpretations is typed RESULT;
                                        // with interpretations, ITYPE comes from the current one.
                                        if(m_interpretations == null){
                                          if(m_results == null){
                                            return null;
                                          }

                                          return "RESULT";
                                        }
                                      }
                                      
                                      return getValueFromCurrentInterpretation(dbName);
                                    }
                                  }
                                }
                              }
                            }
                          }else{
                            // With the results item selected only SOPIUID is read from it; other
                            // names, and all names with the dataset selected, go to DicomFile.
                            if(m_currentItemType == RESULTS_ITEM){
                              if("SOPIUID".equals(dbName)){
                                if(m_results == null){
                                  return null;
                                }
                                
                                return getValueForTagFromItem(m_results,
                                    getTagForDbName("SOPIUID"));
                              }
                            }
                          }
                        }catch (Throwable t) {
                          // Any exception from the lookups above gives null.
                          return null;
                        }
                      }
                      
                      return super.getValueForDbName(dbName);
                    }
                  }
              }
            }
        }
      }    
    }
  }

  public static int convertStatusId(String istatus){
    // Exact, case-sensitive matches give 50, 60, 80 or 100; null or any other text gives 0.
    if(istatus == null){
      return 0;
    }
    if("CREATED".equals(istatus)){
      return 50;
    }else{
      if("RECORDED".equals(istatus)){
        return 60;
      }else{
        if("TRANSCRIBED".equals(istatus)){
          return 80;
        }else{
          if("APPROVED".equals(istatus)){
            return 100;
          }
        }
      }
    }
    
    return 0;
  }
  
  public int getReportStatus()
  {
    // -1 means no report. ITYPE is checked on interpretation m_currentItemNumber, while getStatus
    // always reads interpretation 0.
    if(m_results == null){
      return -1;
    }
    
    if(!("REPORT".equals(getValueFromCurrentInterpretation("ITYPE")))){
      return -1;
    }
    
    return getStatus();
  }
  
  public int getStatus(){
    // The selector is saved and restored so callers keep their selection; 0 results when no
    // interpretation or status exists.
    int oldItemType = m_currentItemType;
    int oldItemNumber = m_currentItemNumber;
    
    m_currentItemType = INTERPRETATION_ITEM;
    m_currentItemNumber = 0;
    
    String istatus = getValueFromCurrentInterpretation("ISTATUS");
    
    m_currentItemType = oldItemType;
    m_currentItemNumber = oldItemNumber;
    
    return convertStatusId(istatus);
  }
  
  public int getNumOfKeyImages()
  {
    int oldItemType = m_currentItemType;
    int oldItemNumber = m_currentItemNumber;

    m_currentItemType = INTERPRETATION_ITEM;
    m_currentItemNumber = 0;
    
    String val = getValueFromCurrentInterpretation("FIGURE");
    
    m_currentItemType = oldItemType;
    m_currentItemNumber = oldItemNumber;
    
    if(val == null || "".equals(val)){
      return 0;
    }
    
    // The first marker needs the shorter pattern, each later one the longer, searched from five
    // characters past the previous hit. For x%0AID+1%0A%0AID+2 the first hit is at 1, the search
    // from 6 finds the longer one at 8, the search from 13 finds none: count 2.
    int idx = 0;
    int cnt = 0;
    idx = val.indexOf("%0AID+", idx);
    while(-1 != idx){
      ++cnt;
      idx = val.indexOf("%0A%0AID+", idx + 5);
    }
    
    return cnt;
  }
  
  public int getNumberOfInterpretations()
  {
    // 0 when the interpretation sequence was not loaded.
    return m_interpretations == null ? 0 : m_interpretations.size();
  }
}
