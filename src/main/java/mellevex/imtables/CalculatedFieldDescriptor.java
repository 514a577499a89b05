package mellevex.imtables;

import mellevex.expression.IMExpression;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.datasource.LayoutDescriptor;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A calculated field: an SQL expression over other fields, defined in &lt;colid&gt;.exp under
 * &lt;calculated fields dir&gt;/&lt;layout type&gt;/ (colids "p..." in the product's dir, "x..." in the local one).
 * The file holds <code>expression=</code> (the expression, written with colids), <code>vr=</code> (the VR of the
 * result, default LO), <code>uiname=</code> and optionally <code>table=</code> (default: the layout's main table).
 */
public class CalculatedFieldDescriptor extends FieldDescriptor
{
  Set<String> m_dependingColids;
  IMExpression m_expression;
  String m_sexpr;

  public CalculatedFieldDescriptor(String colid)
  {
    // Colids with the product prefix are looked up only in the product's dir, all others only in
    // the site's.
    String dir = colid.startsWith(IMBaseFieldManager.EP_CALCULATED_FIELDS_PREFIX) ? ConfigFileResult.getEPCalculatedFieldsDir()
        : ConfigFileResult.getCalculatedFieldsDir();
    // The first layout type with a file wins; the same colid under later layout types is ignored.
    for (String layoutType : LayoutDescriptor.getKnownLayoutTypes()) {
      File file = new File(dir + "/" + layoutType + "/" + colid + ".exp");
      if (!file.isFile()) continue;
      IMProperties p = new IMProperties();
      p.recRead(file.getPath());
      m_sexpr = p.getProperty("expression");
      // A file without an expression fails the whole field instead of giving an empty one.
      if (m_sexpr == null) throw new RuntimeException(file + " has no expression");
      m_expression = new IMExpression(m_sexpr);
      m_dependingColids = m_expression.getColids();
      m_colid = colid;
      // Parenthesised so the SQL stays one operand wherever it is put, for example in a comparison
      // or an ORDER BY.
      m_dbname = "(" + m_expression.getSQL() + ")";
      m_dbtype = "CALCULATED";
      m_vr = IMBaseFieldManager.CALCULATED_FIELDS_PREFIX + p.getProperty("vr", "LO");
      m_uiname = p.getProperty("uiname", colid);
      m_defsort = "";
      // By default the field belongs to the main table of the layout type whose directory held the
      // file.
      String table = p.getProperty("table", LayoutDescriptor.getLD4Type(layoutType).getMainTable());
      m_tableNames = new HashSet<String>(Collections.singleton(table));
      return;
    }
    // No layout type has the file, in neither the site's nor the product's directory.
    throw new RuntimeException("no calculated field " + colid + " in " + dir + " (" + IMEnvBase.getEnv("CONF") + ")");
  }
}
