/*
 * Collects the indexes of one table, grouping column names under index names as they are fed in
 * one pair at a time. addIndexName finds or creates the entry for an index name and adds the
 * column once; the four-argument form then also sets uniqueness and type from text values. equals
 * lets a TableIndexes compare true against a plain string equal to its table name.
 */
package cases;

import java.util.ArrayList;
import java.util.List;

//  테이블별로 인덱스가 존재하므로 인덱스 정보를 가지고 있게 해야한다.
class TableIndexes {
    private String strTableName;
    private List<TableIndexAndColums> listIndexAndColumnNames;

    public TableIndexes(String strTableName) {
        this.strTableName = strTableName;
        listIndexAndColumnNames = new ArrayList<TableIndexAndColums>();
    }

    public void addIndex(TableIndexAndColums colums) {
        listIndexAndColumnNames.add(colums);
    }

    /**
     * 인덱스 이름과 컬럼 이름을 추가한다.
     *
     * @param strIndexName
     * @param strColumnName
     */
    public TableIndexAndColums addIndexName(String strIndexName, String strColumnName) {
        TableIndexAndColums colums = null;
        // 등록된 인덱스가 없는 경우
        if (listIndexAndColumnNames.size() == 0) {
            colums = new TableIndexAndColums(strIndexName);
            colums.addTableColumnName(strColumnName);
            listIndexAndColumnNames.add(colums);
        }
        // 등록된 인덱스가 있는 경우.
        else {
            // Scans the whole list, so if two entries shared a name the last one would win;
            // addIndexName itself only appends an entry when no match was found, though addIndex
            // appends without checking.
            int findIndex = -1;
            for (int i = 0; i < listIndexAndColumnNames.size(); i++) {
                if (listIndexAndColumnNames.get(i).getStrTableIndexName().equals(strIndexName))
                    findIndex = i;
            }
            if (findIndex != -1) {
                colums = listIndexAndColumnNames.get(findIndex);
            } else
                colums = new TableIndexAndColums(strIndexName);

            // A column already under this index is not added again, so feeding the same index and
            // column pair twice leaves the list unchanged.
            if (!colums.getListTableColumnNames().contains(strColumnName))
                colums.addTableColumnName(strColumnName);
            // Only a newly created entry is appended, after its first column has been added.
            if (findIndex == -1)
                listIndexAndColumnNames.add(colums);
        }
        return colums;
    }

    /**
     * 인덱스 이름과 컬럼 이름을 추가하고 인덱스 속성을 설정한다.
     *
     * @param strIndexName
     * @param strColumnName
     * @param strNonUnique
     * @param strIndexType
     */
    public void addIndexName(String strIndexName, String strColumnName, String strNonUnique, String strIndexType) {
        // Defaults to not unique; only the single-character value "0" sets unique, while "1", null
        // or any other text keeps false.
        boolean boolIsUnique = false;
        TableIndexAndColums colums = this.addIndexName(strIndexName, strColumnName);
        if (colums != null) {
            if (strNonUnique != null && strNonUnique.length() == 1) {
                if (strNonUnique.equals("0"))
                    boolIsUnique = true;
                else if (strNonUnique.equals("1"))
                    boolIsUnique = false;
            }
            // Properties are set on every call, so the last pair fed for an index decides its
            // uniqueness and type.
            colums.setIndexProperties(boolIsUnique, strIndexType);
        }
    }

    public String getStrTableName() {
        return strTableName;
    }

    public List<TableIndexAndColums> getListIndexAndColumnNames() {
        return listIndexAndColumnNames;
    }

    /**
     * A String argument is compared with the table name, e.g. equals("T1") is true for the table
     * named T1; any other argument falls back to Object identity.
     */
    public boolean equals(Object obj) {
        if (obj instanceof String) {
            String s = (String) obj;
            return strTableName.equals(s);
        } else {
            return super.equals(obj);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\ntable name: " + strTableName);
        sb.append("\nindex names:\n");
        // The flag marks that an entry has already been written, so a newline goes between entries
        // but not before the first.
        boolean isFirst = false;
        for (TableIndexAndColums colums : listIndexAndColumnNames) {
            if (isFirst)
                sb.append("\n");
            else
                isFirst = true;
            sb.append(colums);
        }
        return sb.toString();
    }
}
