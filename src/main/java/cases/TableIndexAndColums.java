/*
 * Holds one named index of a table: its column names in the order they were added, plus a
 * uniqueness flag and an optional index type that callers fill in after construction.
 * getTableIndexName tells whether a given column belongs to this index, and toString renders the
 * whole record on one line.
 */
package cases;

import java.util.ArrayList;
import java.util.List;

class TableIndexAndColums 
{
    private String          strTableIndexName;
	private List<String> 	listTableColumnNames;
	private boolean			isUnique;
	private String			strIndexType;

	public TableIndexAndColums(String strIndexName)
	{
		strTableIndexName = strIndexName;
		listTableColumnNames = new ArrayList<String>();
		// A new index starts as not unique and with no type until setIndexProperties is called.
		isUnique = false;
		strIndexType = null;
	}

	public void setIndexProperties(boolean isUnique, String strIndexType) {
		this.isUnique = isUnique;
		this.strIndexType = strIndexType;
	}
	
	public void addTableColumnName(String strColumnName)
	{
		listTableColumnNames.add(strColumnName);
	}
	
	public String getStrTableIndexName()
	{
		return strTableIndexName;
	}
	
	public List<String> getListTableColumnNames()
	{
		// Returns the internal list itself, not a copy.
		return listTableColumnNames;
	}
	
	public boolean isUnique() {
		return isUnique;
	}

	public String getStrIndexType() {
		return strIndexType;
	}

	//	컬럼에 대한 인덱스 이름을 알려 줌
	public String getTableIndexName(String strColumnName)
	{
		// Gives this index's name only when the column is in its list, otherwise null; the lookup
		// uses String equality, so column names are matched case-sensitively.
		String strTableIndexName = null;
		if (listTableColumnNames.contains(strColumnName))
		{
			strTableIndexName = this.strTableIndexName;
		}
		return strTableIndexName;
	}
	
	public String toString()
	{
		StringBuffer retVal = new StringBuffer();
		retVal.append(strTableIndexName + " ( ");
		for (String columnName : listTableColumnNames)
		{
			retVal.append(columnName + " ");
		}
		retVal.append(") ");
		// Example: index IX with columns A and B, unique, type BTREE renders as "IX ( A B )
		// unique| index type BTREE".
		retVal.append( isUnique ? "" : "not ").append("unique");
		if (strIndexType != null) {
			retVal.append("| index type ").append(strIndexType);
		}
		return retVal.toString();
	}
}
